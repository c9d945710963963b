/*
 * Paged history of operational expenses. The whole period is loaded from the database, then
 * searched case-insensitively and paged in memory.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BiayaOperasionalEntity
import snr.keikopos.models.PagedResultModel

/** Transaksi biaya operasional. */
class BiayaOperasionalRepository {
    /** Biaya aktif dalam rentang tanggal yang cocok dengan [kata] (nomor/nama/keterangan); [page] mulai 1. */
    fun getPagedHistory(kata: String, page: Int, pageSize: Int, dari: String, sampai: String): PagedResultModel<BiayaOperasionalEntity>? {
        val (a, b) = rentangHari(dari, sampai)
        val semua = DatabaseHelper.database.biayaOperasionalDao().selectPeriode(a, b)
            .filter { kata.isBlank() || listOf(it.noTrx, it.namaBiaya, it.keterangan).any { v -> v?.contains(kata, true) == true } }
        // The total is all matches, not the page: 45 matches with pageSize 20 give 5 rows on page
        // 3 and a total of 45.
        return PagedResultModel(semua.drop((page - 1).coerceAtLeast(0) * pageSize).take(pageSize), semua.size)
    }
}
