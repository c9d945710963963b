/*
 * Checks whether a payment method needs the card panel. The text is trimmed and lowercased first,
 * so " Non_Tunai " matches and null never does.
 */
package snr.keikopos.shared.penjualan

/** Metode bayar pada nota yang memakai kartu (panel kartu dan biaya charge). */
object MetodeBayarNota {
    val PEMBAYARAN_KARTU: Set<String> = setOf("non_tunai", "kartu_kredit")

    fun pakaiPanelKartu(metode: String?): Boolean = metode?.trim()?.lowercase() in PEMBAYARAN_KARTU
}
