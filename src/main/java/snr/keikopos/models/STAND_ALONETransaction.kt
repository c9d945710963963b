package snr.keikopos.models

/** Transaksi yang dibuat saat luring dan masih menunggu dikirim ke server; [type] = jenisnya. */
data class STAND_ALONETransaction(
    val type: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
)
