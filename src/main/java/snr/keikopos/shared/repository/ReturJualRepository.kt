/*
 * Records sales returns in the local database and keeps stock and receivables in step with them.
 * Writes run inside db.transaksi: gerak puts returned quantities back into stock per row, and
 * potong lowers the linked sale's remaining receivable and the customer's balance. An active retur
 * always carries its effects and a deleted one does not. So a save reverses the previous active
 * version first, and delete or undelete acts only on a real change of the flag. updateHeadStatus
 * is the one write that bypasses these effects.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ReturJualDao
import snr.keikopos.db.entities.ReturJualDetailEntity
import snr.keikopos.db.entities.ReturJualHeadEntity
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel

/**
 * Retur penjualan di database lokal: barang yang diretur masuk lagi ke stok lokasi barisnya.
 * Menyimpan ulang retur yang sama membatalkan dulu stok versi lamanya; hapus lunak
 * mengeluarkannya lagi dan memulihkan memasukkannya kembali. Retur potong nota juga mengurangi sisa
 * piutang nota [ReturJualHeadModel.noFakturPotong] dan saldo piutang pelanggan sebesar nilai returnya.
 */
class ReturJualRepository {
    private val db get() = DatabaseHelper.database
    private val dao get() = ReturJualDao(db)

    fun saveTransaction(head: ReturJualHeadModel, details: List<ReturJualModel>) {
        val now = System.currentTimeMillis()
        db.transaksi {
            // A previously deleted version is skipped here because its stock and receivable
            // effects were already reversed. Example: old 2 units, new 6 units: -2 then +6, a net
            // of +4 in stock.
            dao.selectHead(head.noTrx)?.takeIf { it.isDeleted == 0 }?.let { gerak(dao.selectDetails(head.noTrx), -1.0); potong(it, -1.0) }
            // When urutan is null, the row's 1-based index in details is used.
            val rows = details.mapIndexed { i, d -> d.toEntity(head.noTrx, d.urutan ?: (i + 1), now) }
            // isDeleted is forced to 0, so re-saving a deleted retur reactivates it along with its
            // effects.
            val baru = head.toEntity(now).copy(isDeleted = 0)
            dao.simpan(baru, rows)
            gerak(rows, 1.0)
            potong(baru, 1.0)
        }
    }

    fun deleteTransaction(noTrx: String): Boolean = ubahHapus(noTrx, 1)

    fun undeleteTransaction(noTrx: String): Boolean = ubahHapus(noTrx, 0)

    private fun ubahHapus(noTrx: String, hapus: Int): Boolean = db.transaksi {
        // Missing heads and heads already in the target state return false without touching stock,
        // which keeps repeated calls from double-counting.
        val head = dao.selectHead(noTrx)?.takeIf { it.isDeleted != hapus } ?: return@transaksi false
        // Stock and receivable are reversed from the stored rows, and only then is the flag
        // written.
        gerak(dao.selectDetails(noTrx), if (hapus == 1) -1.0 else 1.0)
        potong(head, if (hapus == 1) -1.0 else 1.0)
        dao.setDeleted(noTrx, hapus)
        true
    }

    /** Potong nota: sisa nota dan saldo piutang pelanggan turun sebesar nilai retur ([arah] -1 membatalkan). */
    private fun potong(head: ReturJualHeadEntity, arah: Double) {
        // Returns early when noFakturPotong is null or when no sale with that number exists.
        val nota = head.noFakturPotong?.let { db.jualDao().selectHeadByNoTrx(it) } ?: return
        val now = System.currentTimeMillis()
        // Example: a grandTotal of 50000 with arah 1 lowers the sale's remainder by 50000, and the
        // customer gets 0 points and -50000 balance. arah -1 restores both.
        db.pembayaranPiutangDao().kurangiSisaNota(nota.noTrx, arah * head.grandTotal, now)
        nota.customer?.let { db.customerDao().tambahPointSaldo(it, 0.0, -arah * head.grandTotal, now) }
    }

    /** [arah] 1 = retur berlaku (stok masuk), -1 = dibatalkan. */
    private fun gerak(rows: List<ReturJualDetailEntity>, arah: Double) = rows.forEach {
        // A sales return adds stock, so the sign follows arah directly: qtyRetur 3 with arah 1
        // moves +3. Blank item codes are skipped and a null location falls back to TK.
        if (it.kodeBarang.isNotBlank()) db.stockDao().gerakStok(it.kodeBarang, it.lokasiId ?: "TK", arah * it.qtyRetur)
    }

    /**
     * Satu halaman riwayat retur ([pageNumber] mulai 1) dalam rentang tanggal, terbaru dulu.
     * [showOnlyDeleted] menampilkan retur yang dihapus saja.
     */
    fun getPagedHistory(
        keyword: String,
        pageNumber: Int,
        pageSize: Int,
        fromDate: String,
        toDate: String,
        showOnlyDeleted: Boolean = false,
    ): PagedResultModel<ReturJualHeadModel>? {
        val (dari, sampai) = rentangHari(fromDate, toDate)
        // Page 2 with a size of 25 reads from offset 25, and pageNumber 0 or less is clamped to
        // offset 0. The count applies the same keyword, date and deleted filters.
        val rows = dao.selectPaged(keyword, dari, sampai, showOnlyDeleted, pageSize, (pageNumber - 1).coerceAtLeast(0) * pageSize)
        return PagedResultModel(rows.map { it.toModel() }, dao.countPaged(keyword, dari, sampai, showOnlyDeleted))
    }

    fun getDetails(noTrx: String): List<ReturJualModel> = dao.selectDetails(noTrx).map { it.toModel() }

    /**
     * No date range or paging is applied here.
     */
    fun getAllHeads(): List<ReturJualHeadModel> = dao.selectAllHeads().map { it.toModel() }

    /** Simpan ulang header retur (mis. status hapusnya) tanpa menyentuh detail. */
    fun updateHeadStatus(head: ReturJualHeadModel) {
        val lama = dao.selectHead(head.noTrx)
        // Keeps the stored createdDt when the head already exists, otherwise uses now. Stock and
        // receivable are not touched, so a changed isDeleted here moves neither.
        dao.upsertHead(head.toEntity(lama?.createdDt ?: System.currentTimeMillis()))
    }
}
