/*
 * Declares the item master and the tables around it: stock per location, variants, barcoded units,
 * batches, price lists, pharmacy and restaurant extras, and lookup lists. Each class is tied to
 * its table by @Tabel, some with a second argument naming one of its fields such as kode.
 * Generated ids are random UUIDs, except StockEntity, whose default id joins kode and lokasi as
 * kode|lokasi. BarangUnitEntity's secondary constructors let several importers fill the same
 * columns under their own argument names, each setting rowVersion equal to modified. Most rows
 * carry rowVersion and an isDeleted flag.
 */
package snr.keikopos.db.entities

import java.util.UUID
import snr.keikopos.db.Tabel

/** Master barang (satu baris per kode). */
@Tabel("Barang", "kode")
data class BarangEntity(
    val kode: String = "",
    val barcode: String? = null,
    val nama: String = "",
    val jenis: String? = null,
    val satuan: String? = null,
    val hpp: Double? = null,
    val h_beli: Double? = null,
    val h_jual: Double? = null,
    val supplier: String? = null,
    val aktif: Int = 1,
    val bkp: Int = 1,
    val pakaiStok: Int = 1,
    val pointEnabled: Int = 1,
    val created_at: String? = null,
    val updated_at: String? = null,
    val deleted_at: String? = null,
    val berat: Double = 0.0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
) {
    /** Kategori menu = jenis barang. */
    val kategori: String? get() = jenis
}

/**
 * Varian barang (warna/ukuran/roll). Varian memegang stoknya sendiri; stok barang per lokasi
 * mengikuti jumlah stok variannya (lihat syncStockFromVariants).
 */
@Tabel("BarangVarian")
data class BarangVarianEntity(
    val id: String = UUID.randomUUID().toString(),
    val kodeBarang: String = "",
    val barcode: String? = null,
    val tipe: String? = null,
    val attr1: String? = null,
    val attr2Name: String? = null,
    val attr2Value: String? = null,
    val attr3Name: String? = null,
    val attr3Value: String? = null,
    val stok: Double = 0.0,
    val hargaModal: Double = 0.0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
) {
    /** Nilai atribut pertama dan kedua varian (label roll "nilai1 / nilai2"). */
    val nilai1: String? get() = attr1
    /**
     * Reads attr2Value, not attr2Name, so the label shows the second attribute's value; nilai1
     * takes attr1 directly because the first attribute has no separate name field.
     */
    val nilai2: String? get() = attr2Value
}

/**
 * Unit barang berbarcode (mis. satu roll kain). Stoknya milik unit itu sendiri; status
 * TERSEDIA/TERJUAL/... menandai posisinya.
 */
@Tabel("BarangUnit")
data class BarangUnitEntity(
    val id: String = UUID.randomUUID().toString(),
    val kodeBarang: String = "",
    val barcode: String = "",
    val nama: String? = null,
    val stok: Double = 0.0,
    val hpp: Double = 0.0,
    val harga: Double? = null,
    val lokasi: String? = null,
    val status: String = "TERSEDIA",
    val rekananWip: String? = null,
    val kodeProduksi: String? = null,
    val created: String? = null,
    val modified: Long? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
    val serverId: String? = null,
    val syncError: String? = null,
    val isDirty: Int = 0,
    val noTrxBeli: String? = null,
    val noDo: String? = null,
    val supplierKode: String? = null,
    val namaSupplier: String? = null,
) {
    /** Bentuk pemanggil impor OCR. */
    constructor(
        id: String, kodeBarang: String, barcode: String, namaBarang: String?, totalTerbeli: Double,
        hppPerPcs: Double, lokasiId: String?, useCase: String, tanggalTerbeli: String, createdAt: Long,
    ) : this(
        id = id, kodeBarang = kodeBarang, barcode = barcode, nama = namaBarang, stok = totalTerbeli,
        hpp = hppPerPcs, lokasi = lokasiId, status = useCase, created = tanggalTerbeli, modified = createdAt,
        rowVersion = createdAt,
    )

    /** Bentuk pemanggil impor tekstil. */
    constructor(
        id: String, kodeBarang: String, barcode: String, namaBarang: String?, quantity: Double,
        hargaBeli: Double, lokasi: String?, status: String, kodeProduksi: String?, noDo: String?,
        supplier: String?, namaSupplier: String?, tanggalMasuk: String?, timestamp: Long,
    ) : this(
        id = id, kodeBarang = kodeBarang, barcode = barcode, nama = namaBarang, stok = quantity,
        hpp = hargaBeli, lokasi = lokasi, status = status, kodeProduksi = kodeProduksi, noDo = noDo,
        supplierKode = supplier, namaSupplier = namaSupplier, created = tanggalMasuk, modified = timestamp,
        rowVersion = timestamp,
    )

    /** Bentuk pemanggil input unit di keranjang pembelian. */
    constructor(
        id: String, kodeBarang: String, barcode: String, namaUnit: String?, stok: Double, hpp: Double,
        hargaJual: Double?, lokasi: String?, statusGrade: String, noDo: String?, supplierId: String?,
        namaSupplier: String?, createdAt: String?, updatedAt: Long,
    ) : this(
        id = id, kodeBarang = kodeBarang, barcode = barcode, nama = namaUnit, stok = stok, hpp = hpp,
        harga = hargaJual, lokasi = lokasi, status = statusGrade, noDo = noDo, supplierKode = supplierId,
        namaSupplier = namaSupplier, created = createdAt, modified = updatedAt, rowVersion = updatedAt,
    )

    /** Salinan hapus/pulihkan dari nota beli; [syncStatus] = nama lain [isSynced]. */
    fun copy(isDeleted: Int = this.isDeleted, rowVersion: Long = this.rowVersion, syncStatus: Int): BarangUnitEntity =
        copy(isDeleted = isDeleted, rowVersion = rowVersion, isSynced = syncStatus, id = id)
}

/** Stok satu barang di satu lokasi, dengan HPP rata-ratanya. */
@Tabel("Stock")
data class StockEntity(
    val kode: String = "",
    val lokasi: String = "",
    val nama: String? = null,
    val qty: Double = 0.0,
    val hpp: Double = 0.0,
    val rowVersion: Long = 0,
    val id: String = "$kode|$lokasi",
)

/** Stok per nomor batch (obat/expired) per lokasi. */
@Tabel("BatchStock")
data class BatchStockEntity(
    val id: String = UUID.randomUUID().toString(),
    val kodeBarang: String = "",
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val lokasi: String? = null,
    val qty: Double = 0.0,
    val hpp: Double = 0.0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Harga jual barang per tipe customer. */
@Tabel("BarangHargaCustomer")
data class BarangHargaCustomerEntity(
    val id: String = UUID.randomUUID().toString(),
    val kodeBarang: String = "",
    val customerTypeId: String = "",
    val harga: Double = 0.0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isBacked: Int = 0,
)

/** Tipe customer (tier harga). */
@Tabel("CustomerType")
data class CustomerTypeEntity(
    val id: String = UUID.randomUUID().toString(),
    val nama: String = "",
    val aktif: Int = 1,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    /** 1 = tipe bawaan yang memakai harga jual utama barang (tanpa harga tersendiri). */
    val isDefault: Int = 0,
)

/** Harga bertingkat per satuan/jumlah. */
@Tabel("BarangMultiPrice")
data class BarangMultiPriceEntity(
    val id: String = UUID.randomUUID().toString(),
    val kodeBarang: String = "",
    val satuan: String? = null,
    val qty: Double = 1.0,
    val harga: Double = 0.0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
) {
    /** Nama lain [kodeBarang]. */
    val kode: String get() = kodeBarang
}

/** Data farmasi per barang (golongan obat, aturan pakai). */
@Tabel("BarangFarmasi", "kodeBarang")
data class BarangFarmasiEntity(
    val kodeBarang: String = "",
    val golongan: String? = null,
    val aturanPakai: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
) {
    /** Golongan obat (NARKOTIKA, PSIKOTROPIKA, ...), nama yang dipakai layar jual. */
    val kategoriObat: String? get() = golongan
}

/** Data menu restoran per barang (gambar). */
@Tabel("BarangRestoran", "kodeBarang")
data class BarangRestoranEntity(
    val kodeBarang: String = "",
    val gambarBlob: ByteArray? = null,
    val rowVersion: Long = 0,
)

/** Jenis/kategori barang. */
@Tabel("Jenis", "kode")
data class JenisEntity(
    val kode: String = "",
    val nama: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Lokasi/gudang stok. */
@Tabel("Lokasi", "kode")
data class LokasiEntity(
    val kode: String = "",
    val nama: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Antrian label harga yang akan dicetak. */
@Tabel("LabelQueue")
data class LabelQueueEntity(
    val id: String = UUID.randomUUID().toString(),
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val harga: Double = 0.0,
    val qty: Int = 1,
    val tipe: String = "PRICE",
    val rowVersion: Long = 0,
)
