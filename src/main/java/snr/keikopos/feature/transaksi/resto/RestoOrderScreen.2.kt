package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.global.ToastLevel

// -----------------------------------------------
// RestoOrderScreen
// -----------------------------------------------
private fun getPdInput(pdInput: MutableState<String>) = pdInput.value

/**
 * Writing value on a Compose MutableState notifies every composition that read it, so these
 * setters schedule recomposition instead of redrawing immediately. Reading through a getter inside
 * a composable subscribes that composable to the state.
 */
private fun setPdInput(pdInput: MutableState<String>, value: String) {
    pdInput.value = value
}

private fun getSvcInput(svcInput: MutableState<String>) = svcInput.value

private fun setSvcInput(svcInput: MutableState<String>, value: String) {
    svcInput.value = value
}

private fun getPpnInput(ppnInput: MutableState<String>) = ppnInput.value

private fun setPpnInput(ppnInput: MutableState<String>, value: String) {
    ppnInput.value = value
}

/**
 * Takes the read-only State interface, so this file can only read the wide-screen flag; there is
 * no matching setter.
 */
private fun getIsWideScreen(isWideScreen: State<Boolean>) = isWideScreen.value

private fun getSnackbarLevel(state: MutableState<ToastLevel>): ToastLevel = state.value

private fun setSnackbarLevel(state: MutableState<ToastLevel>, level: ToastLevel) {
    state.value = level
}

private fun getBankList(bankList: MutableState<List<String>>) = bankList.value

/**
 * Replacing the list through this setter is what Compose observes; changes made inside the list
 * object itself do not trigger recomposition.
 */
private fun setBankList(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun getShowFindCustomer(state: MutableState<Boolean>): Boolean = state.value

private fun setShowFindCustomer(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCustomerKode(state: MutableState<String>): String = state.value

private fun setCustomerKode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getCustomerNama(state: MutableState<String>): String = state.value

private fun setCustomerNama(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Discount, service and tax inputs are held as the raw typed text; nothing here parses, trims or
 * validates them.
 */
private fun getDiscAkhirInput(state: MutableState<String>) = state.value

private fun setDiscAkhirInput(state: MutableState<String>, value: String) { state.value = value }

private fun getListMeja(state: MutableState<List<MejaEntity>>) = state.value
private fun setListMeja(state: MutableState<List<MejaEntity>>, value: List<MejaEntity>) { state.value = value }
private fun getSelectedMeja(state: MutableState<MejaEntity?>) = state.value
/**
 * Accepts null, so clearing the selected table goes through this same setter.
 */
private fun setSelectedMeja(state: MutableState<MejaEntity?>, value: MejaEntity?) { state.value = value }
private fun getTipeOrder(state: MutableState<String>) = state.value
private fun setTipeOrder(state: MutableState<String>, value: String) { state.value = value }
private fun getNamaPelayan(state: MutableState<String>) = state.value
private fun setNamaPelayan(state: MutableState<String>, value: String) { state.value = value }

private fun getSearchQuery(state: MutableState<String>) = state.value
private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }

private fun getSelectedKategori(state: MutableState<String>) = state.value
private fun setSelectedKategori(state: MutableState<String>, value: String) { state.value = value }

private fun getShowHistorySheet(state: MutableState<Boolean>) = state.value

private fun setShowHistorySheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHistoryItems(state: MutableState<List<RestoHistoryItem>>) = state.value

/**
 * Same rule as the bank list: only assigning a new list here is observed, so callers pass a fresh
 * list rather than editing the current one.
 */
private fun setHistoryItems(state: MutableState<List<RestoHistoryItem>>, value: List<RestoHistoryItem>) {
    state.value = value
}

private fun getShowHistoryDetail(state: MutableState<Boolean>) = state.value

private fun setShowHistoryDetail(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHistoryDetailItems(state: MutableState<List<HistoryDetailItem>>) = state.value

private fun setHistoryDetailItems(state: MutableState<List<HistoryDetailItem>>, value: List<HistoryDetailItem>) {
    state.value = value
}

private fun getHistoryDetailNoTrx(state: MutableState<String>) = state.value

private fun setHistoryDetailNoTrx(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getHistoryDari(state: MutableState<String>) = state.value

private fun setHistoryDari(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getHistorySampai(state: MutableState<String>) = state.value

private fun setHistorySampai(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getHistoryPeriod(state: MutableState<String>) = state.value

private fun setHistoryPeriod(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getShowHistoryDateRangePicker(state: MutableState<Boolean>) = state.value

private fun setShowHistoryDateRangePicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHistorySearchQuery(state: MutableState<String>) = state.value

private fun setHistorySearchQuery(state: MutableState<String>, value: String) { state.value = value }

private fun getShowPhoneMoreMenu(state: MutableState<Boolean>) = state.value

private fun setShowPhoneMoreMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowTaxConfig(state: MutableState<Boolean>) = state.value

private fun setShowTaxConfig(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getNoteTarget(state: MutableState<CartItem?>) = state.value

/**
 * Accepts null; passing null clears the cart item whose note is being edited.
 */
private fun setNoteTarget(state: MutableState<CartItem?>, value: CartItem?) {
    state.value = value
}

private fun getNoteInput(state: MutableState<String>) = state.value

private fun setNoteInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getShowVoidReasonDialog(state: MutableState<Boolean>) = state.value

private fun setShowVoidReasonDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
