package snr.keikopos.feature.transaksi.returjual

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission

class ReturJualViewModel(
    private val repositorySwitcher: snr.keikopos.shared.repository.RepositorySwitcher,
    private val sessionManager: snr.keikopos.data.SessionManager,
    private val scope: CoroutineScope
) {

    private var pendingAuthAction: (() -> Unit)? = null

    fun onNoBGChange(value: String) {
        state = state.copy(noBG = value)
    }

    fun onTglBGChange(value: String) {
        state = state.copy(tglBG = value)
    }

    fun onJatuhTempoBGChange(value: String) {
        state = state.copy(jatuhTempoBG = value)
    }

    fun onBankBGChange(value: String) {
        state = state.copy(bankTerpilih = value)
    }

    fun toggleCardPayment(enabled: Boolean) {
        state = state.copy(isGiroMode = enabled)
        val total = state.totalBayar
        // The whole total goes to the card when enabled, otherwise back to cash
        if (enabled) {
            state = state.copy(returHead = state.returHead.copy(total = total, bayarTunai = 0.0, bayarKartu = total))
        } else {
            state = state.copy(
                returHead = state.returHead.copy(total = total, bayarTunai = total, bayarKartu = 0.0, namaKartu = null)
            )
        }
    }

    private fun loadBankList() {
        scope.launch {
            try {
                // Get all account groups to find bank groups
                val coARepo = repositorySwitcher.coARepository
                val allGroups = coARepo.getAllGroups().first()
                
                // Groups with category 1
                val bankGroupIds = allGroups.filter { it.categoryId == 1 }.map { it.id }.toSet()
                
                // Get headers under bank groups
                val allHeaders = coARepo.getAllHeaders().first()
                val bankHeaderIds = allHeaders
                    .filter { it.groupId in bankGroupIds && it.nama.contains("BANK", ignoreCase = true) }
                    .map { it.id }
                    .toSet()
                
                // Get leaf accounts under bank headers
                val allAkun = coARepo.getAllAkun().first()
                val banks = allAkun
                    .filter { it.headerId in bankHeaderIds }
                    .map { "${it.kodeAkun} - ${it.nama}" }
                
                setAvailableBanks(banks)
            } catch (e: Exception) {
                println("Error loading banks: ${e.message}")
                snr.keikopos.shared.repository.AppErrorLog.lapor("UI", "loadBankList", "Error loading banks: ${e.message}", e::class.simpleName)
            }
        }
    }


    fun checkAuthorization(action: () -> Unit) {
        val currentHakAkses = sessionManager.getCurrentHakAkses()
        if (currentHakAkses != null && hasPermission(currentHakAkses, "Editing")) {
            action()
        } else {
            // Without editing rights the action waits for another user's credentials
            pendingAuthAction = action
            scope.launch {
                state = state.copy(authState = state.authState.copy(isVisible = true))
            }
        }
    }

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(authState = state.authState.copy(selectedAuthUser = user))
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(authState = state.authState.copy(authPasswordInput = value))
    }

    fun closeAuth() {
        state = state.copy(authState = state.authState.copy(isVisible = false))
        pendingAuthAction = null
    }

    fun confirmAuth() {
        val selectedUser = state.authState.selectedAuthUser ?: return
        if (selectedUser.password == state.authState.authPasswordInput) {
            // Password correct!
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(isVisible = false))
            pendingAuthAction = null
            
            // Execute the pending action
            action?.invoke()
        } else {
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }
}
