/*
 * Holds one purchase return header and reconciles the different field names its callers use. The
 * copy overload, the invoke overloads and the getters map those names onto the stored columns, and
 * turn null text into "" so the non-null String fields stay non-null. In copy each alias chain
 * feeds the next name and only the last one is stored. Passing tglTrx beats tgl and tanggal, and
 * hpp beats bayarTunai and tunai. Because copy forwards to the generated copy and passes id back,
 * it keeps id, the sync fields and the created, updated and deleted times.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Header retur pembelian ke pemasok. [grandTotal] = nilai retur; pengembalian dana dibagi
 * [tunai] dan [nonTunai] (bank [bank]) atau dipotong dari faktur [noFakturPotong].
 * [isSynced]/[penyebabError] mencatat kirim ke server; waktu berformat "yyyy-MM-dd HH:mm:ss".
 */
@Serializable
data class ReturBeliHeadModel(
    val noTrx: String = "",
    val id: String = "",
    val tanggal: String = "",
    val supplier: String? = null,
    val namaSupplier: String = "",
    val subtotal: Double? = null,
    val discFaktur: Double? = null,
    val total: Double? = null,
    val dpp: Double? = null,
    val ppnRate: Double? = null,
    val ppn: Double? = null,
    val grandTotal: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val metodeBayar: String = "",
    val bank: String = "",
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val noFakturPotong: String = "",
    val tipePpn: String? = null,
    val userId: String = "",
    val isPending: Boolean = false,
    val isDeleted: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val isSynced: Int = 0,
    val penyebabError: String? = null,
) {
    val ppnAmount: Double? get() = ppn
    /**
     * nominal reads grandTotal, with null as 0.0, and grandtotal and totalRetur both read nominal.
     * So all three show 0.0, not null, for a header without a total.
     */
    val nominal: Double get() = grandTotal ?: 0.0
    val grandtotal: Double get() = nominal
    val totalRetur: Double get() = nominal
    /**
     * bayar adds the two refund parts, counting each null as 0.0. tunai 50,000 with nonTunai null
     * gives 50,000, and both null give 0.0.
     */
    val bayar: Double get() = (tunai ?: 0.0) + (nonTunai ?: 0.0)
    val tglJam: String get() = tanggal
    val tipeBayar: String get() = metodeBayar
    /**
     * namaSales returns the supplier code, not namaSupplier, and "" when supplier is null.
     */
    val namaSales: String get() = supplier.orEmpty()

    /**
     * Salinan dengan nama lain kolom dari layar retur: tgl/tglTrx = tanggal, subTotal = subtotal,
     * bayarTunai (juga hpp, bagian tunai) = tunai, bayarNonTunai = nonTunai, bankName/bankPelanggan
     * = bank, totalBayar = grandTotal, noTrxPotong = noFakturPotong, supplierKode = supplier.
     * Teks null disimpan sebagai "".
     */
    fun copy(
        noTrx: String = this.noTrx, tanggal: String? = this.tanggal, tgl: String? = tanggal, tglTrx: String? = tgl,
        supplier: String? = this.supplier, supplierKode: String? = supplier, namaSupplier: String? = this.namaSupplier,
        subtotal: Double? = this.subtotal, subTotal: Double? = subtotal, discFaktur: Double? = this.discFaktur,
        total: Double? = this.total, dpp: Double? = this.dpp, ppnRate: Double? = this.ppnRate, ppn: Double? = this.ppn,
        grandTotal: Double? = this.grandTotal, totalBayar: Double? = grandTotal,
        tunai: Double? = this.tunai, bayarTunai: Double? = tunai, hpp: Double? = bayarTunai,
        nonTunai: Double? = this.nonTunai, bayarNonTunai: Double? = nonTunai, metodeBayar: String? = this.metodeBayar,
        bank: String? = this.bank, bankName: String? = bank, bankPelanggan: String? = bankName,
        noBG: String? = this.noBG, tglBG: String? = this.tglBG, jatuhTempoBG: String? = this.jatuhTempoBG,
        bankBG: String? = this.bankBG, noFakturPotong: String? = this.noFakturPotong, noTrxPotong: String? = noFakturPotong,
        tipePpn: String? = this.tipePpn, userId: String? = this.userId, isPending: Boolean = this.isPending,
        isDeleted: Boolean = this.isDeleted,
    ): ReturBeliHeadModel = copy(
        noTrx = noTrx, tanggal = tglTrx.orEmpty(), supplier = supplierKode, namaSupplier = namaSupplier.orEmpty(),
        subtotal = subTotal, discFaktur = discFaktur, total = total, dpp = dpp, ppnRate = ppnRate, ppn = ppn,
        grandTotal = totalBayar, tunai = hpp, nonTunai = bayarNonTunai, metodeBayar = metodeBayar.orEmpty(),
        bank = bankPelanggan.orEmpty(), noBG = noBG, tglBG = tglBG, jatuhTempoBG = jatuhTempoBG, bankBG = bankBG,
        noFakturPotong = noTrxPotong.orEmpty(), tipePpn = tipePpn, userId = userId.orEmpty(), isPending = isPending,
        isDeleted = isDeleted, id = id,
    )

    /**
     * A call picks its overload by its arguments. Two strings give the empty screen header, and
     * the id form needs all eight arguments. The third form needs idUser as a Long and stores its
     * decimal text, so 7 becomes "7". In the id form tanggal stays "", and supplier, tunai and
     * nonTunai stay null until later copies fill them.
     */
    companion object {
        /** Header kosong layar retur. */
        operator fun invoke(noTrx: String, tglTrx: String?) = ReturBeliHeadModel(noTrx = noTrx, tanggal = tglTrx.orEmpty())

        /**
         * Header baru ber-[id] dengan nomor [noRetur] dan pencatat [userId]; [date] dan [status] tidak
         * disimpan (tanggal diisi saat retur disimpan).
         */
        operator fun invoke(
            id: String, noRetur: String, date: String?, status: String?, total: Double?, diskon: Double?,
            grandTotal: Double?, userId: String?,
        ) = ReturBeliHeadModel(noTrx = noRetur, id = id, total = total, discFaktur = diskon, grandTotal = grandTotal, userId = userId.orEmpty())

        /** Header awal dengan pencatat [idUser]. */
        operator fun invoke(
            noTrx: String = "", tanggal: String? = null, supplier: String? = null, namaSupplier: String? = null,
            subtotal: Double? = null, discFaktur: Double? = null, total: Double? = null, ppn: Double? = null,
            grandTotal: Double? = null, idUser: Long, tipePpn: String? = null, isPending: Boolean = false,
        ) = ReturBeliHeadModel(
            noTrx = noTrx, tanggal = tanggal.orEmpty(), supplier = supplier, namaSupplier = namaSupplier.orEmpty(),
            subtotal = subtotal, discFaktur = discFaktur, total = total, ppn = ppn, grandTotal = grandTotal,
            userId = idUser.toString(), tipePpn = tipePpn, isPending = isPending,
        )
    }
}
