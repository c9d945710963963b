package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

/** Muat akun dan simpan daftar biaya overhead SPK ([OverheadCostContent]). */
internal object OverheadCostUseCase {
    /** Semua akun CoA aktif, untuk pilihan akun bayar overhead. */
    fun loadAllAccountsUseCase(): List<AkunEntity> = DatabaseHelper.database.akunDao().selectAllList()

    /** Biaya tertulis di isian overhead ("1.500.000" atau "1500000") jadi angka. */
    fun biaya(teks: String): Double = teks.replace(".", "").replace(",", ".").toDoubleOrNull() ?: 0.0

    /**
     * Simpan [overheadItems] sebagai overhead SPK [editOverheadItem] (baris yang dihapus ikut
     * terhapus). SPK sendiri yang sedang berjalan memposting ulang jurnal overheadnya.
     */
    suspend fun saveOverheads(
        editOverheadItem: MutableState<ProductionOrderEntity?>,
        overheadItems: MutableState<List<OverheadItem>>,
        scope: CoroutineScope,
        overheadDao: ProductionOverheadCostDao,
        spkRepo: ProductionOrderRepository,
        toastLevel: MutableState<ToastLevel>,
        snackbarHostState: SnackbarHostState,
        loadData: suspend () -> Unit,
        showAddOverhead: MutableState<Boolean>,
    ) {
        try {
            val spk = editOverheadItem.value ?: return
            val now = System.currentTimeMillis()
            val rows = overheadItems.value.filter { it.nama.isNotBlank() || biaya(it.biaya) > 0 }.map {
                ProductionOverheadCostEntity(id = it.id, noSpk = spk.noSpk, nama = it.nama.trim(), biaya = biaya(it.biaya),
                    kodeAkunBayar = it.kodeAkunBayar, createdAt = now)
            }
            overheadDao.gantiUntukSpk(spk.noSpk, rows)
            if (spk.status == "IN_PROGRESS" && spk.tipeProduksi != "TITIP") {
                val db = DatabaseHelper.database
                ProductionJournalHelper.seedAccounts(db.connectedAccountDao())
                ProductionJournalHelper.createOverheadJournal(db.jurnalHeadDao(), db.jurnalDetailDao(), db.connectedAccountDao(),
                    spk.noSpk, now, rows, SessionManager.getInstance().getUserId().orEmpty())
            }
            showAddOverhead.value = false
            editOverheadItem.value = null
            loadData()
            toastLevel.value = ToastLevel.Success
            snackbarHostState.showSnackbar("Biaya overhead ${spk.noSpk} disimpan (${rows.size} baris)")
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error: ${e.message}")
        }
    }
}
