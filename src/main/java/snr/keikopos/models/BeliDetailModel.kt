/*
 * A purchase invoice row. The copy function and the companion invoke forms map the names used by
 * other callers onto these fields. In copy, kuantitas defaults to qty and lineTotal defaults to
 * jumlah, so the alias wins when both are given: copy(qty = 3.0, kuantitas = 5.0) stores qty 5.0.
 * The stored discount comes from subTotalDiscount. The inner call names id, which only the
 * generated copy accepts, so it resolves to the generated copy instead of back to this one. All
 * three invoke forms leave alokasi, noBatch and tglExpired null. The OCR form stores tersediaUnit
 * as satuan2 and namaTersediaUnit as lokasi.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Baris faktur pembelian. [qty] dan [hpp] per satuan dasar; [konversi] = isi satuan dasar per
 * [satuan2]. [discount] = diskon per qty, [subDiscount] = diskon baris, [subTotal] = nilai baris.
 * [alokasi] = bagian biaya perolehan yang dibebankan ke baris ini.
 */
@Serializable
data class BeliDetailModel(
    val id: String = "",
    val noTrx: String? = null,
    val idx: Int? = null,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = null,
    val discount: Double? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val subTotal: Double? = null,
    val subDiscount: Double? = null,
    val lokasi: String? = null,
    val varianId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val bkp: Int? = null,
    val alokasi: Double? = null,
) {
    /**
     * Read-only alias of kodeBarang; it is null whenever kodeBarang is null.
     */
    val kode: String? get() = kodeBarang

    /**
     * Nama lain impor tekstil dan baris unit: jumlah/lineTotal = subTotal, subTotalDiscount =
     * discount, kuantitas = qty, operasiBarang = satuan.
     */
    fun copy(
        qty: Double? = this.qty,
        subDiscount: Double? = this.subDiscount,
        jumlah: Double? = this.subTotal,
        subTotalDiscount: Double? = this.discount,
        kuantitas: Double? = qty,
        lineTotal: Double? = jumlah,
        kodeBarang: String? = this.kodeBarang,
        namaBarang: String? = this.namaBarang,
        operasiBarang: String? = this.satuan,
    ): BeliDetailModel = copy(
        id = id, qty = kuantitas, subDiscount = subDiscount, subTotal = lineTotal, discount = subTotalDiscount,
        kodeBarang = kodeBarang, namaBarang = namaBarang, satuan = operasiBarang,
    )

    /** Bentuk lain pemanggil yang menamai kolom berbeda; dipetakan ke kolom di atas. */
    companion object {
        /** Baris keranjang dari form input. */
        operator fun invoke(
            id: String = "", noTrx: String? = null, nomor: Int, tgl: String? = null, kodeBarang: String? = null,
            namaBarang: String? = null, hpp: Double? = null, discount: Double? = null, qty: Double? = null,
            satuan: String? = null, satuan2: String? = null, konversi: Double? = null, subDiscount: Double? = null,
            subTotal: Double? = null, kodeLokasi: String? = null, varianId: String? = null, bkp: Int? = null,
        ) = BeliDetailModel(
            id = id, noTrx = noTrx, idx = nomor, tanggal = tgl, kodeBarang = kodeBarang, namaBarang = namaBarang,
            hpp = hpp, discount = discount, qty = qty, satuan = satuan, satuan2 = satuan2, konversi = konversi,
            subDiscount = subDiscount, subTotal = subTotal, lokasi = kodeLokasi, varianId = varianId, bkp = bkp,
        )

        /** Baris dari faktur hasil OCR: [tersediaUnit] = satuan terpilih, [namaTersediaUnit] = lokasi. */
        operator fun invoke(
            id: String = "", noTrx: String? = null, idx: Int? = null, createdAt: String?, kodeBarang: String? = null,
            namaBarang: String? = null, hpp: Double? = null, discount: Double? = null, qty: Double? = null,
            satuan1: String? = null, subTotal: Double? = null, subDiscount: Double? = null, isBkp: Int? = null,
            tersediaUnit: String? = null, konversi: Double? = null, namaTersediaUnit: String? = null,
            varianId: String? = null,
        ) = BeliDetailModel(
            id = id, noTrx = noTrx, idx = idx, tanggal = createdAt, kodeBarang = kodeBarang, namaBarang = namaBarang,
            hpp = hpp, discount = discount, qty = qty, satuan = satuan1, subTotal = subTotal,
            subDiscount = subDiscount, bkp = isBkp, satuan2 = tersediaUnit, konversi = konversi,
            lokasi = namaTersediaUnit, varianId = varianId,
        )

        /** Baris dari impor tekstil; [nomorFaktur] tidak disimpan di baris. */
        operator fun invoke(
            id: String = "", noTrx: String? = null, noUrut: Int, kodeBarang: String? = null, namaBarang: String? = null,
            hpp: Double? = null, subTotalDiscount: Double? = null, qty: Double? = null, satuan: String? = null,
            jumlah: Double? = null, subDiscount: Double? = null, bkp: Int? = null, nomorFaktur: String? = null,
            isiKonversi: Double? = null, lokasi: String? = null,
        ) = BeliDetailModel(
            id = id, noTrx = noTrx, idx = noUrut, kodeBarang = kodeBarang, namaBarang = namaBarang, hpp = hpp,
            discount = subTotalDiscount, qty = qty, satuan = satuan, subTotal = jumlah, subDiscount = subDiscount,
            bkp = bkp, konversi = isiKonversi, lokasi = lokasi,
        )
    }
}
