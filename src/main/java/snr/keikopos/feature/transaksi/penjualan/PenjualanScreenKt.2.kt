package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.VoidPreviewData

// Closes the order picker and loads the chosen order into the cart.
private fun onOrderPicked(vm: PenjualanViewModel, showOrderPicker: MutableState<Boolean>, noOrder: String) {
	// The picker is hidden first, so it is already closed while the order loads into the cart.
	showOrderPicker.value = false
	vm.loadOrderIntoCart(noOrder)
}

@Composable
private fun unsavedDraftWarning(s: PenjualanState) {
	Text(
		"Dokumen SO ${s.noTrx} belum disimpan. Item yang sudah diinput akan hilang (stok dan jurnal tidak terpengaruh)."
	)
}

/**
 * Applies the quantities in the view model's own scope, so the update keeps running if this screen
 * leaves composition.
 */
private fun onItemsConfirmed(vm: PenjualanViewModel, items: Map<String, Double>) {
	vm.scope.launch {
		vm.applyItemQuantities(items)
	}
}

private fun onItemsPriceConfirmed(vm: PenjualanViewModel, items: Map<String, Double>) {
	vm.scope.launch {
		vm.applyItemPrices(items)
	}
}

@Composable
private fun ColumnScope.customerSheetContent(vm: PenjualanViewModel) {
	val closeSheet = remember(vm) { vm::closeCustomerSheet }
	CustomerScreen(closeSheet, false)
}

/**
 * Payment is requested before the list closes, so the item is passed on even though the list is
 * being dismissed.
 */
private fun onPayPostpaid(vm: PenjualanViewModel, item: MopulPostpaidModel) {
	vm.payPostpaid(item)
	vm.closePostpaidList()
}

private fun onInquiryUlang(vm: PenjualanViewModel, item: MopulPostpaidModel) {
	vm.inquiryUlang(item)
}

private fun Double.formatThousands(): String {
	return formatThousandSeparator()
}

@Composable
private fun voidPreviewContent(
	preview: VoidPreviewData,
	s: PenjualanState,
	vm: PenjualanViewModel,
	voidReasonFocusRequester: FocusRequester,
) {
	Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
		// Only a voidType of exactly "VOID" is labelled a transaction; any other value, including
		// null, is shown as a draft.
		Text("${if (preview.voidType == "VOID") "Transaksi" else "Draft"}: ${preview.noTrx}")
		Text("Total: ${preview.total.formatCurrency()}")
		Text("Item: ${preview.totalItem}")
		// Null and blank customer names both hide the row rather than printing an empty label.
		if (!preview.namaCustomer.isNullOrBlank()) {
			Text("Customer: ${preview.namaCustomer}")
		}
		HorizontalDivider()
		// Remembered per view model so the bound reference stays the same object across
		// recompositions, and the input is not handed a new callback each frame.
		val updateVoidReason = remember(vm) { vm::updateVoidReason }
		CustomInput(
			value = s.voidReason,
			onValueChange = updateVoidReason,
			label = "Alasan* (min 3 karakter)",
			focusRequester = voidReasonFocusRequester,
			placeholder = "Alasan pembatalan transaksi (minimal 3 karakter)",
			modifier = Modifier.fillMaxWidth(),
		)
	}
}
