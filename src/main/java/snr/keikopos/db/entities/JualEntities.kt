/*
 * Maps sales, sales-order, void, return and restaurant records to tables through @Tabel, which
 * gives the table name and, when present, the key column. Detail rows point back to their header
 * by the shared noTrx or noOrder value. An id left at its UUID default gets a new random value for
 * each new instance. Secondary constructors take report-comparison field names and copy them onto
 * column fields. A blank noTransaksi falls back to uid in the sales header. Body getters such as
 * subHpp are worked out from constructor values on each read, so hpp 2500 with qty 4 gives 10000.
 */
package snr.keikopos.db.entities

import java.util.UUID
import snr.keikopos.db.Tabel

/** Header nota penjualan. */
@Tabel("JualHead", "noTrx")
data class JualHeadEntity(
    val noTrx: String = "",
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val salesman: String? = null,
    val lokasi: String? = null,
    val total: Double = 0.0,
    val discount: Double? = null,
    val discAkhir: Double? = null,
    val charge: Double? = null,
    val bayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val pointPay: Double? = null,
    val pointGet: Double? = null,
    val change: Double? = null,
    val sisa: Double? = null,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val lunas: Int = 1,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val syncStatus: Int = 0,
    /** Jatuh tempo nota kredit. */
    val jTempo: String? = null,
    /** Dasar pengenaan pajak, tarif (persen) dan nilai PPN nota. */
    val dpp: Double? = null,
    val ppnRate: Double? = null,
    val ppnAmount: Double? = null,
) {
    /** Sisa tagihan saat nota dibuat (bagian kredit/piutang). */
    val sisaFaktur: Double? get() = sisa

    /** Bentuk contoh perbandingan laporan (uid = nomor nota). */
    constructor(
        uid: String, noTransaksi: String, tanggal: String?, lokasi: String?, salesman: String?,
        customer: String?, namaCustomer: String?, total: Double, discount: Double, discountAkhir: Double,
        charge: Double, bayar: Double, sisa: Double,
    ) : this(
        noTrx = noTransaksi.ifBlank { uid }, tanggal = tanggal, lokasi = lokasi, salesman = salesman,
        customer = customer, namaCustomer = namaCustomer, total = total, discount = discount,
        discAkhir = discountAkhir, charge = charge, bayar = bayar, sisa = sisa,
    )
}

/** Baris detail nota penjualan. */
@Tabel("JualDetail")
data class JualDetailEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val hpp: Double = 0.0,
    val harga: Double = 0.0,
    val discount: Double = 0.0,
    val qty: Double = 0.0,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double = 1.0,
    val subTotal: Double = 0.0,
    val subDiscount: Double = 0.0,
    val lokasi: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
) {
    /** HPP baris: hpp × qty. */
    val subHpp: Double get() = hpp * qty

    /** Bentuk contoh perbandingan laporan. */
    constructor(
        uid: String, noTransaksi: String, urut: Int, tanggal: String?, transalsaleunit: String?,
        entitasUid: String?, keterangan: String?, hpp: Double, harga: Double, discount: Double,
        qty: Double, satuan: String?, qtyKonversi: Double, total: Double, discountTotal: Double,
        kategoriHarga: Int, kategoriHargaDesc: String?, konversi: Double, gudangUid: String?,
    ) : this(
        id = uid, noTrx = noTransaksi, idx = urut, tanggal = tanggal, kodeBarang = entitasUid,
        namaBarang = keterangan, hpp = hpp, harga = harga, discount = discount, qty = qty,
        satuan = satuan, konversi = konversi, subTotal = total, subDiscount = discountTotal, lokasi = gudangUid,
    )
}

/** Header sales order (pesanan) sebelum difakturkan. */
@Tabel("JualOrderHead")
data class JualOrderHeadEntity(
    val id: String = UUID.randomUUID().toString(),
    val noOrder: String = "",
    val tanggal: String = "",
    val tglKirim: String? = null,
    val customer: String? = null,
    val namaCustomer: String = "",
    val salesman: String? = null,
    val lokasi: String? = null,
    val catatan: String? = null,
    val grandTotal: Double = 0.0,
    val discountTotal: Double = 0.0,
    val extraDiscount: Double = 0.0,
    val dpp: Double = 0.0,
    val ppnRate: Double = 0.0,
    val ppnAmount: Double = 0.0,
    val status: String = "OPEN",
    val noTrx: String? = null,
    val createdBy: String? = null,
    val rowVersion: Long = 0,
    val syncStatus: Int = 0,
    val isDeleted: Int = 0,
    val serverId: String? = null,
    val syncError: String? = null,
) {
    /** Nama pelanggan untuk daftar SO. */
    val pelanggan: String get() = namaCustomer
    /** Nilai pesanan. */
    val total: Double get() = grandTotal
}

/** Baris detail sales order. */
@Tabel("JualOrderDetail")
data class JualOrderDetailEntity(
    val id: String = UUID.randomUUID().toString(),
    val noOrder: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val jenis: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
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
)

/** Catatan pembatalan (void) nota/item. */
@Tabel("JualVoid")
data class JualVoidEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val alasan: String? = null,
    val total: Double = 0.0,
    val jumlahItem: Int = 0,
    val userId: String? = null,
    val tanggal: String? = null,
    val createdAt: Long = 0,
    /** Jenis catatan: "VOID" (nota batal), "ABANDON" (keranjang ditinggal), "REMOVE" (item dihapus). */
    val voidType: String? = null,
)

/** Header retur penjualan. */
@Tabel("ReturJualHead", "idReturJual")
data class ReturJualHeadEntity(
    val idReturJual: String = "",
    val nomorReturJual: String? = null,
    val tanggalTransaksi: String? = null,
    val customerId: String? = null,
    val namaCustomer: String? = null,
    val totalNominal: Double = 0.0,
    val grandTotal: Double = 0.0,
    val totalDiskon: Double = 0.0,
    val totalPpn: Double = 0.0,
    val grandTotalDpp: Double = 0.0,
    val nominalPengembalian: Double = 0.0,
    val potonganRetur: Double = 0.0,
    val dibuatOleh: String? = null,
    val createdDt: Long = 0,
    val isExchange: Int = 0,
    val isDeleted: Int = 0,
    val metodePenjualan: String? = null,
    /** Nota jual yang piutangnya dipotong retur ini (metode potong nota). */
    val noFakturPotong: String? = null,
)

/** Baris retur penjualan. */
@Tabel("ReturJualDetail", "idDetailReturJual")
data class ReturJualDetailEntity(
    val idDetailReturJual: String = "",
    val noTrx: String = "",
    val idxBarang: Int = 0,
    val tanggalTransaksi: String? = null,
    val kodeBarang: String = "",
    val namaBarangSaat: String? = null,
    val qtyRetur: Double = 0.0,
    val qtyAsal: Double? = null,
    val hargaJualSaat: Double = 0.0,
    val subTotalHarga: Double = 0.0,
    val keteranganRetur: String? = null,
    val lokasiId: String? = null,
    val subTotalHppSaat: Double = 0.0,
    val totalItem: Int = 0,
    val satuan: String? = null,
    val satuanKonversi: Double = 1.0,
    val createdDt: Long = 0,
    val syncStatus: Int = 0,
    val isDeleted: Int = 0,
    /** Unit berbarcode yang diretur (bila returnya satu unit). */
    val unitId: String? = null,
)

/** Meja restoran. */
@Tabel("Meja")
data class MejaEntity(
    val id: String = "MJ-${UUID.randomUUID()}",
    val nomor: String = "",
    val nama: String = "",
    val kapasitas: Int = 4,
    val lokasi: String = "INDOOR",
    val status: String = "KOSONG",
    val rowVersion: Long = System.currentTimeMillis(),
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** Isi keranjang restoran per meja/slot, disimpan agar bertahan saat aplikasi ditutup. */
@Tabel("RestoCart")
data class RestoCartEntity(
    val id: String = UUID.randomUUID().toString(),
    val mejaId: String = "",
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val harga: Double = 0.0,
    val qty: Int = 1,
    val catatan: String = "",
    /** 1 = sudah dikirim ke dapur. */
    val sentToKitchen: Int = 0,
    val updatedAt: Long = System.currentTimeMillis(),
    val isSynced: Int = 0,
    val isDeleted: Int = 0,
)

/** Reservasi meja. */
@Tabel("Reservasi")
data class ReservasiEntity(
    val id: String = UUID.randomUUID().toString(),
    val nama: String = "",
    val noHP: String = "",
    val tanggal: String = "",
    val jam: String = "",
    val jumlahOrang: Int = 0,
    val noMeja: String = "",
    val keterangan: String = "",
    val status: String = "DIPROSES",
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val deletedAt: Long = 0,
    val isSynced: Int = 0,
) {
    /** Nama tamu (= [nama]). */
    val namaTamu: String get() = nama
    // True only when status exactly equals "KONFIRMASI", and the comparison is case-sensitive, so
    // the default "DIPROSES" or a lowercase "konfirmasi" both give false.
    val isKonfirmasi: Boolean get() = status == "KONFIRMASI"
}

/** Order restoran yang menempel pada nota (meja, pelayan, status dapur). */
@Tabel("OrderRestoran")
data class OrderRestoranEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val tipeOrder: String? = null,
    val noMeja: String? = null,
    val namaPelayan: String? = null,
    val noReservasi: String? = null,
    val statusDapur: String? = null,
    val tanggalKirim: String? = null,
    val tanggalSelesaiResto: String? = null,
    val createdAt: Long = 0,
    val isExported: Int = 0,
    val isAktif: Int = 0,
)

/** Catatan per item order restoran. */
@Tabel("OrderItemNote", "orderRestoranId")
data class OrderItemNoteEntity(
    val orderRestoranId: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val itemIndex: Int = 0,
    val catatan: String = "",
    val qty: Double = 0.0,
    val harga: Double = 0.0,
    val createdAt: Long = 0,
)
