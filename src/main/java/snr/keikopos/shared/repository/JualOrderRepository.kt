/*
 * Handles sales orders before invoicing: reading, saving, soft-deleting, switching between OPEN
 * and TERKIRIM, date-range filtering and uploading to the session server. Every access builds a
 * new JualOrderDao over the shared database. save always resets syncStatus to 0.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.JualOrderDao
import snr.keikopos.db.entities.JualOrderDetailEntity
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.services.SinkronData

/** Sales order (pesanan) sebelum difakturkan: OPEN, lalu TERKIRIM dengan nomor faktur. */
class JualOrderRepository {
    /**
     * A new JualOrderDao wraps the current database on each access; no DAO instance is kept.
     */
    private val dao get() = JualOrderDao(DatabaseHelper.database)

    fun getByNoOrder(noOrder: String): JualOrderHeadEntity? = dao.selectByNoOrder(noOrder)

    fun getDetails(noOrder: String): List<JualOrderDetailEntity> = dao.selectDetails(noOrder)

    /** Nama user aktif sebagai pilihan salesman. */
    fun getSalesmanList(): List<String> =
        DatabaseHelper.database.userDao().getActiveUsers().map { it.userName?.takeIf { n -> n.isNotBlank() } ?: it.userId }

    /**
     * syncStatus is forced to 0 whatever the caller passed, so an edited order never keeps an
     * earlier sync status.
     */
    fun save(head: JualOrderHeadEntity, items: List<JualOrderDetailEntity>) = dao.simpan(head.copy(syncStatus = 0), items)

    /** Batalkan (hapus lunak) SO. */
    fun delete(head: JualOrderHeadEntity) = dao.softDelete(head.noOrder, System.currentTimeMillis())

    /** Tandai SO terkirim dengan faktur [noTrx]; false bila SO tidak ada atau sudah begitu. */
    fun markDelivered(noOrder: String, noTrx: String, tglKirim: String?): Boolean =
        dao.updateStatus(noOrder, "TERKIRIM", noTrx, tglKirim, System.currentTimeMillis())

    /** Kembalikan SO ke OPEN tanpa faktur; false bila SO tidak ada atau sudah OPEN. */
    fun markOpen(noOrder: String): Boolean = dao.updateStatus(noOrder, "OPEN", null, null, System.currentTimeMillis())

    /**
     * SO dalam rentang tanggal (inklusif) yang cocok dengan [searchQuery], terbaru dulu. [status]
     * null = semua status; [onlyOpen] = hanya OPEN yang belum difakturkan.
     */
    fun getFiltered(searchQuery: String, tanggalFrom: String, tanggalTo: String, status: String?, onlyOpen: Boolean): List<JualOrderHeadEntity> {
        // rentangHari turns the two inclusive day bounds into the values that selectFiltered
        // compares against.
        val (dari, sampai) = rentangHari(tanggalFrom, tanggalTo)
        return dao.selectFiltered(searchQuery, dari, sampai, status, onlyOpen)
    }

    /** Kirim SO dan detail yang belum terkirim ke server sesi. */
    suspend fun uploadUnsynced() {
        // Heads are sent before details. Each call suspends until it returns, so the detail upload
        // starts only after the head upload has finished.
        SinkronData.kirim("JualOrderHead")
        SinkronData.kirim("JualOrderDetail")
    }
}
