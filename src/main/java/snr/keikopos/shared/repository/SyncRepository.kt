/*
 * Exposes the queue of unsent transactions, read from header syncStatus through jualDao. Every
 * read first runs selaraskan, which marks a type's rows as sent when SinkronData reports its
 * tables fully sent. syncTransactions pushes the tables of each affected type and marks the batch
 * failed on error. On success it marks nothing, so callers must follow it with
 * clearSyncedTransactions.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.STAND_ALONETransaction
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.services.SinkronData

/**
 * Antrean transaksi yang belum sampai ke server (mode LOCAL_LAN dan CLOUD_VPS). Status kirim ada
 * di kolom syncStatus header transaksi: 0 = belum dikirim, 1 = terkirim, 2 = gagal dikirim.
 * Sinkron latar belakang juga mengirim tabel-tabel ini; karena itu tabel yang menurut
 * [SinkronData.jumlahBelumTerkirim] sudah habis terkirim ditandai terkirim seluruhnya.
 */
class SyncRepository {
    private val dao get() = DatabaseHelper.database.jualDao()

    fun getAllUnsyncedTransactions(): List<STAND_ALONETransaction> {
        // Reconciles first, so types whose tables background sync has already sent drop out of the
        // result.
        selaraskan()
        return dao.selectTransaksiBerstatus(BELUM)
    }

    fun getAllFailedTransactions(): List<STAND_ALONETransaction> {
        selaraskan()
        return dao.selectTransaksiBerstatus(GAGAL)
    }

    /** Transaksi belum terkirim; dikirim ulang tiap kali database berubah atau sinkron mulai/selesai. */
    val allUnsyncedTransactionsFlow: Flow<List<STAND_ALONETransaction>>
        get() = combine(DatabaseHelper.database.perubahan, BackgroundSyncManager.isSyncing()) { _, _ -> getAllUnsyncedTransactions() }
            .flowOn(Dispatchers.IO)

    /**
     * Each emission recomputes the full list and then counts it.
     */
    val unsyncedCountFlow: Flow<Int> get() = allUnsyncedTransactionsFlow.map { it.size }

    /** Kirim tabel-tabel milik [transactions] ke server sesi; bila gagal transaksinya ditandai gagal. */
    suspend fun syncTransactions(transactions: List<STAND_ALONETransaction>): Result<Unit> = runCatching {
        // Unknown types are dropped, and distinct sends each type's tables once, header before
        // detail, however many transactions share that type. kirim sends a whole table, not single
        // rows. Any exception marks every given transaction as failed.
        transactions.mapNotNull { JENIS[it.type] }.distinct().forEach { j -> j.tabel.forEach { SinkronData.kirim(it) } }
    }.onFailure { tandai(transactions, GAGAL) }

    /** Tandai [transactions] terkirim sehingga keluar dari antrean. */
    fun clearSyncedTransactions(transactions: List<STAND_ALONETransaction>) = tandai(transactions, TERKIRIM)

    private fun tandai(transactions: List<STAND_ALONETransaction>, status: Int) = DatabaseHelper.database.transaksi {
        // The status is written on the header table only, keyed by the type's number column.
        transactions.forEach { t -> JENIS[t.type]?.let { dao.setSyncStatus(it.tabel.first(), it.kunci, t.noTrx, status) } }
    }

    /**
     * Jenis transaksi yang masih punya baris belum/gagal terkirim padahal tabelnya sudah habis
     * terkirim: semua barisnya ditandai terkirim. Tidak menulis apa pun bila tak ada yang berubah.
     */
    private fun selaraskan() {
        // This set holds only the types that have pending or failed rows. Other types are never
        // checked against SinkronData.
        val ada = (dao.selectTransaksiBerstatus(BELUM) + dao.selectTransaksiBerstatus(GAGAL)).map { it.type }.toSet()
        JENIS.filterKeys { it in ada }.values.forEach { j ->
            if (j.tabel.all { SinkronData.jumlahBelumTerkirim(it) == 0 }) dao.setSemuaTerkirim(j.tabel.first())
        }
    }

    /**
     * tabel is a vararg with the header table first, and tandai and selaraskan both depend on that
     * order.
     */
    private class Jenis(val kunci: String, vararg val tabel: String)

    private companion object {
        const val BELUM = 0
        const val TERKIRIM = 1
        const val GAGAL = 2

        /** Jenis transaksi -> kolom nomor dan tabel yang dikirim (header dulu). */
        val JENIS = mapOf(
            "PENJUALAN" to Jenis("noTrx", "JualHead", "JualDetail"),
            "PEMBELIAN" to Jenis("noTrx", "BeliHead", "BeliDetail"),
            "RETUR_BELI" to Jenis("idRetur", "ReturBeliHead", "ReturBeliDetail"),
            "SALES_ORDER" to Jenis("noOrder", "JualOrderHead", "JualOrderDetail"),
        )
    }
}
