/*
 * Saves the EDC entry in the form, adds a matching chart-of-accounts entry, and resets the form
 * for the next entry. Each call first checks the session and the required fields, then marks the
 * form busy and writes the EDC record. A failure while adding the account entry is only printed.
 * The call then clears edit mode, reloads data through the supplied loader and presets the next
 * account number. All form state lives in the caller's MutableState holders, which this action
 * reads and writes.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.EDCModel

/**
 * Holds no state of its own, so the caller sees every change made here through the shared holders.
 */
internal class SaveEdcAction(
    private val sessionManager: SessionManager,
    private val snackbarHostState: SnackbarHostState,
    private val edcRepo: snr.keikopos.shared.repository.EDCRepository,
    private val repositorySwitcher: snr.keikopos.shared.repository.RepositorySwitcher,
    private val scope: CoroutineScope,
    private val loadData: suspend () -> Unit,
    private val focusNoAccount: FocusRequester,
    private val toastLevel: MutableState<ToastLevel>,
    private val edcSuffix: MutableState<String>,
    private val edcItem: MutableState<EDCModel>,
    private val isProcessing: MutableState<Boolean>,
    private val isEdit: MutableState<Boolean>,
    private val idEdcForm: MutableState<String?>,
    private val allAkun: MutableState<List<snr.keikopos.db.entities.AkunEntity>>
) {
    /**
     * Each failed check waits on its snackbar, because showSnackbar suspends until the message is
     * dismissed or times out.
     */
    suspend operator fun invoke() {
        try {
            // The checks run in order (session, suffix, bank), and the first one that fails
            // returns before anything is written.
            val currentUserId = sessionManager.getUserId()
            if (currentUserId.isNullOrEmpty()) {
                toastLevel.value = ToastLevel.Warning
                snackbarHostState.showSnackbar("Sesi tidak valid")
                return
            }

            if (edcSuffix.value.isBlank()) {
                toastLevel.value = ToastLevel.Warning
                snackbarHostState.showSnackbar("Suffix tidak boleh kosong")
                return
            }
            if (edcItem.value.bank.isNullOrBlank()) {
                toastLevel.value = ToastLevel.Warning
                snackbarHostState.showSnackbar("Nama Bank tidak boleh kosong")
                return
            }

            isProcessing.value = true
            val model = edcItem.value
            // A new entry gets a random UUID, while an edit keeps the existing id so that saveEDC
            // receives the same record id.
            val id = if (isEdit.value) edcItem.value.id else java.util.UUID.randomUUID().toString()
            val finalItem = model.copy(id = id)

            edcRepo.saveEDC(finalItem)

            // A failure to register the chart-of-accounts entry does not abort the save
            try {
                repositorySwitcher.coARepository.saveAkun(
                    snr.keikopos.db.entities.AkunEntity(
                        noAccount = finalItem.noAccount,
                        noHeader = 111102,
                        namaAccount = finalItem.bank ?: finalItem.noAccount,
                        default = "Debet",
                        accountLevel = 1
                    )
                )
            } catch (e: Exception) {
                println("Error saving to CoA: ${e.message}")
            }

            toastLevel.value = ToastLevel.Success
            // The success snackbar is launched rather than awaited, so the form reset below runs
            // without waiting for the message to close.
            scope.launch { saveEdcNotify(snackbarHostState, isEdit) }

            isEdit.value = false
            idEdcForm.value = null
            edcItem.value = EDCModel("", "")

            // The reload runs after the reset and before computeNextSuffix reads allAkun.
            loadData()

            edcSuffix.value = computeNextSuffix(allAkun)
            // The account number is the 111102 prefix followed by the suffix, so a suffix "05"
            // gives "11110205".
            edcItem.value = edcItem.value.copy(noAccount = "111102" + edcSuffix.value)

            if (AppViewportState.isHardwareKeyboardAvailable()) {
                focusNoAccount.requestFocus()
            }
            scope.launch { saveEdcFollowUp() }

        } catch (e: Exception) {
            // Any exception from the save, the reload or the suffix step shows a danger snackbar
            // with its message.
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
        } finally {
            // This runs on every exit, including the early returns, so the busy flag does not stay
            // set.
            isProcessing.value = false
        }
    }
}
