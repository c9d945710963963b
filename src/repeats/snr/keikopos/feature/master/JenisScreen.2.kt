/*
 * Wraps reads and writes of Compose State and MutableState holders for the jenis master screen,
 * one getter or setter per value, each taking its holder as an argument instead of keeping state
 * itself. Getters return the holder's current value and setters replace it, so any composable that
 * read the holder can recompose after a write.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JenisModel

// Read and write the screen's remembered state values, such as the wide-screen flag, toast level,
// list of jenis, search text, sort settings, edit flag and dialog visibility.

internal fun getIsWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

private fun getToastLevel(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value

/**
 * Assigning a new level replaces the held value, and Compose readers of this holder pick up the
 * change.
 */
private fun setToastLevel(toastLevel: MutableState<ToastLevel>, level: ToastLevel) {
    toastLevel.value = level
}

private fun getListJenis(listJenis: MutableState<List<JenisModel>>): List<JenisModel> = listJenis.value

/**
 * Replaces the whole list reference rather than mutating its elements, and leaves the separately
 * held filtered list as it was.
 */
private fun setListJenis(listJenis: MutableState<List<JenisModel>>, list: List<JenisModel>) {
    listJenis.value = list
}

private fun getFilteredJenis(filteredJenis: MutableState<List<JenisModel>>): List<JenisModel> =
    filteredJenis.value

/**
 * Kept in its own holder apart from listJenis, so setting a filtered view never alters the full
 * list.
 */
private fun setFilteredJenis(filteredJenis: MutableState<List<JenisModel>>, list: List<JenisModel>) {
    filteredJenis.value = list
}

private fun getSearchText(searchText: MutableState<String>): String = searchText.value

/**
 * Stores the text as given, including an empty string, and does no filtering itself.
 */
private fun setSearchText(searchText: MutableState<String>, s: String) {
    searchText.value = s
}

private fun getUrutKey(urutKey: MutableState<String>): String = urutKey.value

private fun setUrutKey(urutKey: MutableState<String>, s: String) {
    urutKey.value = s
}

private fun getUrutNaik(urutNaik: MutableState<Boolean>): Boolean = urutNaik.value

/**
 * Stored as is, with no check against the current urutKey.
 */
private fun setUrutNaik(urutNaik: MutableState<Boolean>, z: Boolean) {
    urutNaik.value = z
}

private fun getJenisItem(jenisItem: MutableState<JenisModel>): JenisModel = jenisItem.value

private fun setJenisItem(jenisItem: MutableState<JenisModel>, model: JenisModel) {
    jenisItem.value = model
}

/**
 * Being internal, other files in the module can read the edit flag, and a read during composition
 * subscribes that caller to changes.
 */
internal fun getIsEdit(isEdit: MutableState<Boolean>): Boolean = isEdit.value

private fun setIsEdit(isEdit: MutableState<Boolean>, z: Boolean) {
    isEdit.value = z
}

private fun getIdJenisForm(idJenisForm: MutableState<String>): String = idJenisForm.value

private fun setIdJenisForm(idJenisForm: MutableState<String>, s: String) {
    idJenisForm.value = s
}

private fun getShowDeleteConfirm(showDeleteConfirm: MutableState<Boolean>): Boolean = showDeleteConfirm.value

private fun setShowDeleteConfirm(showDeleteConfirm: MutableState<Boolean>, z: Boolean) {
    showDeleteConfirm.value = z
}

private fun getShowListDialog(showListDialog: MutableState<Boolean>): Boolean = showListDialog.value

/**
 * Internal like getIsEdit, so other files in the module can open or close the list dialog.
 */
internal fun setShowListDialog(showListDialog: MutableState<Boolean>, z: Boolean) {
    showListDialog.value = z
}
