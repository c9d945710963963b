package snr.keikopos.desktop

/** Letak dan ukuran jendela utama dalam piksel layar, dengan skala (dpi / 96) saat diukur. */
data class AppWindowMetrics(val x: Int, val y: Int, val width: Int, val height: Int, val density: Float)
