package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton

// ══════════════════════ CART SHEET CONTENT ════════════════════════════════
// Order header with a button that opens the history sheet, followed by the cart panel.
@Composable
private fun ColumnScope.HistorySheetContent(
    cartPanel: @Composable () -> Unit,
    scope: CoroutineScope,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    showHistorySheet: MutableState<Boolean>,
    historyPeriod: MutableState<String>,
    historyDari: MutableState<String>,
    historySampai: MutableState<String>,
    historySearchQuery: MutableState<String>,
    historyItems: MutableState<List<HistoryInvoice>>,
    snackbarHostState: SnackbarHostState
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            // Counts every item in the current table's cart, including ones already sent to the
            // kitchen.
            Text(
                "Pesanan (${currentCart(cartPerMeja, currentMejaId).size})",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // Shows the sheet, then loads history using the current period, date range and search
            // values.
            CustomIconButton(
                icon = Icons.AutoMirrored.Filled.List,
                onClick = {
                    showHistorySheet.value = true
                    loadHistory(
                        scope,
                        historyPeriod,
                        historyDari,
                        historySampai,
                        historySearchQuery,
                        historyItems,
                        snackbarHostState
                    )
                },
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                contentDescription = "History",
                size = 32.dp,
                padding = 4.dp
            )
        }
        cartPanel()
    }
}

// ══════════════════════ ORDER + PAYMENT HANDLER ════════════════════════════
private fun orderAndOpenPayment(
    sudahOrder: Boolean,
    scope: CoroutineScope,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    selectedMeja: MutableState<MejaEntity?>,
    tipeOrder: MutableState<String>,
    namaPelayan: MutableState<String>,
    restoCartDao: RestoCartDao,
    snackbarHostState: SnackbarHostState,
    showPaymentDialog: MutableState<Boolean>
) {
    // When sudahOrder is true, printing and marking are skipped and only the payment dialog opens.
    if (!sudahOrder) {
        // Only items whose sentToKitchen is not 1 go to the printer, so lines already sent are not
        // printed again.
        val cart = currentCart(cartPerMeja, currentMejaId).filter { it.sentToKitchen != 1 }
        // With no unsent items there is no print, no marking and no snackbar.
        if (cart.isNotEmpty()) {
            // May be null, in which case namaMeja is passed as null.
            val meja = selectedMeja.value
            printKitchenOrder(
                cart = cart,
                namaMeja = meja?.nomor,
                tipeOrder = tipeOrder.value,
                namaPelayan = namaPelayan.value
            )
            // Runs only after printKitchenOrder and only when something was printed.
            markAllOrdered(cartPerMeja, currentMejaId, scope, restoCartDao)
            // showSnackbar suspends, so it is launched in scope instead of running inline in this
            // non-suspend function.
            scope.launch {
                snackbarHostState.showSnackbar(
                    "✅ Order dikirim ke dapur!",
                    withDismissAction = true
                )
            }
        }
    }
    // Reached on every path, so the payment dialog opens even when nothing was sent to the kitchen
    // or the cart is empty.
    showPaymentDialog.value = true
}
