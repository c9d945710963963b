/*
 * Provides one-line accessors for the user screen's State and MutableState holders, each of which
 * only reads or assigns .value. Getters and setters cover the toast level, the user and level
 * lists, the search text, the form user, the edit and dialog flags, the sort settings and the
 * processing flag. Calls pass the holder itself, so whatever reads the same holder sees a write at
 * once.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.UsersModel

// Read and write helpers for the user screen's state holders (flags, toast level,
// user lists, search text, selected user and dialog visibility).

fun isWideScreen(state: State<Boolean>) = state.value
private fun toastLevel(state: MutableState<ToastLevel>) = state.value
/**
 * Sets the level that ToastSnack reads when it draws the next snackbar.
 */
private fun setToastLevel(state: MutableState<ToastLevel>, value: ToastLevel) { state.value = value }
private fun listUsers(state: MutableState<List<UsersModel>>) = state.value
private fun setListUsers(state: MutableState<List<UsersModel>>, value: List<UsersModel>) { state.value = value }
private fun filteredUsers(state: MutableState<List<UsersModel>>) = state.value
private fun setFilteredUsers(state: MutableState<List<UsersModel>>, value: List<UsersModel>) { state.value = value }
private fun listHakAkses(state: MutableState<List<HakAksesModel>>) = state.value
private fun setListHakAkses(state: MutableState<List<HakAksesModel>>, value: List<HakAksesModel>) { state.value = value }
private fun searchText(state: MutableState<String>) = state.value
private fun setSearchText(state: MutableState<String>, value: String) { state.value = value }
private fun userItem(state: MutableState<UsersModel>) = state.value
private fun setUserItem(state: MutableState<UsersModel>, value: UsersModel) { state.value = value }
fun isEdit(state: MutableState<Boolean>) = state.value
private fun setIsEdit(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun urutKey(state: MutableState<String>) = state.value
private fun setUrutKey(state: MutableState<String>, value: String) { state.value = value }
private fun urutNaik(state: MutableState<Boolean>) = state.value
private fun setUrutNaik(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Typed as a non-null String holder.
 */
private fun idUserForm(state: MutableState<String>) = state.value
private fun setIdUserForm(state: MutableState<String>, value: String) { state.value = value }
private fun showDeleteConfirm(state: MutableState<Boolean>) = state.value
/**
 * true shows the delete confirmation dialog, and false dismisses it.
 */
private fun setShowDeleteConfirm(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun showListDialog(state: MutableState<Boolean>) = state.value
fun setShowListDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun showHakAksesSheet(state: MutableState<Boolean>) = state.value
private fun setShowHakAksesSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isProcessing(state: MutableState<Boolean>) = state.value
/**
 * Controls the loading state shown on the save button.
 */
private fun setIsProcessing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
