package snr.keikopos.db.entities

import java.util.UUID
import kotlinx.serialization.json.Json
import snr.keikopos.db.Tabel

/** Pelanggan. */
@Tabel("Customer", "kode")
data class CustomerEntity(
    val kode: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val telepon: String? = null,
    val tipe: String? = null,
    val saldo: Double? = null,
    val point: Double? = null,
    val pointExpired: String? = null,
    val pointKonversi: Double? = null,
    val registered: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Pemasok. */
@Tabel("Supplier", "kode")
data class SupplierEntity(
    val kode: String = "",
    val nama: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val saldo: Double? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** User lokal toko (kasir, admin, ...). */
@Tabel("User")
data class UserEntity(
    val id: String = UUID.randomUUID().toString(),
    val userId: String = "",
    val userName: String? = null,
    val password: String? = null,
    val level: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** Hak akses per level user; [hakAkses] = daftar kunci izin dalam JSON. */
@Tabel("HakAkses")
data class HakAksesEntity(
    val id: String = UUID.randomUUID().toString(),
    val level: String = "",
    val hakAkses: String = "[]",
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** True bila daftar izin [HakAksesEntity.hakAkses] memuat [permission]. */
fun HakAksesEntity.hasPermission(permission: String): Boolean =
    runCatching { Json.decodeFromString<List<String>>(hakAkses) }.getOrDefault(emptyList()).contains(permission)

/** Bentuk fungsi biasa dari [HakAksesEntity.hasPermission]. */
@JvmName("hasPermissionOf")
fun hasPermission(hak: HakAksesEntity, permission: String): Boolean = hak.hasPermission(permission)

/** Akun bagan akun (CoA). */
@Tabel("Akun", "kodeAkun")
data class AkunEntity(
    val kodeAkun: String = "",
    val nama: String = "",
    val parentKodeAkun: String = "",
    val coaNo: String = "",
    val header: Int = 0,
    val posisi: String = "Debet",
    val level: Int = 0,
    val aktif: Int = 1,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
) {
    /** Bentuk master biaya. */
    constructor(kode: String, header: Int, nama: String, posisi: String, level: Int, aktif: Int) :
        this(kodeAkun = kode, nama = nama, header = header, posisi = posisi, level = level, aktif = aktif)

    /** Bentuk master EDC. */
    constructor(noAccount: String, noHeader: Int, namaAccount: String, default: String, accountLevel: Int) :
        this(kodeAkun = noAccount, nama = namaAccount, header = noHeader, posisi = default, level = accountLevel)

    /** Nama lain [header]: id header akun ini. */
    val headerId: Int get() = header
}

/** Header (kelompok) akun CoA. */
@Tabel("AkunHeader")
data class AkunHeaderEntity(
    val id: Int = 0,
    val nama: String = "",
    val posisi: String = "Debet",
) {
    /** Kelompok header = digit pertama nomornya (golongan akun: 1 harta, 2 kewajiban, ...). */
    val groupId: Int get() = id.toString().first().digitToIntOrNull() ?: 0
}

/** Akun yang terhubung ke fungsi transaksi (kas, persediaan, ...). */
@Tabel("ConnectedAccount", "functionCode")
data class ConnectedAccountEntity(
    val functionCode: String = "",
    val kodeAkun: String = "",
    val keterangan: String? = null,
)

/** Header jurnal akuntansi. */
@Tabel("JurnalHead")
data class JurnalHeadEntity(
    val id: String = UUID.randomUUID().toString(),
    val jurnalNo: String = "",
    val tanggal: String = "",
    val refType: String? = null,
    val total: Double = 0.0,
    val keterangan: String? = null,
    val sourceType: String? = null,
    val sourceId: String? = null,
    val intAct: Int = 0,
    val userIns: String = "",
    val isDeleted: Int = 0,
)

/** Baris jurnal akuntansi. */
@Tabel("JurnalDetail")
data class JurnalDetailEntity(
    val id: String = UUID.randomUUID().toString(),
    val jurnalNo: String = "",
    val urutan: Int = 0,
    val kodeAkun: String = "",
    val namaAkun: String? = null,
    val debet: Double = 0.0,
    val kredit: Double = 0.0,
    val keterangan: String? = null,
)

/** Status tutup buku per periode. */
@Tabel("PeriodStatus", "bulan, tahun")
data class PeriodStatusEntity(
    val bulan: Int = 0,
    val tahun: Int = 0,
    val isClosed: Int = 0,
    val closedAt: Long? = null,
    val closedBy: String? = null,
)

/** Perangkat milik pelanggan (servis). */
@Tabel("DeviceCustomer")
data class DeviceCustomerEntity(
    val id: String = UUID.randomUUID().toString(),
    val customerKode: String? = null,
    val tipeDevice: String? = null,
    val merek: String? = null,
    val model: String? = null,
    val serialNumber: String? = null,
    val noPolisi: String? = null,
    val keluhan: String? = null,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)

/** Mekanik/teknisi. */
@Tabel("Mekanik")
data class MekanikEntity(
    val id: String = UUID.randomUUID().toString(),
    val nama: String = "",
    val telepon: String? = null,
    val spesialisasi: String? = null,
    val tarifPerJam: Double = 0.0,
    val status: String = "AKTIF",
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)

/** Garansi barang terjual. */
@Tabel("Warranty")
data class WarrantyEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String? = null,
    val kodeBarang: String? = null,
    val tglMulai: String? = null,
    val tglSelesai: String? = null,
    val lamaGaransi: Int = 0,
    val serviceNoTrx: String? = null,
    val status: String = "AKTIF",
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)

/** Tiket servis. */
@Tabel("ServiceTicket")
data class ServiceTicketEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTicket: String = "",
    val deviceId: String? = null,
    val estimasiBiaya: Double? = null,
    val estimasiSelesai: String? = null,
    val status: String = "DITERIMA",
    val teknisi: String? = null,
    val mekanikId: String? = null,
    val catatan: String? = null,
    val tglMasuk: String? = null,
    val tglSelesai: String? = null,
    val totalPart: Double = 0.0,
    val totalJasa: Double = 0.0,
    val totalBiaya: Double = 0.0,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
    val syncStatus: Int = 0,
    val serverId: String? = null,
    val noTrx: String? = null,
)

/** Item (part/jasa) tiket servis. */
@Tabel("TicketItem")
data class TicketItemEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTicket: String = "",
    val urutan: Int = 0,
    val tipeItem: String = "KOMPONEN",
    val kodeBarang: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val namaItem: String? = null,
    val qty: Double = 0.0,
    val harga: Double = 0.0,
    val subTotal: Double = 0.0,
    val mekanikId: String? = null,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
    val syncStatus: Int = 0,
    val serverId: String? = null,
    val syncError: String? = null,
)

/** Daftar harga produk PPOB prabayar. */
@Tabel("MoPulPricelist", "kode")
data class MoPulPricelistEntity(
    val kode: String = "",
    val nama: String? = null,
    val tipe: String? = null,
    val brand: String? = null,
    val operator: String? = null,
    val harga: Double = 0.0,
    val status: String? = null,
    /** Harga modal dari penyedia; [harga] = harga jual (modal + margin). */
    val hpp: Double? = null,
)

/** Daftar produk PPOB pascabayar. */
@Tabel("MopulPricelistPostpaid", "code")
data class MopulPricelistPostpaidEntity(
    val code: String = "",
    val nama: String? = null,
    val type: String? = null,
    val fee: Double = 0.0,
    val komisi: Double = 0.0,
    val status: String? = null,
) {
    /** Id baris = kodenya. */
    val id: String get() = code
}

/** Transaksi biaya operasional. */
@Tabel("BiayaOperasional")
data class BiayaOperasionalEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBiaya: String? = null,
    val namaBiaya: String? = null,
    val keterangan: String? = null,
    val jumlah: Double? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    /** Pembayaran: tunai, non tunai lewat [bank], oleh kasir [userId]. */
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val userId: String? = null,
)

/** Modal awal dan setoran kasir per hari ([id] = tanggal tanpa tanda hubung + userId). */
@Tabel("DailyUser")
data class DailyUserEntity(
    val id: String = "",
    val tanggal: String = "",
    val userId: String? = null,
    val modal: Double? = null,
    val setoran: Double? = null,
)

/** Pengaturan toko sebagai pasangan kunci-nilai. */
@Tabel("SettingToko", "kunci")
data class SettingTokoEntity(
    val kunci: String = "",
    val nilai: String? = null,
    val updatedAt: Long = 0,
)

/** Rekanan (penjahit/maklon) produksi. */
@Tabel("Rekanan")
data class RekananEntity(
    val id: String = UUID.randomUUID().toString(),
    val nama: String = "",
    val jenisProses: String? = null,
    val alamat: String? = null,
    val telepon: String? = null,
    val createdAt: Long = 0,
    val isDeleted: Int = 0,
)

/** Ringkasan dashboard satu tanggal (yyyy-MM-dd). */
@Tabel("DashboardSummary", "tanggal")
data class DashboardSummaryEntity(
    val tanggal: String = "",
    val jumlahNota: Int = 0,
    val penjualan: Double = 0.0,
    val hpp: Double = 0.0,
    val pembelian: Double = 0.0,
    val updatedAt: Long = 0,
)
