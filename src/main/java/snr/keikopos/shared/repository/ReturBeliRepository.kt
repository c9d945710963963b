/*
 * Records purchase returns in the local database and keeps stock and payables consistent with
 * them. Every write runs inside db.transaksi and applies its effects through two helpers: gerak
 * moves stock per detail row, and potong adjusts the linked invoice and the supplier balance. An
 * active retur always has its effects applied and a deleted one never does. So a save first undoes
 * the old version, and delete or undelete flips the effects only when the flag actually changes.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ReturBeliDao
import snr.keikopos.db.entities.ReturBeliDetailEntity
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel

/**
 * Retur pembelian di database lokal: barang yang dikembalikan ke pemasok keluar dari stok lokasi
 * barisnya. Menyimpan ulang retur yang sama membatalkan dulu stok versi lamanya; hapus lunak
 * memasukkannya lagi dan memulihkan mengeluarkannya kembali. Retur potong nota juga mengurangi sisa
 * hutang faktur [ReturBeliHeadModel.noFakturPotong] dan saldo hutang pemasok sebesar nilai returnya.
 */
class ReturBeliRepository {
    private val db get() = DatabaseHelper.database
    private val dao get() = ReturBeliDao(db)

    fun saveTransaction(head: ReturBeliHeadModel, details: List<ReturBeliModel>) {
        val now = System.currentTimeMillis()
        db.transaksi {
            // Only a non-deleted old version is undone, because a deleted one already had its
            // effects reversed. Example: an old version of 5 units re-saved with 3 first returns
            // +5, then takes -3, for a net of -3.
            dao.selectHead(head.noTrx)?.takeIf { it.isDeleted == 0 }?.let { gerak(dao.selectDetails(head.noTrx), -1.0); potong(it, -1.0) }
            // Rows without urutan get their 1-based position in the list.
            val rows = details.mapIndexed { i, d -> d.toEntity(head.noTrx, d.urutan ?: (i + 1), now) }
            // Forcing isDeleted to 0 means saving a deleted retur revives it, which matches the
            // effects applied next.
            val baru = head.toEntity(now).copy(isDeleted = 0)
            dao.simpan(baru, rows)
            gerak(rows, 1.0)
            potong(baru, 1.0)
        }
    }

    fun deleteTransaction(noTrx: String): Boolean = ubahHapus(noTrx, 1)

    fun undeleteTransaction(noTrx: String): Boolean = ubahHapus(noTrx, 0)

    private fun ubahHapus(noTrx: String, hapus: Int): Boolean = db.transaksi {
        // Returns false when the retur is missing or already in the requested state, so a repeated
        // delete never counts twice.
        val head = dao.selectHead(noTrx)?.takeIf { it.isDeleted != hapus } ?: return@transaksi false
        // Effects are reversed from the stored rows before the flag is written.
        gerak(dao.selectDetails(noTrx), if (hapus == 1) -1.0 else 1.0)
        potong(head, if (hapus == 1) -1.0 else 1.0)
        dao.setDeleted(noTrx, hapus)
        true
    }

    /** Potong nota: sisa faktur dan saldo pemasok turun sebesar nilai retur ([arah] -1 membatalkan). */
    private fun potong(head: ReturBeliHeadEntity, arah: Double) {
        // Does nothing when no invoice number is set or when that invoice is not found.
        val faktur = head.noFakturPotong?.let { db.beliDao().selectHeadByNoTrx(it) } ?: return
        val now = System.currentTimeMillis()
        // Example: a grandTotal of 100000 with arah 1 lowers the invoice remainder by 100000 and
        // adds -100000 to the supplier balance. arah -1 gives both back.
        db.pembayaranHutangDao().kurangiSisaFaktur(faktur.noTrx, arah * head.grandTotal, now)
        faktur.supplier?.let { db.supplierDao().tambahSaldo(it, -arah * head.grandTotal, now) }
    }

    /** [arah] 1 = retur berlaku (stok keluar), -1 = dibatalkan. */
    private fun gerak(rows: List<ReturBeliDetailEntity>, arah: Double) = rows.forEach {
        // A purchase return takes stock out, hence the minus sign: qtyRetur 4 with arah 1 moves
        // -4. Rows with a blank item code are skipped, and a null location uses TK.
        if (it.kodeBarang.isNotBlank()) db.stockDao().gerakStok(it.kodeBarang, it.lokasiId ?: "TK", -arah * it.qtyRetur)
    }

    /**
     * Satu halaman riwayat retur ([page] mulai 1) dalam rentang tanggal, terbaru dulu. [searchTerm]
     * = pola LIKE atau ""; [showDeleted] menampilkan retur yang dihapus saja.
     */
    fun getPagedHistory(
        searchTerm: String,
        page: Int,
        pageSize: Int,
        fromDate: String,
        toDate: String,
        showDeleted: Boolean = false,
    ): PagedResultModel<ReturBeliHeadModel>? {
        val (dari, sampai) = rentangHari(fromDate, toDate)
        // The offset is (page-1)*pageSize, so page 3 with a size of 20 starts at 40, and page 0 or
        // below reads from 0. The total comes from the same filters, not from this page alone.
        val rows = dao.selectPaged(searchTerm, dari, sampai, showDeleted, pageSize, (page - 1).coerceAtLeast(0) * pageSize)
        return PagedResultModel(rows.map { it.toModel() }, dao.countPaged(searchTerm, dari, sampai, showDeleted))
    }

    fun getDetails(noTrx: String): List<ReturBeliModel> = dao.selectDetails(noTrx).map { it.toModel() }
}
