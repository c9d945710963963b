package snr.keikopos.db.entities

import java.util.UUID
import snr.keikopos.db.Tabel

/** Surat perintah kerja (SPK) produksi. */
@Tabel("ProductionOrder")
data class ProductionOrderEntity(
    val id: String = UUID.randomUUID().toString(),
    val noSpk: String = "",
    val tanggal: String? = null,
    val kodeProduk: String = "",
    val qtyRencana: Double = 0.0,
    val qtySelesai: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val lokasi: String? = null,
    val rekananId: String? = null,
    val tipeProduksi: String? = null,
    val status: String = "DRAFT",
    val hppBahan: Double = 0.0,
    val feeJasa: Double = 0.0,
    val feeKirim: Double = 0.0,
    val feeAdmin: Double = 0.0,
    val feeRekanan: Double = 0.0,
    val totalFee: Double = 0.0,
    val biayaProduksi: Double = 0.0,
    val jasaDibayar: Double = 0.0,
    val klaimRekanan: Double = 0.0,
    val catatan: String? = null,
    val tglKirim: String? = null,
    val tglTerima: String? = null,
    val tglSelesai: String? = null,
    val noNota: String? = null,
    val noTransaksi: String? = null,
    val kodeProduksi: String? = null,
    val createdBy: String? = null,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** Bahan rencana (BOM) sebuah SPK. */
@Tabel("ProductionMaterial")
data class ProductionMaterialEntity(
    val id: String = UUID.randomUUID().toString(),
    val noSpk: String = "",
    val kodeBahan: String = "",
    val qty: Double = 0.0,
    val satuan: String? = null,
    val isDeleted: Int = 0,
)

/** Pemakaian bahan aktual sebuah SPK (roll/unit atau stok biasa). */
@Tabel("ProductionMaterialUse")
data class ProductionMaterialUseEntity(
    val id: String = UUID.randomUUID().toString(),
    val noSpk: String = "",
    val kodeBahan: String = "",
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val kodeLokasi: String? = null,
    val qty: Double = 0.0,
    val qtyDikirim: Double = 0.0,
    val hargaSerah: Double = 0.0,
    /** HPP per satuan saat bahan keluar dari stok (atau roll dikirim). */
    val hpp: Double = 0.0,
    val createdAt: Long = 0,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
    val isSynced: Int = 0,
)

/** Biaya overhead sebuah SPK. */
@Tabel("ProductionOverheadCost")
data class ProductionOverheadCostEntity(
    val id: String = UUID.randomUUID().toString(),
    val noSpk: String = "",
    val nama: String? = null,
    val biaya: Double = 0.0,
    val kodeAkunBayar: String? = null,
    val createdAt: Long = 0,
    val isDeleted: Int = 0,
)

/** Pembayaran jasa ke rekanan untuk sebuah SPK. */
@Tabel("ProductionPayment")
data class ProductionPaymentEntity(
    val id: String = UUID.randomUUID().toString(),
    val noSpk: String = "",
    val tanggal: String = "",
    val jumlah: Double = 0.0,
    val pph23: Double = 0.0,
    val pphRate: Double = 0.0,
    val jenisPayment: String? = null,
    val metodeBayar: String? = null,
    val akunKas: String? = null,
    val noReferensi: String? = null,
    val keterangan: String? = null,
    val createdBy: String? = null,
    val createdAt: Long = 0,
    val isDeleted: Int = 0,
) {
    /** Jenis pembayaran (DP/PELUNASAN/...). */
    val jenis: String? get() = jenisPayment
}

/** Hasil (barang jadi) yang diterima dari sebuah SPK per tahap. */
@Tabel("ProductionResult")
data class ProductionResultEntity(
    val id: String = UUID.randomUUID().toString(),
    val noSpk: String = "",
    val kodeProduk: String = "",
    val qty: Double = 0.0,
    val qtyGagal: Double = 0.0,
    val lokasi: String? = null,
    val tanggalProduksi: String? = null,
    val operatorId: String? = null,
    val hargaKesepakatan: Double = 0.0,
    val hppFinal: Double = 0.0,
    val nilaiSerahTahap: Double = 0.0,
    val feeKainRekanan: Double = 0.0,
    val feeRekanan: Double = 0.0,
    val createdAt: Long = 0,
    val isDeleted: Int = 0,
)

/** Retur (klaim) barang jadi ke rekanan. */
@Tabel("ProductionReturn")
data class ProductionReturnEntity(
    val id: String = UUID.randomUUID().toString(),
    val noRetur: String = "",
    val noSpk: String = "",
    val tanggal: String = "",
    val rekananId: String? = null,
    val kodeProduk: String = "",
    val qty: Double = 0.0,
    val satuan: String? = null,
    val hargaKlaim: Double = 0.0,
    val hppKain: Double = 0.0,
    val feeJasa: Double = 0.0,
    val alasan: String? = null,
    val keterangan: String? = null,
    val localAdminId: String? = null,
    val createdAt: Long = 0,
    val isSynced: Int = 0,
    val isDeleted: Int = 0,
)

/** Bill of materials: bahan per unit produk. */
@Tabel("BillOfMaterials")
data class BillOfMaterialsEntity(
    val id: String = UUID.randomUUID().toString(),
    val kodeProduk: String = "",
    val kodeBahan: String = "",
    val qty: Double = 0.0,
    val isDeleted: Int = 0,
)

/** Rencana produksi. */
@Tabel("ProductionPlan")
data class ProductionPlanEntity(
    val id: String = UUID.randomUUID().toString(),
    val noSpk: String = "",
    val kodeProduk: String = "",
    val varianId: String? = null,
    val qty: Double = 0.0,
    val isDeleted: Int = 0,
)
