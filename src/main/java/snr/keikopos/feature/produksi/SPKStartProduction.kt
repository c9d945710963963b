/*
 * Starts the order held in startItem. It is saved as IN_PROGRESS with today's date, then the
 * dialog is closed and the list is reloaded, all before any journal work. Journal posting is
 * launched in the given scope while a success snackbar shows. Journal errors stay inside
 * postStartJournal, while errors from saving or reloading, or a null startItem, show a Danger
 * snackbar.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.util.DateTimeUtils

suspend fun startProduction(sessionManager: SessionManager,
    spkRepo: ProductionOrderRepository, loadData: suspend () -> Unit, snackbarHostState: androidx.compose.material3.SnackbarHostState, labels: ProductionLabels, scope: kotlinx.coroutines.CoroutineScope, startItem: MutableState<ProductionOrderEntity?>, showStartDialog: MutableState<Boolean>,
    toastLevel: MutableState<snr.keikopos.global.ToastLevel>) {try {
    // startItem must be non-null, or the !! throws into the catch below; only the first ten
    // characters of the current date-time string are stored as tanggal.
    val saved = startItem.value!!.copy(status = "IN_PROGRESS", tanggal = DateTimeUtils.getCurrentDateTimeString().take(10))
    val savedKodeProduk = saved.kodeProduk
    // The order's own lokasi wins, and the session location is the fallback.
    val savedLokasi = saved.lokasi ?: sessionManager.getLokasi()
    val savedQty = saved.qtyRencana

    // ── Instant UI: simpan status IN_PROGRESS tanpa tunggu jurnal ──
    val savedNoSpk = saved.noSpk
    spkRepo.save(saved)
    showStartDialog.value = false
    startItem.value = null
    loadData()

    // ── Background: jurnal postingan ──
    // Launched before the snackbar, because showSnackbar suspends until the message is dismissed.
    scope.launch {
        postStartJournal(saved, savedLokasi, savedNoSpk, sessionManager)
    }
    toastLevel.value = snr.keikopos.global.ToastLevel.Success
    snackbarHostState.showSnackbar("${labels.menuProduksi} dimulai")
} catch (e: Exception) {
    toastLevel.value = snr.keikopos.global.ToastLevel.Danger
    snackbarHostState.showSnackbar("Error: ${e.message}")
}}
