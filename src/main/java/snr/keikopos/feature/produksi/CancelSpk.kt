/*
 * Cancels the order in cancelItem by saving a copy with status CANCELLED and releasing its
 * materials. It then closes the dialog, reloads data and sets toastLevel before showing a snackbar
 * with the result.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

/** Batalkan SPK (soft: status → CANCELLED). */
internal suspend fun cancelSpk(
    spkRepo: ProductionOrderRepository,
    loadData: suspend () -> Unit,
    snackbarHostState: SnackbarHostState,
    labels: ProductionLabels,
    cancelItem: MutableState<ProductionOrderEntity?>,
    showCancelDialog: MutableState<Boolean>,
    toastLevel: MutableState<ToastLevel?>,
) {
    try {
        // The !! throws when cancelItem is null, and the catch below reports that as an error
        // snackbar.
        val entity = cancelItem.value!!
        val noSpkBatal = entity.noSpk
        spkRepo.save(entity.copy(status = "CANCELLED"))
        // Lepaskan bahan milik SPK yang dibatalkan.
        ProductionUnitSync.releaseMaterialsOfSpk(noSpkBatal)
        // Dialog state is cleared only after save and release succeed, so a failure leaves the
        // dialog open.
        showCancelDialog.value = false
        cancelItem.value = null
        loadData()
        toastLevel.value = ToastLevel.Success
        snackbarHostState.showSnackbar("${labels.spk} dibatalkan")
    } catch (e: Exception) {
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error: ${e.message}")
    }
}
