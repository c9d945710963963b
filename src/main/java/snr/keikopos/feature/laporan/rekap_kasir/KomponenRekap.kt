package snr.keikopos.feature.laporan.rekap_kasir

/** Satu komponen penyusun rekap kasir, beserta rincian barisnya. */
data class KomponenRekap(
    val kunci: String,
    val label: String,
    val nilai: Double,
    val baris: List<BarisKomponen>
) {
    /**
     * Counts the detail lines, which need not match how nilai was computed.
     */
    val jumlahBaris: Int get() = baris.size
}
