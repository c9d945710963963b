/*
 * Suspends until a save-confirmation snackbar is dismissed; the update text is chosen when isEdit
 * is true.
 */
package snr.keikopos.feature.master

suspend fun showJenisSavedSnackbar(snackbarHostState: androidx.compose.material3.SnackbarHostState, isEdit: androidx.compose.runtime.MutableState<Boolean>) {
    snackbarHostState.showSnackbar(if (isEdit.value) "Data berhasil diupdate" else "Data berhasil disimpan")
}
