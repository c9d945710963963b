/*
 * Repository over the local item master. It reads item views per location, picks prices by
 * quantity tier, and writes items, multi-prices and variants. Every write stamps rowVersion with
 * the current time, and deletes are soft, through the DAO's softDelete with that time. It holds no
 * state of its own, since the database is fetched on each access. BeliRepository can therefore
 * create one inside its transaction.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel

/** Master barang, stoknya per lokasi dan multi harganya. */
class BarangRepository {
    private val db get() = DatabaseHelper.database

    /** Barang aktif untuk daftar pilih barang (stok = semua lokasi). */
    fun getVBarangList(): List<v_BarangModel> = db.barangDao().selectAllVBarang()

    fun getVBarangByKode(kode: String): v_BarangModel? = db.barangDao().selectByKode(kode)

    /** Barang [kode] lengkap dengan multi harganya. */
    fun getBarangByKode(kode: String): v_BarangModel? =
        getVBarangByKode(kode)?.let { it.copy(multiPrices = getMultiPriceByBarang(kode)) }

    /**
     * Barang [kode] (atau yang barcodenya [kode]) dengan stok di lokasi [lokasiKode] bila di sana ada
     * stok; bila tidak, di lokasi yang stoknya terbesar; bila tak ada stok di mana pun, di
     * [lokasiKode] dengan stok 0.
     */
    fun getVBarangByKodePreferLokasi(kode: String, lokasiKode: String): v_BarangModel? {
        // The kode is tried first, then the barcode. The query below uses the found item's real
        // kode, so barcode input still reaches its stock rows.
        val barang = getVBarangByKode(kode) ?: db.barangDao().selectByBarcode(kode) ?: return null
        val perLokasi = db.barangDao().selectVBarangPerLokasi(barang.kode)
        // Example: stock TK 0, GD 5, TB 3 with lokasiKode TK returns the GD row with 5. If no
        // location has stock above 0, the item comes back set to TK, carrying TK's own figure, or
        // 0 when TK has no row.
        return perLokasi.firstOrNull { it.lokasi == lokasiKode && it.stok > 0 }
            ?: perLokasi.filter { it.stok > 0 }.maxByOrNull { it.stok }
            ?: barang.copy(lokasi = lokasiKode, stok = perLokasi.firstOrNull { it.lokasi == lokasiKode }?.stok ?: 0.0)
    }

    fun getBarangCount(): Int = db.barangDao().countAktif()

    /** HPP master barang [kode] per satuan dasar (HPP, lalu harga beli terakhir). */
    fun getMasterPrice(kode: String): Result<Double> = runCatching {
        // A missing item, or one without HPP or buy price, gives 0.0 rather than a failure.
        // runCatching only turns exceptions into a failed Result.
        db.barangDao().selectById(kode).let { it?.hpp ?: it?.h_beli ?: 0.0 }
    }

    /**
     * Barang [kode] per lokasi stoknya, dengan harga jual yang berlaku untuk [qty] satuan dasar:
     * multi harga dengan isi terbesar yang tidak melebihi [qty], atau harga jual barang.
     */
    fun getHargaLokasiByQty(kode: String, qty: Double): Result<List<v_BarangModel>> = runCatching {
        // Picks the largest tier that does not exceed qty. With tiers at 6 and 12, qty 10 picks 6,
        // and qty 5 finds none, so each location keeps its own harga. The tier price is applied to
        // every location row alike.
        val tier = db.barangMultiPriceDao().selectByBarang(kode).filter { it.qty <= qty }.maxByOrNull { it.qty }
        db.barangDao().selectVBarangPerLokasi(kode).map { if (tier == null) it else it.copy(harga = tier.harga) }
    }

    /** Satuan barang [kode]: satuan dasar lalu satuan multi harganya. */
    fun getSatuanBarang(kode: String): Result<List<String>> = runCatching {
        (listOfNotNull(db.barangDao().selectById(kode)?.satuan) + db.barangMultiPriceDao().selectByBarang(kode).mapNotNull { it.satuan })
            .filter { it.isNotBlank() }.distinct()
    }

    fun getMultiPriceByBarang(kode: String): List<BarangMultiPriceModel> =
        db.barangMultiPriceDao().selectByBarang(kode).map { it.toModel() }

    /**
     * Multi harga yang barcodenya [barcode]. Tabel multi harga belum punya kolom barcode, jadi
     * tak ada yang cocok: pencarian pemanggil berlanjut ke varian, batch dan unit.
     */
    fun getMultiPriceByBarcode(barcode: String): List<BarangMultiPriceModel> = emptyList()

    fun saveMultiPrice(mp: BarangMultiPriceModel) {
        // A blank id is built from kode plus satuan, so saving the same unit again overwrites that
        // row. A null harga is stored as 0.0.
        db.barangMultiPriceDao().upsert(
            BarangMultiPriceEntity(
                id = mp.id.ifBlank { mp.kode + mp.satuan.orEmpty() }, kodeBarang = mp.kode, satuan = mp.satuan,
                qty = mp.qty, harga = mp.harga ?: 0.0, rowVersion = System.currentTimeMillis(), isDeleted = mp.isDeleted,
            )
        )
    }

    fun deleteMultiPrice(id: String) = db.barangMultiPriceDao().softDelete(id, System.currentTimeMillis())

    /** Simpan master barang; berat dan kolom yang tidak ada di model dipertahankan dari baris lama. */
    fun saveBarang(b: BarangModel) {
        // The stored row is loaded so that fields the model lacks survive the copy. A new code
        // starts from a default BarangEntity. created_at keeps its old value when there is one.
        val lama = db.barangDao().selectById(b.kode) ?: BarangEntity()
        db.barangDao().upsert(
            lama.copy(
                kode = b.kode, barcode = b.barcode, nama = b.nama, jenis = b.jenis, satuan = b.satuan, hpp = b.hpp,
                h_beli = b.h_beli, h_jual = b.harga, supplier = b.supplier, aktif = b.aktif, bkp = b.bkp,
                pointEnabled = b.pointEnabled, created_at = lama.created_at ?: b.created, updated_at = b.updatedAt ?: b.modified,
                rowVersion = System.currentTimeMillis(), isDeleted = b.isDeleted,
            )
        )
    }

    /** Master barang yang tidak terhapus (aktif maupun nonaktif), untuk layar master barang. */
    fun getBarangMasterList(): List<BarangModel> = db.barangDao().selectAllList().map { it.toBarangModel() }

    /** Barang [kode] yang tidak terhapus; null bila kodenya belum dipakai. */
    fun getBarangModel(kode: String): BarangModel? = db.barangDao().selectById(kode)?.takeIf { it.isDeleted == 0 }?.toBarangModel()

    fun deleteBarang(kode: String) = db.barangDao().softDelete(kode, System.currentTimeMillis())

    fun getVarianByBarang(kode: String): List<BarangVarianEntity> = db.barangVarianDao().selectByBarang(kode)

    /**
     * Every save resets isSynced to 0 and refreshes rowVersion, so an edited variant counts as
     * unsent again.
     */
    fun saveVarian(v: BarangVarianEntity) = db.barangVarianDao().upsert(v.copy(isSynced = 0, rowVersion = System.currentTimeMillis()))

    fun deleteVarian(id: String) = db.barangVarianDao().softDelete(id, System.currentTimeMillis())

    /**
     * h_jual becomes harga here, and saveBarang maps harga back to h_jual, so load, edit and save
     * keeps the sale price.
     */
    private fun BarangEntity.toBarangModel() = BarangModel(
        kode = kode, barcode = barcode, nama = nama, jenis = jenis, satuan = satuan, harga = h_jual, hpp = hpp, h_beli = h_beli,
        supplier = supplier, aktif = aktif, bkp = bkp, pointEnabled = pointEnabled, created = created_at, modified = updated_at,
        rowVersion = rowVersion, isDeleted = isDeleted,
    )

    /** Simpan barang dari baris view (mis. barang generik PPOB yang diberi nama dan harga baru). */
    fun tambahBarang(v: v_BarangModel) = saveBarang(v.toModel())
}
