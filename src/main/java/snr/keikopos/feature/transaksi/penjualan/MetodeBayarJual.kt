/*
 * Maps payment method keys to display labels and delegates the card-panel check to
 * `MetodeBayarNota`.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.shared.penjualan.MetodeBayarNota

/**
 * Metode bayar di form jual.
 */
object MetodeBayarJual {
    const val NON_TUNAI = "non_tunai"

    const val KARTU_KREDIT = "kartu_kredit"

    const val TUNAI = "tunai"
    const val BG = "bg"
    const val KREDIT = "kredit"
    val PEMBAYARAN_KARTU: Set<String> = MetodeBayarNota.PEMBAYARAN_KARTU

    fun pakaiPanelKartu(metode: String?): Boolean = MetodeBayarNota.pakaiPanelKartu(metode)

    /** Sama dengan [pakaiPanelKartu]. */
    fun kenaCharge(metode: String?): Boolean = pakaiPanelKartu(metode)

    fun label(metode: String?): String {
        // Matching is case-insensitive and ignores surrounding spaces; null or all-space input
        // yields "-", and an unknown key is returned exactly as given.
        val key = metode?.trim()?.lowercase()
        return when (key) {
            TUNAI -> "Tunai"
            BG -> "BG"
            KARTU_KREDIT -> "Kartu Kredit"
            "non_tunai", "non tunai", "non-tunai" -> "Debet/QRIS"
            "tempo" -> "Tempo"
            "gabungan" -> "Gabungan"
            "potong_nota", "potong nota" -> "Potong Nota"
            "kredit" -> "Kredit"
            "" -> "-"
            else -> metode ?: "-"
        }
    }
}
