/*
 * Holds one sales return header. Its copy overload accepts the return screen's names beside the
 * stored ones; in each chain the later alias defaults to the earlier and only the last is stored.
 * So tglTrx beats tgl and tanggal, bayarTunai beats totalTunai and tunai, and noBg beats noBG. The
 * result is built by position in constructor order, so adding or reordering a constructor field
 * means updating that argument list too. Unlike the purchase return header, text fields here stay
 * nullable and nulls are kept.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Header retur penjualan dari pelanggan. [nominal] = nilai barang diretur, [totalBayar] = nilai
 * termasuk PPN; pengembalian dibagi [tunai] dan [nonTunai] (bank [bank]) atau dipotong dari nota
 * [noFakturPotong].
 */
@Serializable
data class ReturJualHeadModel(
    val noTrx: String = "",
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val nominal: Double? = null,
    val total: Double? = null,
    val dpp: Double? = null,
    val ppnRate: Double? = null,
    val ppnAmount: Double? = null,
    val totalBayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val noFakturPotong: String? = null,
    val userId: String? = null,
    val status: String? = null,
    val isDeleted: Boolean = false,
) {
    /**
     * Salinan dengan nama lain kolom dari layar retur: tgl/tglTrx = tanggal, totalTrx = total,
     * totalDPP = dpp, persenPPn = ppnRate, totalPPN = ppnAmount, totalTunai/bayarTunai = tunai,
     * bayarKartu = nonTunai, namaKartu = bank, noBg/tglBg/jatuhTempoBg/bankBg = kolom giro,
     * selectedInvoiceNo = noFakturPotong.
     */
    fun copy(
        noTrx: String = this.noTrx, tanggal: String? = this.tanggal, tgl: String? = tanggal, tglTrx: String? = tgl,
        customer: String? = this.customer, namaCustomer: String? = this.namaCustomer, nominal: Double? = this.nominal,
        total: Double? = this.total, totalTrx: Double? = total, dpp: Double? = this.dpp, totalDPP: Double? = dpp,
        ppnRate: Double? = this.ppnRate, persenPPn: Double? = ppnRate, ppnAmount: Double? = this.ppnAmount,
        totalPPN: Double? = ppnAmount, totalBayar: Double? = this.totalBayar,
        tunai: Double? = this.tunai, totalTunai: Double? = tunai, bayarTunai: Double? = totalTunai,
        nonTunai: Double? = this.nonTunai, bayarKartu: Double? = nonTunai, metodeBayar: String? = this.metodeBayar,
        bank: String? = this.bank, namaKartu: String? = bank, noBG: String? = this.noBG, noBg: String? = noBG,
        tglBG: String? = this.tglBG, tglBg: String? = tglBG, jatuhTempoBG: String? = this.jatuhTempoBG,
        jatuhTempoBg: String? = jatuhTempoBG, bankBG: String? = this.bankBG, bankBg: String? = bankBG,
        noFakturPotong: String? = this.noFakturPotong, selectedInvoiceNo: String? = noFakturPotong,
        userId: String? = this.userId, status: String? = this.status, isDeleted: Boolean = this.isDeleted,
    ) = ReturJualHeadModel(
        noTrx, tglTrx, customer, namaCustomer, nominal, totalTrx, totalDPP, persenPPn, totalPPN, totalBayar,
        bayarTunai, bayarKartu, metodeBayar, namaKartu, noBg, tglBg, jatuhTempoBg, bankBg, selectedInvoiceNo,
        userId, status, isDeleted,
    )

    /**
     * The two-argument invoke leaves every amount null. The eight-argument form keeps only trxNo,
     * total, status and userId, so tanggal, customer and totalBayar stay null until later copies
     * fill them. The two forms are told apart by argument count.
     */
    companion object {
        /** Header kosong layar retur. */
        operator fun invoke(noTrx: String, tgl: String?) = ReturJualHeadModel(noTrx = noTrx, tanggal = tgl)

        /** Header baru ber-[id] (tidak disimpan) dan nomor [trxNo]; gudang, diskon dan pajak belum diisi. */
        operator fun invoke(
            id: String, trxNo: String, kodeGudang: String?, status: String?, total: Double?, diskon: Double?,
            pajak: Double?, userId: String?,
        ) = ReturJualHeadModel(noTrx = trxNo, total = total, status = status, userId = userId)
    }
}
