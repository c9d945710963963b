package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Header nota penjualan. Tanggal berformat "yyyy-MM-dd HH:mm:ss"; [lunas] false berarti masih
 * ada piutang sebesar [sisa] dengan jatuh tempo [jTempo]. [bayar] = seluruh pembayaran (tunai +
 * [nonTunai] + [pointPay]), [change] = kembalian. Kolom *BG terisi bila dibayar bilyet giro.
 */
@Serializable
data class JualHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val noOrder: String? = null,
    val total: Double? = null,
    val discAkhir: Double? = null,
    val charge: Double? = null,
    val dpp: Double? = null,
    val ppnRate: Double? = null,
    val ppnAmount: Double? = null,
    val bayar: Double? = null,
    val nonTunai: Double? = null,
    val pointPay: Double? = null,
    val pointGet: Double? = null,
    val change: Double? = null,
    val sisa: Double? = null,
    val lunas: Boolean? = null,
    val jTempo: String? = null,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val userId: String? = null,
    val isDeleted: Int = 0,
) {
    /** Bentuk lain pemanggil yang menamai kolom berbeda; dipetakan ke kolom di atas. */
    companion object {
        /** Snapshot nota yang belum selesai (tabel temp). */
        @JvmName("dariSnapshot")
        operator fun invoke(
            noTrx: String, idTransMaster: String, tglJual: String?, customer: String?,
            namaCustomer: String?, user: String?,
        ) = JualHeadModel(
            id = idTransMaster, noTrx = noTrx, tanggal = tglJual, customer = customer,
            namaCustomer = namaCustomer, userId = user,
        )

        /** Nota dari faktur servis. */
        @JvmName("dariServis")
        operator fun invoke(
            id: String, trxNo: String, trxDate: String?, salesKode: String?, customerKode: String?,
            customerNama: String?, subTotalNet: Double, pajak: Double, materai: Double, ongkir: Double,
            tunai: Double, sisaTagihan: Double, piutang: Double, lunas: Boolean, totalBayar: Double,
            kembalian: Double, pembulatan: Double, grandTotal: Double, totalModal: Double,
            totalMargin: Double, totalDp: Double, userIns: String?, userUpd: String?, updatedAt: Long?,
            serverId: String?,
        ) = JualHeadModel(
            id = id, noTrx = trxNo, tanggal = trxDate, customer = customerKode, namaCustomer = customerNama,
            total = grandTotal, ppnAmount = pajak, bayar = totalBayar, change = kembalian, sisa = sisaTagihan,
            lunas = lunas, userId = userIns,
        )

        /** Nota restoran: [pajak] (pajak daerah + service) dicatat sebagai charge. */
        @JvmName("dariResto")
        operator fun invoke(
            noTrx: String, longNoTRX: String, date: String?, customer: String?, pelayan: String?,
            subTotal: Double, disc: Double, discAkhir: Double, pajak: Double, payment: Double,
            receivable: Double, retur: Double, lunas: Boolean, tunai: Double, nonTunai: Double,
            akun: String?, vat: Double, bankFee: Double, kembali: Double, totalHPP: Double,
            totalDiskonItem: Double, ppn: Double, total: Double, userID: String?, ubs: String?,
        ) = JualHeadModel(
            id = longNoTRX, noTrx = noTrx, tanggal = date, customer = customer, total = total,
            discAkhir = discAkhir, charge = pajak, ppnAmount = ppn, bayar = payment, nonTunai = nonTunai,
            change = kembali, sisa = receivable, lunas = lunas, metodeBayar = ubs, bank = akun, userId = userID,
        )
    }
}
