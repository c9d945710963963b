package snr.keikopos.feature.sections

/** Periode laporan akuntansi: label tanggal "yyyy-MM-dd" dan batasnya dalam milidetik (awal hari). */
data class PeriodeLaporanAkuntansi(
    val dariLabel: String,
    val sampaiLabel: String,
    val dariMs: Long,
    val sampaiMs: Long,
) {
    /** Teks periode, mis. "2024-01-01 s/d 2024-01-31" (tanpa tanggal awal: "s/d 2024-01-31"). */
    val label: String get() = if (dariLabel.isBlank()) "s/d $sampaiLabel" else "$dariLabel s/d $sampaiLabel"
}
