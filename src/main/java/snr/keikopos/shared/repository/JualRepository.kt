package snr.keikopos.shared.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.TempTransaksiDao
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.TempTransaksiEntity
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.STAND_ALONETransaction

/**
 * Nota penjualan di database lokal. Menyimpan nota = header + detail + gerak stok (qty detail
 * per satuan dasar, keluar dari lokasi detail) + point dan piutang pelanggan, dalam satu
 * transaksi database. Menyimpan ulang nota yang sama (edit) membatalkan dulu efek versi lamanya.
 */
class JualRepository {
    private val db get() = DatabaseHelper.database

    fun saveTransaction(head: JualHeadModel, details: List<JualDetailModel>) {
        val now = System.currentTimeMillis()
        val dao = db.jualDao()
        db.transaksi {
            dao.selectHeadByNoTrx(head.noTrx)?.takeIf { it.isDeleted == 0 }?.let { batalkanEfek(it, dao.selectDetailsByNoTrx(it.noTrx), now) }
            dao.deleteDetails(head.noTrx)
            val baru = head.toEntity(now).copy(isDeleted = 0)
            dao.upsertHead(baru)
            val rows = details.mapIndexed { i, d -> d.toEntity(head.noTrx, d.urutan.takeIf { it > 0 } ?: (i + 1), now) }
            rows.forEach { dao.insertDetail(it) }
            terapkanEfek(baru, rows, 1.0, now)
        }
    }

    /** Hapus lunak nota [noTrx]: stok, point dan piutangnya dikembalikan. False bila nota tidak ada/sudah terhapus. */
    fun deleteTransaction(noTrx: String): Boolean {
        val now = System.currentTimeMillis()
        val dao = db.jualDao()
        return db.transaksi {
            val head = dao.selectHeadByNoTrx(noTrx)?.takeIf { it.isDeleted == 0 } ?: return@transaksi false
            batalkanEfek(head, dao.selectDetailsByNoTrx(noTrx), now)
            dao.setDeleted(noTrx, 1, now)
            true
        }
    }

    private fun batalkanEfek(head: JualHeadEntity, details: List<JualDetailEntity>, now: Long) =
        terapkanEfek(head, details.filter { it.isDeleted == 0 }, -1.0, now)

    /** [arah] 1 = nota berlaku (stok keluar), -1 = nota dibatalkan (stok kembali). */
    private fun terapkanEfek(head: JualHeadEntity, details: List<JualDetailEntity>, arah: Double, now: Long) {
        val stok = db.stockDao()
        details.forEach { d ->
            val kode = d.kodeBarang ?: return@forEach
            stok.gerakStok(kode, d.lokasi ?: head.lokasi ?: "TK", -arah * d.qty)
        }
        val cust = head.customer?.takeIf { it.isNotBlank() && it != "000" } ?: return
        val point = (head.pointGet ?: 0.0) - (head.pointPay ?: 0.0)
        val piutang = if (head.lunas == 0) head.sisa ?: 0.0 else 0.0
        if (point != 0.0 || piutang != 0.0) db.customerDao().tambahPointSaldo(cust, arah * point, arah * piutang, now)
    }

    /** Nota aktif dalam rentang tanggal yang memuat [cari] di no. faktur/pelanggan, terbaru dulu; [page] mulai 1. */
    fun getRecentSales(page: Int, pageSize: Int, dari: String, sampai: String, cari: String = ""): PagedResultModel<JualHeadModel>? {
        val dao = db.jualDao()
        val rows = dao.selectHeadsTerbaru(dari, sampai, pageSize, (page - 1).coerceAtLeast(0) * pageSize, cari)
        return PagedResultModel(rows.map { it.toModel() }, dao.countHeads(dari, sampai, cari))
    }

    /** Simpan nota tertunda (belum bayar, tanpa gerak stok) untuk dilanjutkan nanti. */
    fun savePendingTransaction(head: JualHeadModel, details: List<JualDetailModel>) {
        TempTransaksiDao(db).upsert(
            TempTransaksiEntity(
                id = "$MODUL_TUNDA|${head.noTrx}", modul = MODUL_TUNDA, userId = head.userId.orEmpty(), noTrx = head.noTrx,
                headJson = json.encodeToString(JualHeadModel.serializer(), head),
                detailsJson = json.encodeToString(ListSerializer(JualDetailModel.serializer()), details),
                updatedAt = System.currentTimeMillis(),
            )
        )
    }

    /** Header nota tertunda, terbaru dulu. */
    fun getPendingSales(): List<JualHeadModel> = TempTransaksiDao(db).selectByModul(MODUL_TUNDA)
        .mapNotNull { runCatching { json.decodeFromString(JualHeadModel.serializer(), it.headJson) }.getOrNull() }

    /** Detail nota tertunda [noTrx]; kosong bila tidak ada. */
    fun getPendingDetails(noTrx: String): List<JualDetailModel> = TempTransaksiDao(db).selectByModul(MODUL_TUNDA)
        .firstOrNull { it.noTrx == noTrx }
        ?.let { json.decodeFromString(ListSerializer(JualDetailModel.serializer()), it.detailsJson) }.orEmpty()

    /** Buang nota tertunda [noTrx] dari daftar (dilanjutkan atau dibatalkan). */
    fun deletePending(noTrx: String) = TempTransaksiDao(db).deleteById("$MODUL_TUNDA|$noTrx")

    /**
     * Antrean transaksi yang belum terkirim ke server (yang gagal berstatus "Failed"), diperbarui
     * tiap database berubah; selalu kosong pada mode STAND_ALONE.
     */
    fun getOfflineTransactions(sessionManager: SessionManager): StateFlow<List<STAND_ALONETransaction>> {
        if (sessionManager.operationMode == OperationMode.STAND_ALONE.name) return MutableStateFlow(emptyList())
        val sync = SyncRepository()
        return db.perubahan.map { sync.getAllUnsyncedTransactions() + sync.getAllFailedTransactions().map { it.copy(status = "Failed") } }
            .flowOn(Dispatchers.IO)
            .stateIn(CoroutineScope(Dispatchers.IO), SharingStarted.WhileSubscribed(), emptyList())
    }

    /** Jumlah nota kredit (kasbon) yang belum lunas, dihitung ulang tiap database berubah. */
    fun getKasbonBelumLunasCount(): Flow<Int> = db.let { d ->
        d.perubahan.map { d.angka("SELECT COUNT(*) FROM JualHead WHERE lunas = 0 AND isDeleted = 0").toInt() }.flowOn(Dispatchers.IO)
    }

    /** Jumlah barang yang stoknya menipis ([DashboardRepository.getStockAlert]), dihitung ulang tiap database berubah. */
    fun getLowStockItemsCount(): Flow<Int> =
        db.perubahan.map { DashboardRepository().getStockAlert().totalCount }.flowOn(Dispatchers.IO)

    private companion object {
        const val MODUL_TUNDA = "PENJUALAN_PENDING"
        val json = Json { ignoreUnknownKeys = true }
    }
}
