/*
 * A click handler that starts runAddOverhead in a coroutine on the given scope. It passes along
 * the DAO, the repository, the loadData callback, the snackbar host, the overhead rows, the order
 * being edited, the dialog flag and the toast level. The handler itself holds no state beyond
 * these references.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

internal class AddOverheadAction(
    private val scope: CoroutineScope,
    private val overheadDao: ProductionOverheadCostDao,
    private val spkRepo: ProductionOrderRepository,
    private val loadData: suspend () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val overheadItems: MutableState<List<OverheadItem>>,
    private val editOverheadItem: MutableState<ProductionOrderEntity?>,
    private val showAddOverhead: MutableState<Boolean>,
    private val toastLevel: MutableState<ToastLevel>
) : () -> Unit {
    override fun invoke() {
        // Because launch returns at once, invoke does not wait for the work to finish. If the
        // scope is cancelled, runAddOverhead stops at its next suspension point, and any state it
        // had not yet written stays as it was.
        scope.launch {
            runAddOverhead(overheadDao, spkRepo, loadData, snackbarHostState, overheadItems, editOverheadItem, showAddOverhead, toastLevel)
        }
    }
}
