/*
 * Backs the sales-order parts of the cashier screen: the list rows, deletion and the right-hand
 * edit panel. salesOrderListItems emits one keyed row per order, and each row goes through
 * OrderItem, which wraps the entity in a one-element list and invokes SalesOrderItemLambda at
 * index 0 in the current item scope. All rows share one deleteTarget state that holds the order
 * waiting to be deleted. deleteOrderAndReload removes that order, reports the result and bumps a
 * reload counter that callers watch. SalesOrderPanel only reads PenjualanState, sends every edit
 * and button press to PenjualanViewModel, and locks them when soReadOnly is set.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.cancelSalesOrder
import snr.keikopos.feature.transaksi.penjualan.onSoCatatanChange
import snr.keikopos.feature.transaksi.penjualan.onSoSalesmanChange
import snr.keikopos.feature.transaksi.penjualan.onSoTglKirimChange
import snr.keikopos.feature.transaksi.penjualan.saveSalesOrder
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.repository.JualOrderRepository

/** Daftar SO: [PICK_OPEN] = memilih SO OPEN untuk difakturkan, [LIST] = daftar kelola semua SO. */
enum class SalesOrderListMode { PICK_OPEN, LIST }

// Aksi kartu SO; kelas yang sama di bawah nama yang dipakai daftar SO.
internal typealias PickOrderConfirmAction = PickOrderSecondAction
internal typealias FakturOrderAction = PrintFakturAction
internal typealias PostOrderAction = PrintSuratPesananAction
internal typealias DeleteOrderAction = DeleteTargetAction

/** Kartu SO dengan nama aksi daftar: pilih, fakturkan, cetak (post) dan hapus. */
@Composable
fun SalesOrderCard(
    order: JualOrderHeadEntity,
    pickOnly: Boolean = false,
    onClick: (() -> Unit)? = null,
    onPick: (() -> Unit)? = null,
    onFaktur: (() -> Unit)? = null,
    onPost: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) = SalesOrderCard(order, compact = pickOnly, onSelect = onClick ?: onPick, onOpen = onPick, onFaktur = onFaktur, onPrint = onPost, onDelete = onDelete)

/** Satu baris daftar SO. */
@Composable
internal fun LazyItemScope.OrderItem(
    entity: JualOrderHeadEntity,
    currentOrderNo: String,
    pickOnly: Boolean,
    onPickOrder: (JualOrderHeadEntity) -> Unit,
    onFakturOrder: ((JualOrderHeadEntity) -> Unit)?,
    scope: CoroutineScope,
    repository: JualOrderRepository,
    sessionManager: SessionManager,
    snackbarHostState: SnackbarHostState,
    deleteTargetState: MutableState<JualOrderHeadEntity?>,
) = SalesOrderItemLambda(
    listOf(entity), currentOrderNo, pickOnly, onPickOrder, onFakturOrder, scope, repository, sessionManager,
    snackbarHostState, deleteTargetState,
).invoke(this, 0)

/**
 * Adds one lazy item per order in listTampil, in list order; all rows share the same callbacks,
 * scope and delete-target state.
 */
internal fun LazyListScope.salesOrderListItems(
    listTampil: List<JualOrderHeadEntity>,
    currentOrderNo: String,
    pickOnly: Boolean,
    onPickOrder: (JualOrderHeadEntity) -> Unit,
    onFakturOrder: ((JualOrderHeadEntity) -> Unit)?,
    scope: CoroutineScope,
    repository: JualOrderRepository,
    sessionManager: SessionManager,
    snackbarHostState: SnackbarHostState,
    deleteTarget: MutableState<JualOrderHeadEntity?>,
) {
    // Keys are order numbers, so each noOrder must be unique within listTampil, because a lazy
    // list rejects duplicate keys. A stable key also keeps a row's remembered state with its order
    // when the list is reordered or reloaded.
    items(listTampil.size, key = { listTampil[it].noOrder }) { i ->
        OrderItem(listTampil[i], currentOrderNo, pickOnly, onPickOrder, onFakturOrder, scope, repository, sessionManager, snackbarHostState, deleteTarget)
    }
}

/** Hapus SO [target], kabarkan hasilnya, lalu muat ulang daftar. */
internal suspend fun deleteOrderAndReload(
    repository: JualOrderRepository,
    target: JualOrderHeadEntity,
    snackbarHostState: SnackbarHostState,
    reloadKeyState: MutableState<Int>,
) {
    // Both outcomes end in a snackbar; a failed delete shows the exception message and is not
    // rethrown.
    try {
        repository.delete(target)
        snackbarHostState.showSnackbar("Sales Order ${target.noOrder} dihapus")
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("Gagal menghapus Sales Order: ${e.message}")
    }
    // The counter is bumped on success and on failure, so the list is always reloaded.
    // showSnackbar suspends until the snackbar is dismissed, so the reload happens only after the
    // message goes away.
    reloadKeyState.value += 1
}

/**
 * Panel kanan layar Sales Order: tanggal order/kirim, salesman, catatan, total dan tombol
 * simpan, cetak, batal serta buat faktur. SO yang sudah difakturkan hanya bisa dilihat.
 */
@Composable
fun SalesOrderPanel(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    onCreateFaktur: (() -> Unit)?,
) {
    // One switch for the whole panel: on a read-only SO, delivery date, salesman, notes, save,
    // print and cancel are all locked, but BUAT FAKTUR is not.
    val bisaUbah = !state.soReadOnly
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
    ) {
        Text("No. SO ${state.noTrx} · ${state.soStatus}", style = MaterialTheme.typography.titleSmall)
        // The order date is shown as text only; only the delivery date below can change.
        Text("Tanggal order ${state.soTglOrder}", style = MaterialTheme.typography.labelMedium)
        // On a read-only SO the picker still reports a value, but the guard drops it, so nothing
        // reaches the view model.
        CustomDateInput(value = state.soTglKirim, onValueChange = { if (bisaUbah) viewModel.onSoTglKirimChange(it) }, label = "Tanggal Kirim")
        CustomExposedDropdown(
            value = state.soSalesman, label = "Salesman", options = state.soSalesmanOptions,
            onValueChange = { if (bisaUbah) viewModel.onSoSalesmanChange(it) }, modifier = Modifier.fillMaxWidth(),
        )
        // Unlike the two fields above, this change handler is passed without a guard; editing is
        // held back by readOnly instead.
        CustomInput(
            value = state.soCatatan, onValueChange = viewModel::onSoCatatanChange, label = "Catatan",
            modifier = Modifier.fillMaxWidth(), readOnly = !bisaUbah,
        )
        // Shows one error-coloured line per stock warning; an empty list adds nothing to the
        // column.
        state.soStokWarning.forEach { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
        Text("Total Rp ${formatCurrency(state.grandTotal)}", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            // Both buttons call saveSalesOrder, with the flag false here and true for CETAK SO.
            // Only this button shows the isSaving loading state.
            CustomButton(
                text = "SIMPAN SO", onClick = { viewModel.saveSalesOrder(false) }, enabled = bisaUbah, isLoading = state.isSaving,
                modifier = Modifier.weight(1f).focusRequester(simpanFocusRequester),
            )
            CustomButton(
                text = "CETAK SO", onClick = { viewModel.saveSalesOrder(true) }, enabled = bisaUbah,
                modifier = Modifier.weight(1f).focusRequester(cetakFocusRequester), variant = CustomButtonVariant.Secondary,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            CustomButton(
                text = "BATAL SO", onClick = { viewModel.cancelSalesOrder() }, enabled = bisaUbah,
                modifier = Modifier.weight(1f), variant = CustomButtonVariant.Danger,
            )
            // The button exists only when the caller passes onCreateFaktur. It has no enabled
            // gate, so it stays usable on a read-only SO.
            if (onCreateFaktur != null) {
                CustomButton(text = "BUAT FAKTUR", onClick = onCreateFaktur, modifier = Modifier.weight(1f), variant = CustomButtonVariant.Success)
            }
        }
    }
}
