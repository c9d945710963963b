/*
 * Runs push-then-pull synchronization of the store's tables against the active server, both on a
 * 30-second loop and on demand. Every run goes through sinkron, which holds a mutex, so periodic,
 * immediate and forced runs never overlap. State flows publish whether a run is active, the
 * progress per table, the last result for notifications and the report of forced runs. Tables are
 * split into a transaction group and a master group, so each forced action can target one group
 * and one direction.
 */
package snr.keikopos.services

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.shared.repository.SyncProgress

/** Hasil sinkron terakhir untuk notifikasi; tiap sinkron objek baru (bukan data class), jadi hasil yang sama tetap terkabar lagi. */
class SyncResult(val success: Boolean, val message: String)

/** Laporan sinkron paksa: [errors] = (tabel, baris belum terkirim, pesan) per tabel yang gagal. */
data class ForceSyncReport(
    val action: String,
    val success: Boolean,
    val message: String,
    val errors: List<Triple<String, Int, String>> = emptyList(),
)

/**
 * Sinkron latar belakang dengan server mode sesi lewat [SinkronData]: kirim perubahan lokal lalu
 * tarik perubahan server, berkala setiap [JEDA_MS] dan saat diminta. Satu sinkron berjalan pada
 * satu waktu.
 */
object BackgroundSyncManager {
    private const val JEDA_MS = 30_000L
    /**
     * SupervisorJob keeps one failed launch from cancelling the periodic loop or other runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val kunci = Mutex()
    private var berkala: Job? = null

    private val sedang = MutableStateFlow(false)
    private val hasil = MutableStateFlow<SyncResult?>(null)
    private val progres = MutableStateFlow(SyncProgress())
    private val laporan = MutableStateFlow<ForceSyncReport?>(null)

    val lastSyncResult: StateFlow<SyncResult?> get() = hasil
    val syncProgress: StateFlow<SyncProgress> get() = progres
    val forceSyncReport: StateFlow<ForceSyncReport?> get() = laporan
    val syncService: BackgroundSyncManager get() = this
    fun isSyncing(): StateFlow<Boolean> = sedang

    /** Tabel transaksi; tabel lain dianggap data master. */
    private val TRANSAKSI = setOf(
        "Stock", "BatchStock", "LabelQueue", "BeliHead", "BeliDetail", "ReturBeliHead", "ReturBeliDetail",
        "TransferStockHead", "TransferStockDetail", "PecahStockHead", "PecahStockDetail", "StockOpname", "StockUsage", "UangMukaSupplier", "TempTransaksi", "BilyetGiro", "JualHead", "JualDetail",
        "JualOrderHead", "JualOrderDetail", "JualVoid", "ReturJualHead", "ReturJualDetail", "RestoCart",
        "Reservasi", "OrderRestoran", "OrderItemNote", "JurnalHead", "JurnalDetail", "ServiceTicket", "TicketItem", "Resep", "ResepItem",
        "DashboardSummary", "ProductionOrder", "ProductionMaterialUse", "ProductionOverheadCost",
        "ProductionPayment", "ProductionResult", "ProductionReturn",
    )
    /**
     * Both getters rebuild their list from semuaTabel on each access and keep its entity order.
     */
    private val transaksi get() = BarisSinkron.semuaTabel.filter { it in TRANSAKSI }
    private val master get() = BarisSinkron.semuaTabel.filter { it !in TRANSAKSI }

    /** Mulai sinkron berkala (sekali saja walau dipanggil berulang). */
    @Synchronized
    fun start() {
        // Guards against starting a second loop; @Synchronized makes the check and the assignment
        // atomic across threads.
        if (berkala?.isActive == true) return
        berkala = scope.launch {
            while (isActive) {
                // The loop waits first, so the first periodic run comes 30 seconds after start.
                delay(JEDA_MS)
                // Any exception during this check counts as no server, and failures of the run
                // itself are swallowed, so the loop keeps going.
                val adaServer = runCatching { SinkronData.serverAktif() != null && DatabaseHelper.database.path.isNotBlank() }
                if (adaServer.getOrDefault(false)) runCatching { sinkron("Sinkron berkala", BarisSinkron.semuaTabel) }
            }
        }
    }

    fun triggerImmediateSync() {
        scope.launch { triggerImmediateSyncAndWait() }
    }

    suspend fun triggerImmediateSyncAndWait() {
        sinkron("Sinkron", BarisSinkron.semuaTabel)
    }

    /** Dipanggil sesudah data master berubah: sinkron penuh di latar. */
    fun triggerMasterSync() = triggerImmediateSync()

    fun forcePushTransactions() = paksa { sinkron("Upload Transaksi", transaksi, tarik = false) }
    fun forcePullTransactions() = paksa { sinkron("Download Transaksi", transaksi) }
    fun forcePushMasterData() = paksa { sinkron("Upload Master Data", master, tarik = false) }
    /**
     * Pulls with ulang set, so every server row is fetched and overwrites the local version
     * whatever its _waktu.
     */
    fun forcePullAllMasterData() = paksa { sinkron("Download Master Data", master, kirim = false, ulang = true) }

    /** Kirim ulang semua faktur jual dan nota beli; server melewati yang sudah ia punya. */
    fun forceResendMissingTransactions() = paksa {
        sinkron("Kirim Ulang Transaksi", listOf("JualHead", "JualDetail", "BeliHead", "BeliDetail"), tarik = false, ulang = true)
    }

    private fun paksa(blok: suspend () -> ForceSyncReport) {
        // The report is written only after the run finishes, so observers see one value per forced
        // action.
        scope.launch { laporan.value = blok() }
    }

    /**
     * Kirim (bila [kirim]) lalu tarik (bila [tarik]) setiap tabel di [tabel]. [ulang]: kirim semua
     * baris / tarik semua baris dan timpa versi lokal, tanpa melihat jejak sinkron.
     */
    private suspend fun sinkron(
        aksi: String, tabel: List<String>, kirim: Boolean = true, tarik: Boolean = true, ulang: Boolean = false,
    ): ForceSyncReport = kunci.withLock {
        val l = try {
            val server = SinkronData.serverAktif()
                ?: return@withLock ForceSyncReport(aksi, true, "Tidak ada server untuk disinkron: data hanya di perangkat ini").also(::catat)
            DatabaseHelper.database // melempar bila database toko belum dibuka
            // Refreshes the server's database identity before any table is sent or pulled.
            SinkronData.ambilIdServer(server, segarkan = true)
            // Set only after the checks above pass, so a run that fails early never shows as
            // syncing.
            sedang.value = true
            jalankan(aksi, tabel, kirim, tarik, ulang)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so stopping the scope is not reported as a failed sync.
            throw e
        } catch (e: Exception) {
            ForceSyncReport(aksi, false, "$aksi gagal: ${e.message ?: e::class.simpleName}")
        } finally {
            sedang.value = false
            // Always reset, even on failure, so the UI never keeps a stale table name.
            progres.value = SyncProgress()
        }
        // Every run that reaches here, forced or not, updates lastSyncResult through catat.
        l.also(::catat)
    }

    private suspend fun jalankan(aksi: String, tabel: List<String>, kirim: Boolean, tarik: Boolean, ulang: Boolean): ForceSyncReport {
        val galat = ArrayList<Triple<String, Int, String>>()
        var terkirim = 0
        var diterima = 0
        tabel.forEachIndexed { i, t ->
            progres.value = SyncProgress(t, i, tabel.size)
            try {
                if (kirim) terkirim += SinkronData.kirimDari(t, semua = ulang)
                if (tarik) diterima += SinkronData.tarikDari(t, paksa = ulang)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failing table is recorded with its count of unsent rows, and the loop moves on
                // to the next table.
                galat += Triple(t, SinkronData.jumlahBelumTerkirim(t), e.message ?: e::class.simpleName.orEmpty())
            }
        }
        val ringkas = "$terkirim baris terkirim, $diterima baris diterima"
        // Example: three tables with the second one failing give success false and a message with
        // 1 tabel gagal plus the sent and received totals.
        return if (galat.isEmpty()) ForceSyncReport(aksi, true, "$aksi selesai: $ringkas")
        else ForceSyncReport(aksi, false, "$aksi: ${galat.size} tabel gagal ($ringkas)", galat)
    }

    private fun catat(l: ForceSyncReport) {
        hasil.value = SyncResult(l.success, l.message)
    }
}
