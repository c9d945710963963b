/*
 * Queue entry for one offline transaction awaiting upload, identified by its noTrx.
 */
package snr.keikopos.models

/** Transaksi yang dibuat saat luring dan masih menunggu dikirim ke server; [type] = jenisnya. */
data class STAND_ALONETransaction(
    val type: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    /** "Pending" selama antre, "Failed" bila kiriman terakhir gagal. */
    val status: String = "Pending",
    /** Berapa kali sudah dicoba dikirim. */
    val attempts: Int = 0,
) {
    /**
     * id returns noTrx, so two entries with the same number share an id.
     */
    val id: String get() = noTrx
}
