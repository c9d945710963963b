package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.EDCModel

// Top-level helpers of the EDC screen: small reader and writer functions for
// the screen's delegated state values, and a function that works out the next
// free EDC suffix from the account list.

private val HEADER_PREFIX = "111102"


/**
 * Reading value inside a composable subscribes that composable to later changes of the state.
 */
fun isWideScreenValue(isWideScreen: State<Boolean>) = isWideScreen.value

private fun toastLevelValue(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value

fun setToastLevelValue(toastLevel: MutableState<ToastLevel>, value: ToastLevel) {
    toastLevel.value = value
}

private fun listEDCValue(listEDC: MutableState<List<EDCModel>>): List<EDCModel> = listEDC.value

private fun setListEDCValue(listEDC: MutableState<List<EDCModel>>, value: List<EDCModel>) {
    listEDC.value = value
}

private fun filteredEDCValue(filteredEDC: MutableState<List<EDCModel>>): List<EDCModel> = filteredEDC.value

private fun setFilteredEDCValue(filteredEDC: MutableState<List<EDCModel>>, value: List<EDCModel>) {
    filteredEDC.value = value
}

private fun searchTextValue(searchText: MutableState<String>): String = searchText.value

private fun setSearchTextValue(searchText: MutableState<String>, value: String) {
    searchText.value = value
}

private fun urutKeyValue(urutKey: MutableState<String>): String = urutKey.value

private fun setUrutKeyValue(urutKey: MutableState<String>, value: String) {
    urutKey.value = value
}

private fun urutNaikValue(urutNaik: MutableState<Boolean>): Boolean = urutNaik.value

private fun setUrutNaikValue(urutNaik: MutableState<Boolean>, value: Boolean) {
    urutNaik.value = value
}

fun edcItemValue(edcItem: MutableState<EDCModel>): EDCModel = edcItem.value

fun setEdcItemValue(edcItem: MutableState<EDCModel>, value: EDCModel) {
    edcItem.value = value
}

fun isEditValue(isEdit: MutableState<Boolean>): Boolean = isEdit.value

fun setIsEditValue(isEdit: MutableState<Boolean>, value: Boolean) {
    isEdit.value = value
}

private fun idEdcFormValue(idEdcForm: MutableState<String>): String = idEdcForm.value

fun setIdEdcFormValue(idEdcForm: MutableState<String>, value: String) {
    idEdcForm.value = value
}

private fun showListDialogValue(showListDialog: MutableState<Boolean>): Boolean = showListDialog.value

fun setShowListDialogValue(showListDialog: MutableState<Boolean>, value: Boolean) {
    showListDialog.value = value
}


private fun showDeleteConfirmValue(showDeleteConfirm: MutableState<Boolean>): Boolean = showDeleteConfirm.value

private fun setShowDeleteConfirmValue(showDeleteConfirm: MutableState<Boolean>, value: Boolean) {
    showDeleteConfirm.value = value
}

private fun isProcessingValue(isProcessing: MutableState<Boolean>): Boolean = isProcessing.value

fun setIsProcessingValue(isProcessing: MutableState<Boolean>, value: Boolean) {
    isProcessing.value = value
}

fun edcSuffixValue(edcSuffix: MutableState<String>): String = edcSuffix.value

fun setEdcSuffixValue(edcSuffix: MutableState<String>, value: String) {
    edcSuffix.value = value
}

private fun allAkunValue(allAkun: MutableState<List<AkunEntity>>): List<AkunEntity> = allAkun.value

private fun setAllAkunValue(allAkun: MutableState<List<AkunEntity>>, value: List<AkunEntity>) {
    allAkun.value = value
}


// Next suffix after the highest numeric suffix among active accounts under the
// header prefix; starts at 1001 when there is none.
fun computeNextSuffix(allAkun: MutableState<List<AkunEntity>>): String {
    // Deleted accounts do not count, so their suffixes can be handed out again. Suffixes that do
    // not parse as integers are skipped, including the empty one left by a code equal to the
    // prefix; leading zeros parse, so "0042" counts as 42.
    val existingSuffixes = allAkunValue(allAkun)
        .filter { it.kodeAkun.startsWith(HEADER_PREFIX) && it.isDeleted == 0 }
        .mapNotNull { it.kodeAkun.drop(HEADER_PREFIX.length).toIntOrNull() }

    // With no usable suffix the maximum is taken as 1000, so the first result is "1001". For codes
    // 1111021003 and 1111021010 the maximum is 1010 and the result is "1011".
    val maxSuffix = existingSuffixes.maxOrNull() ?: 1000
    // padStart only adds zeros up to four characters and never cuts, so 9999 gives "10000". At
    // Int.MAX_VALUE the addition wraps to a negative number.
    return (maxSuffix + 1).toString().padStart(4, '0')
}
