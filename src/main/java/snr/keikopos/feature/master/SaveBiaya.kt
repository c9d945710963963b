/*
 * Saves the cost item held in the form state, registers it as a chart-of-accounts entry, and then
 * resets the form for the next entry. Session and required-field checks run first, and each
 * failure shows a warning snackbar and returns early. The item gets its existing ID when editing,
 * or a fresh UUID otherwise. It is stored through the biaya repository, and then a matching
 * AkunEntity is saved through the CoA repository. After that the form is cleared, data is
 * reloaded, the code suffix is recomputed and focus moves back to the code field.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BiayaModel
import snr.keikopos.shared.repository.BiayaRepository
import snr.keikopos.shared.repository.RepositorySwitcher

internal suspend fun saveBiaya(
    sessionManager: SessionManager,
    snackbarHostState: SnackbarHostState,
    biayaRepo: BiayaRepository,
    repositorySwitcher: RepositorySwitcher,
    scope: CoroutineScope,
    loadData: suspend () -> Unit,
    focusKode: FocusRequester,
    toastLevelState: MutableState<ToastLevel>,
    biayaItemState: MutableState<BiayaModel>,
    isEditState: MutableState<Boolean>,
    selectedHeaderState: MutableState<AkunHeaderEntity?>,
    idBiayaFormState: MutableState<String?>,
    allAkunState: MutableState<List<AkunEntity>>,
    kodeSuffixState: MutableState<String>
) {
    try {
        val currentUserId = sessionManager.userId
        // A null or empty user ID stops the save before any field validation runs.
        if (currentUserId.isNullOrEmpty()) {
            toastLevelState.value = ToastLevel.Warning
            snackbarHostState.showSnackbar("Sesi tidak valid")
            return
        }
        // Validasi
        if (biayaItemState.value.kode.isBlank()) {
            toastLevelState.value = ToastLevel.Warning
            snackbarHostState.showSnackbar("Kode tidak boleh kosong")
            return
        }
        // The name is nullable, so both null and blank values are rejected here.
        if (biayaItemState.value.nama.isNullOrBlank()) {
            toastLevelState.value = ToastLevel.Warning
            snackbarHostState.showSnackbar("Nama tidak boleh kosong")
            return
        }

        // LOGIKA ID BARU
        val idToSave = if (isEditState.value) biayaItemState.value.id else UUID.randomUUID().toString()
        // Editing keeps the item's current ID so the repository receives the same record ID, while
        // new items get a random UUID.
        val finalItem = biayaItemState.value.copy(id = idToSave)

        biayaRepo.saveBiaya(finalItem)

        // Daftarkan juga sebagai akun di CoA; kegagalan di sini hanya dicatat
        try {
            val coARepo = repositorySwitcher.getCoARepository()
            // Without a selected header the account header is 0, and a null name falls back to the
            // code, so kode "B01" with no name is saved as nama "B01".
            val akunEntity = AkunEntity(
                kode = finalItem.kode,
                header = selectedHeaderState.value?.id ?: 0,
                nama = finalItem.nama ?: finalItem.kode,
                posisi = "Debet",
                level = 0,
                aktif = 1
            )
            coARepo.saveAkun(akunEntity)
        } catch (e: Exception) {
            // A CoA failure is only printed, so the cost item stays saved and the success path
            // continues.
            println("Error saving to CoA: ${e.message}")
        }

        toastLevelState.value = ToastLevel.Success
        scope.launch { snackbarHostState.showSnackbar(if (isEditState.value) "Data biaya berhasil diubah" else "Data biaya berhasil disimpan") }

        // Reset Form
        isEditState.value = false
        idBiayaFormState.value = null
        biayaItemState.value = BiayaModel("", "")

        // The suffix below is computed after this reload, from allAkunState and the selected
        // header's id.
        loadData()

        // Update suffix kode untuk item berikutnya dalam akun yang sama
        selectedHeaderState.value?.let { akun ->
            kodeSuffixState.value = computeNextSuffix(allAkunState.value, akun.id)
        }

        // Focus only returns to the code field when a hardware keyboard is available.
        if (AppViewportState.isHardwareKeyboardAvailable) {
            focusKode.requestFocus()
        }

        scope.launch { saveFollowUp() }
    } catch (e: Exception) {
        // Exceptions from the steps above that were not caught earlier land here and show a Danger
        // snackbar instead of a success message.
        toastLevelState.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error Save: ${e.message}")
    }
}
