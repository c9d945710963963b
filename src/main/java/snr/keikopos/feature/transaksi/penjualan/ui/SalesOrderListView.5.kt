package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.shared.repository.JualOrderRepository

private fun orderKey(entity: JualOrderHeadEntity): String = entity.noOrder

private fun LazyListScope.orderItems(
    listTampil: List<JualOrderHeadEntity>,
    currentOrderNo: String,
    pickOnly: Boolean,
    onPickOrder: (JualOrderHeadEntity) -> Unit,
    onFakturOrder: (JualOrderHeadEntity) -> Unit,
    scope: CoroutineScope,
    repository: JualOrderRepository,
    sessionManager: SessionManager,
    snackbarHostState: SnackbarHostState,
    deleteTargetState: MutableState<JualOrderHeadEntity?>,
) {
    // The list is bound once so the count and the key and item lambdas all index the same list.
    val items = listTampil
    items(
        count = items.size,
        key = { index -> orderKey(items[index]) },
    ) { index ->
        OrderItem(
            entity = items[index],
            currentOrderNo = currentOrderNo,
            pickOnly = pickOnly,
            onPickOrder = onPickOrder,
            onFakturOrder = onFakturOrder,
            scope = scope,
            repository = repository,
            sessionManager = sessionManager,
            snackbarHostState = snackbarHostState,
            deleteTargetState = deleteTargetState,
        )
    }
}

// Closes the delete confirmation, then deletes the order in the background.
private fun confirmDelete(
    scope: CoroutineScope,
    deleteTargetState: MutableState<JualOrderHeadEntity?>,
    repository: JualOrderRepository,
    target: JualOrderHeadEntity,
    snackbarHostState: SnackbarHostState,
    reloadKeyState: MutableState<Int>,
) {
    // The dialog target is cleared before the delete starts, so the confirmation closes at once
    // and cannot be confirmed twice while the deletion is still running.
    setDeleteTarget(deleteTargetState, null)
    scope.launch {
        deleteOrderAndReload(repository, target, snackbarHostState, reloadKeyState)
    }
}
