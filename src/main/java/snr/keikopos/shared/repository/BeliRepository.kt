/*
 * Both saving and soft delete/restore run inside db.transaksi. They pass stock and
 * supplier-payable changes through terapkanEfek with a sign of +1 or -1, so undoing and reapplying
 * use the same arithmetic. A failure inside the block leaves none of its changes behind. History
 * reads are paged and filtered by a whole-day date range.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.models.BarangHargaCustomerModel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.services.SinkronData

/**
 * Faktur pembelian di database lokal. Menyimpan faktur = header + detail + stok masuk di lokasi
 * detail + hutang supplier, bersama perubahan master barang/multi harga/harga customer yang
 * menyertainya, dalam satu transaksi database. Menyimpan ulang faktur yang sama membatalkan dulu
 * efek versi lamanya.
 */
class BeliRepository {
    private val db get() = DatabaseHelper.database

    fun saveTransaction(
        head: BeliHeadModel,
        details: List<BeliDetailModel>,
        barangUpdates: List<BarangModel>?,
        multiPriceUpdates: List<BarangMultiPriceModel>?,
        hargaCustomerUpdates: List<BarangHargaCustomerModel>?,
    ) {
        val now = System.currentTimeMillis()
        val noTrx = head.noTrx.orEmpty()
        val dao = db.beliDao()
        val barang = BarangRepository()
        // Order matters: the old version's effect is reversed from its stored details before those
        // details are deleted. Deleting first would leave its stock and payable in place.
        db.transaksi {
            // An invoice that was already soft-deleted is not reversed again, because its effect
            // was taken back when it was deleted.
            dao.selectHeadByNoTrx(noTrx)?.takeIf { it.isDeleted == 0 }?.let { terapkanEfek(it, dao.selectDetails(noTrx), -1.0, now) }
            dao.deleteDetails(noTrx)
            // Saving always makes the header live again, even if it had been deleted.
            val baru = head.toEntity(noTrx, now).copy(isDeleted = 0)
            dao.upsertHead(baru)
            // A detail without idx gets its position plus one.
            val rows = details.mapIndexed { i, d -> d.toEntity(noTrx, d.idx ?: (i + 1), now) }
            rows.forEach { dao.insertDetail(it) }
            // Together with the reversal above, only the net change remains: old qty 10 and new
            // qty 12 move +2 at that location.
            terapkanEfek(baru, rows, 1.0, now)
            barangUpdates?.forEach { barang.saveBarang(it) }
            multiPriceUpdates?.forEach { barang.saveMultiPrice(it) }
            hargaCustomerUpdates?.forEach {
                db.barangHargaCustomerDao().upsert(
                    BarangHargaCustomerEntity(it.id, it.kodeBarang, it.customerTypeId, it.harga, now, it.isDeleted)
                )
            }
        }
    }

    /** Hapus lunak faktur [noTrx]: stok dan hutangnya dikembalikan. */
    fun deleteTransaction(noTrx: String): Boolean = ubahHapus(noTrx, 1)

    /** Pulihkan faktur [noTrx] yang terhapus: stok dan hutangnya berlaku lagi. */
    fun undeleteTransaction(noTrx: String): Boolean = ubahHapus(noTrx, 0)

    private fun ubahHapus(noTrx: String, hapus: Int): Boolean {
        val now = System.currentTimeMillis()
        val dao = db.beliDao()
        return db.transaksi {
            // Returns false when the invoice is missing or already in the requested state, so
            // deleting twice moves stock only once.
            val head = dao.selectHeadByNoTrx(noTrx)?.takeIf { it.isDeleted != hapus } ?: return@transaksi false
            terapkanEfek(head, dao.selectDetails(noTrx), if (hapus == 1) -1.0 else 1.0, now)
            dao.setDeleted(noTrx, hapus, now)
            true
        }
    }

    /** [arah] 1 = faktur berlaku (stok masuk, hutang naik), -1 = dibatalkan. */
    private fun terapkanEfek(head: BeliHeadEntity, details: List<BeliDetailEntity>, arah: Double, now: Long) {
        // The location for each line is the detail lokasi, then the header lokasi, then "TK". A
        // line with a blank kodeBarang moves no stock. Qty 5 with arah -1 moves -5.
        details.forEach { d ->
            if (d.kodeBarang.isNotBlank()) db.stockDao().gerakStok(d.kodeBarang, d.lokasi ?: head.lokasi ?: "TK", arah * d.qty)
        }
        // The payable changes only for a real supplier: a blank supplier or "000" skips it, and a
        // zero sisa writes nothing.
        val sup = head.supplier?.takeIf { it.isNotBlank() && it != "000" } ?: return
        if (head.sisa != 0.0) db.supplierDao().tambahSaldo(sup, arah * head.sisa, now)
    }

    /**
     * Satu halaman riwayat faktur ([page] mulai 1), terbaru dulu. [searchTerm] = pola LIKE atau
     * "" (semua); [tampilkanYangDihapus] menampilkan faktur terhapus saja.
     */
    fun getRecentPurchases(
        page: Int,
        pageSize: Int,
        searchTerm: String,
        selectedDateFrom: String,
        selectedDateTo: String,
        tampilkanYangDihapus: Boolean,
    ): PagedResultModel<BeliHeadModel>? {
        val dao = db.beliDao()
        val (dari, sampai) = rentangHari(selectedDateFrom, selectedDateTo)
        // Page 3 with pageSize 20 skips 40 rows. A page of 0 or below is treated as page 1.
        val rows = dao.selectPaged(searchTerm, dari, sampai, tampilkanYangDihapus, pageSize, (page - 1).coerceAtLeast(0) * pageSize)
        // The total is a separate count with the same filters, used for the pager.
        return PagedResultModel(rows.map { it.toModel() }, dao.countPaged(searchTerm, dari, sampai, tampilkanYangDihapus))
    }

    fun getBeliDetails(noTrx: String): List<BeliDetailModel> = db.beliDao().selectDetails(noTrx).map { it.toModel() }

    /** Kirim faktur dan detail yang belum terkirim ke server sesi. */
    suspend fun uploadUnsynced() {
        SinkronData.kirim("BeliHead")
        SinkronData.kirim("BeliDetail")
    }
}

/** Rentang tanggal yyyy-MM-dd menjadi batas inklusif "yyyy-MM-dd 00:00:00" .. "yyyy-MM-dd 23:59:59". */
internal fun rentangHari(dari: String, sampai: String): Pair<String, String> =
    (if (dari.length == 10) "$dari 00:00:00" else dari) to (if (sampai.length == 10) "$sampai 23:59:59" else sampai)
