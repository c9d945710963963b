package snr.keikopos.feature.transaksi.penjualan.logic

/** Hitungan pembayaran satu nota. */
object NotaPembayaran {
    /**
     * Uang tunai yang masuk laci: seluruh bayar dikurangi non tunai, point dan kembalian, tidak
     * pernah negatif.
     */
    fun tunaiMasukLaci(bayar: Double?, nonTunai: Double?, pointPay: Double?, change: Double?): Double =
        ((bayar ?: 0.0) - (nonTunai ?: 0.0) - (pointPay ?: 0.0) - (change ?: 0.0)).coerceAtLeast(0.0)
}
