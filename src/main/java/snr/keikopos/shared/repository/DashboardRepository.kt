/*
 * Reads home-screen figures from the local database: a sales summary for a timestamp range and the
 * list of items with low stock.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.DashboardModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.v_BarangModel

/** Angka ringkasan beranda dari database lokal. */
class DashboardRepository {
    private val db get() = DatabaseHelper.database

    /** Ringkasan penjualan rentang "yyyy-MM-dd HH:mm:ss" [dari]..[sampai] (inklusif). */
    fun getDashboardData(dari: String, sampai: String): DashboardModel = db.jualDao().selectRingkasan(dari, sampai)

    /** Barang aktif yang stoknya menipis (<= 5 di semua lokasi), stok terkecil dulu. */
    fun getStockAlert(): PagedResultModel<v_BarangModel> =
        db.barangDao().selectStokMenipis(BATAS_MENIPIS).let { PagedResultModel(it, it.size) }

    private companion object {
        /**
         * Threshold passed to selectStokMenipis. getStockAlert wraps the whole result as one page
         * whose totalCount equals its size, and JualRepository.getLowStockItemsCount reads that
         * count.
         */
        const val BATAS_MENIPIS = 5.0
    }
}
