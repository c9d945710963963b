/*
 * Holds the fixed on-screen labels of the production menu as a data class whose defaults carry
 * every text, so a bare constructor call yields the complete set.
 */
package snr.keikopos.feature.produksi

/**
 * Sebutan menu produksi di layar (menu, master, laporan). Semua jenis usaha dan cabang memakai
 * sebutan yang sama.
 */
data class ProductionLabels(
    val menuProduksi: String = "Produksi",
    val subtitle: String = "SPK, bahan, hasil & biaya",
    val topBarTitle: String = "Surat Perintah Kerja (SPK)",
    val spk: String = "SPK",
    val bom: String = "BOM",
    val biayaProduksi: String = "Biaya Produksi",
    val rekanan: String = "Rekanan",
    val panggilPelanggan: String = "Pelanggan",
) {
    /**
     * Both lookups ignore their argument and return a fresh default instance, so neither the
     * business type nor the branch description changes any label.
     */
    companion object {
        /** Sebutan untuk jenis usaha [tipeUsaha]. */
        fun get(tipeUsaha: String?): ProductionLabels = ProductionLabels()

        /** Sebutan untuk cabang berketerangan [uraianCabang]. */
        fun forCabang(uraianCabang: String): ProductionLabels = ProductionLabels()
    }
}
