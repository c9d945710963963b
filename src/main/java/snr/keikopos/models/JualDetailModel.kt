package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Baris nota penjualan (juga baris keranjang kasir). [qty] dan [harga] per satuan dasar;
 * [konversi] = isi satuan dasar per [satuan2] yang dipilih. [subTotal] = harga x qty - [subDiscount].
 */
@Serializable
data class JualDetailModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val urutan: Int = 0,
    val jenis: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double = 0.0,
    val harga: Double = 0.0,
    val discount: Double = 0.0,
    val qty: Double = 0.0,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double = 1.0,
    val subHpp: Double = 0.0,
    val subTotal: Double = 0.0,
    val subDiscount: Double = 0.0,
    val bkp: Int = 0,
    val pointEnabled: Int = 0,
    val lokasi: String? = null,
    val varianId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val unitId: String? = null,
    val nominal: Double? = null,
    val charge: Double? = null,
    val margin: Double? = null,
    val mydisc: Double? = null,
) {
    /** Bentuk lain pemanggil yang menamai kolom berbeda; dipetakan ke kolom di atas. */
    companion object {
        /** Baris dari faktur servis: [tipeItem] PART/JASA disimpan sebagai jenis. */
        @JvmName("dariServis")
        operator fun invoke(
            id: String, trxNo: String, trxDate: String?, urutan: Int, tipeItem: String?, kodeBarang: String?,
            namaItem: String?, hpp: Double, harga: Double, diskon: Double, qty: Double, satuan: String?,
            subHpp: Double, subTotal: Double, subTotalNet: Double, flagMargin: Int, flagHarga: Int,
            convQty: Double, lokasi: String?, varianId: String?, noBatch: String?, unitId: String?,
            updatedAt: Long?, isDeleted: Int,
        ) = JualDetailModel(
            id = id, noTrx = trxNo, tanggal = trxDate, urutan = urutan, jenis = tipeItem, kodeBarang = kodeBarang,
            namaBarang = namaItem, hpp = hpp, harga = harga, discount = diskon, qty = qty, satuan = satuan,
            konversi = convQty, subHpp = subHpp, subTotal = subTotal, lokasi = lokasi, varianId = varianId,
            noBatch = noBatch, unitId = unitId,
        )

        /** Baris dari pesanan restoran; [qty] dari keranjang resto (bilangan bulat). */
        @JvmName("dariResto")
        operator fun invoke(
            no_transaksi: String, no_determinant: String, tanggal: String?, urut: Int, jenis: String?,
            kode: String?, nama: String?, hpp: Double, harga: Double, dis: Double, qty: Number,
            satuan: String?, total_hpp: Double, total_jual: Double, total_dis: Double, bkp: Int,
            pointEnabled: Int, satuan_utama: String?, faktor_konversi_utama: Double, lokasi: String?,
            timestamp: Long?, status: Int,
        ) = JualDetailModel(
            id = no_transaksi, noTrx = no_determinant, tanggal = tanggal, urutan = urut, jenis = jenis,
            kodeBarang = kode, namaBarang = nama, hpp = hpp, harga = harga, discount = dis, qty = qty.toDouble(),
            satuan = satuan, satuan2 = satuan_utama, konversi = faktor_konversi_utama, subHpp = total_hpp,
            subTotal = total_jual, subDiscount = total_dis, bkp = bkp, pointEnabled = pointEnabled, lokasi = lokasi,
        )
    }
}
