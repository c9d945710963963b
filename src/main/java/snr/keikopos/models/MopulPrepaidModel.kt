/*
 * Records one prepaid PPOB purchase and adds extra ways to build and copy it. The copy overload
 * takes the callers' names, and each pair resolves so the later name wins. keterangan defaults to
 * message and is stored as message, and iakTrId defaults to tr_id and is stored as trId, so
 * passing keterangan overrides message. All other fields, including id, refId and tglTrx, carry
 * over unchanged.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Transaksi PPOB prabayar (pulsa, token, ...) ke nomor [tujuan]. [refId] = nomor referensi yang
 * dikirim ke provider, [trId] = id transaksi dari provider, [sn] = nomor seri/token bila sukses.
 * [payTipe] = tipe produk (pulsa, pln, ...). [tglTrx] berformat "yyyy-MM-dd HH:mm:ss".
 */
@Serializable
data class MopulPrepaidModel(
    val id: String = "",
    val refId: String? = null,
    val tujuan: String? = null,
    val code: String? = null,
    val payTipe: String? = null,
    val status: String? = null,
    val message: String? = null,
    val sn: String? = null,
    val trId: String? = null,
    val tglTrx: String? = null,
    val isDeleted: Boolean = false,
) {
    /** Nama lain pemanggil: keterangan = message, tr_id/iakTrId = trId. */
    fun copy(
        status: String? = this.status,
        message: String? = this.message,
        keterangan: String? = message,
        sn: String? = this.sn,
        tr_id: String? = this.trId,
        iakTrId: String? = tr_id,
    ): MopulPrepaidModel = copy(
        id = id, refId = refId, tujuan = tujuan, code = code, payTipe = payTipe, status = status, message = keterangan,
        sn = sn, trId = iakTrId, tglTrx = tglTrx, isDeleted = isDeleted,
    )

    /**
     * This invoke form never sets payTipe, which stays null, and leaves isDeleted false.
     * produkKode becomes code, trIdIak becomes trId and timestamp becomes tglTrx.
     */
    companion object {
        /** Bentuk pencatat transaksi baru: [userId] berisi refId, [pesan] = message. */
        operator fun invoke(
            id: String = "", userId: String, tujuan: String? = null, produkKode: String? = null,
            status: String? = null, pesan: String? = null, sn: String? = null, trIdIak: String? = null,
            timestamp: String? = null,
        ) = MopulPrepaidModel(
            id = id, refId = userId, tujuan = tujuan, code = produkKode, status = status, message = pesan,
            sn = sn, trId = trIdIak, tglTrx = timestamp,
        )
    }
}
