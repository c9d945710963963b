package snr.keikopos.db.entities

import java.util.UUID
import snr.keikopos.db.Tabel

/** Header transfer stok dari [lokasiAsal] ke [lokasiTujuan]; barisnya di TransferStockDetail. */
@Tabel("TransferStockHead")
data class TransferStockHeadEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val tanggal: String? = null,
    val lokasiAsal: String = "",
    val lokasiTujuan: String = "",
    val totalItem: Int = 0,
    val total: Double = 0.0,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Header pecah stok di satu [lokasi]. */
@Tabel("PecahStockHead")
data class PecahStockHeadEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val tanggal: String? = null,
    val lokasi: String = "",
    val totalItem: Int = 0,
    val totalNilai: Double = 0.0,
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Baris pecah stok: [jenis] "SUMBER" (stok berkurang) atau "HASIL" (stok bertambah), qty satuan dasar. */
@Tabel("PecahStockDetail")
data class PecahStockDetailEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val jenis: String = "HASIL",
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val qty: Double = 0.0,
    val satuan: String? = null,
    val hpp: Double = 0.0,
    val lokasi: String = "",
    val isDeleted: Int = 0,
)

/** Satu baris stock opname: stok sistem [sebelum], hitung fisik [sekarang], [selisih] yang dibukukan. */
@Tabel("StockOpname")
data class StockOpnameEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val sebelum: Double = 0.0,
    val sekarang: Double = 0.0,
    val selisih: Double = 0.0,
    val hpp: Double = 0.0,
    val subTotal: Double = 0.0,
    val lokasi: String = "",
    val keterangan: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Pemakaian stok dari layar Penggunaan Stok: [qty] [kodeBarang] keluar dari [lokasi], [hpp] per satuan saat dipakai. */
@Tabel("StockUsage")
data class StockUsageEntity(
    val id: String = UUID.randomUUID().toString(),
    val tanggal: String? = null,
    val kodeBarang: String = "",
    val lokasi: String = "",
    val qty: Double = 0.0,
    val hpp: Double = 0.0,
    val userId: String? = null,
    val isDeleted: Int = 0,
)
