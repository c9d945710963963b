/*
 * Renders one row of a lazy list of sales orders as a SalesOrderCard and decides which actions
 * that card offers. invoke reads the order at the given index and derives two flags: whether the
 * order counts as delivered, and whether it is the document currently open. It then builds either
 * a pick-only card or a full card whose available actions depend on those flags.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.shared.repository.JualOrderRepository

internal class SalesOrderItemLambda(
    private val items: List<JualOrderHeadEntity>,
    private val currentOrderNo: String,
    private val pickOnly: Boolean,
    private val onPickOrder: (JualOrderHeadEntity) -> Unit,
    private val onFakturOrder: ((JualOrderHeadEntity) -> Unit)?,
    private val scope: CoroutineScope,
    private val repository: JualOrderRepository,
    private val sessionManager: SessionManager,
    private val snackbarHostState: SnackbarHostState,
    private val deleteTarget: MutableState<JualOrderHeadEntity?>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val order = items[index]
        // An order is treated as delivered once it leaves OPEN status or is linked to a transaction.
        val delivered = order.status != "OPEN" || order.noTrx != null
        // A blank currentOrderNo matches no order, so for example "" never marks a row as current.
        val isCurrentDocument = currentOrderNo.isNotBlank() && order.noOrder == currentOrderNo
        if (pickOnly) {
            SalesOrderCard(
                order = order,
                pickOnly = true,
                onClick = PickOrderAction(onPickOrder, order)
            )
        } else {
            // Faktur is withheld when delivered or no callback exists; delete is withheld when
            // delivered or current; posting is always built but receives delivered.
            SalesOrderCard(
                order = order,
                onPick = PickOrderConfirmAction(onPickOrder, order),
                onFaktur = if (delivered || onFakturOrder == null) null else FakturOrderAction(onFakturOrder, order),
                onPost = PostOrderAction(scope, repository, order, sessionManager, delivered, snackbarHostState),
                onDelete = if (delivered || isCurrentDocument) null else DeleteOrderAction(order, deleteTarget)
            )
        }
    }
}
