package snr.keikopos.feature.transaksi.resto

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.MejaDao
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel

// ============================================================
// FUNGSI:
// - showVoidDialog       → Memicu dialog alasan void
// - confirmVoidReason    → Validasi alasan → supervisor (NoTrx) / eksekusi
// - confirmSupervisorPin → Validasi username supervisor → eksekusi void
// ============================================================


/**
 * Tampilkan dialog void reason.
 * Kalau cart meja saat ini kosong → void draft order lokal saja.
 */
private fun showVoidDialog(
    tax: TaxResult,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    scope: CoroutineScope,
    tipeOrder: MutableState<String>,
    selectedMeja: MutableState<MejaEntity?>,
    mejaDao: MejaDao,
    listMeja: MutableState<List<MejaEntity>>,
    restoCartDao: RestoCartDao,
    snackbarHostState: SnackbarHostState,
    voidTotal: MutableDoubleState,
    voidItemCount: MutableIntState,
    voidReason: MutableState<String>,
    voidTargetNoTrx: MutableState<String>,
    showVoidReasonDialog: MutableState<Boolean>
) {
    val items = currentCart(cartPerMeja, currentMejaId)
    if (items.isEmpty()) {
        voidDraftOrderLocal(
            scope, tipeOrder, selectedMeja, mejaDao, listMeja,
            cartPerMeja, currentMejaId, restoCartDao, snackbarHostState
        )
        return
    }

    voidTotal.value = tax.grandTotal
    voidItemCount.intValue = items.size
    voidReason.value = ""
    voidTargetNoTrx.value = ""
    showVoidReasonDialog.value = true
}

/**
 * Konfirmasi alasan void.
 *
 * - Kalau ada target NoTrx   → alasan → username supervisor
 * - Kalau tanpa target NoTrx → langsung eksekusi (alasan saja cukup)
 */
private fun confirmVoidReason(
    scope: CoroutineScope,
    voidReason: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    voidTargetNoTrx: MutableState<String>,
    showVoidReasonDialog: MutableState<Boolean>,
    showSupervisorPinDialog: MutableState<Boolean>,
    supervisorPinInput: MutableState<String>,
    supervisorPinError: MutableState<String?>,
    sessionManager: SessionManager,
    mejaDao: MejaDao,
    selectedMeja: MutableState<MejaEntity?>,
    snackbarLevel: MutableState<ToastLevel>,
    tipeOrder: MutableState<String>,
    listMeja: MutableState<List<MejaEntity>>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    restoCartDao: RestoCartDao
) {
    val alasan = voidReason.value.trim()
    if (alasan.length < 3) {
        scope.launch { snackbarHostState.showSnackbar("Alasan minimal 3 karakter") }
        return
    }

    val isDetailVoid = voidTargetNoTrx.value.isNotBlank()

    if (isDetailVoid) {
        // Detail void: alasan → konfirmasi supervisor
        showVoidReasonDialog.value = false
        showSupervisorPinDialog.value = true
        supervisorPinInput.value = ""
        supervisorPinError.value = null
    } else {
        // Tanpa NoTrx: alasan saja, langsung eksekusi
        executeVoid(
            scope, showVoidReasonDialog, voidReason, sessionManager, mejaDao,
            voidTargetNoTrx, selectedMeja, snackbarHostState, snackbarLevel,
            tipeOrder, listMeja, cartPerMeja, currentMejaId, restoCartDao,
            alasan
        )
    }
}

/**
 * Validasi username supervisor lalu eksekusi void.
 * - Cek user ada
 * - Cek `hakAkses` level user punya Editing
 * - Kalau punya → lanjut executeVoid dengan alasan yang sudah disimpan
 */
private fun confirmSupervisorPin(
    scope: CoroutineScope,
    supervisorPinInput: MutableState<String>,
    supervisorPinError: MutableState<String?>,
    showSupervisorPinDialog: MutableState<Boolean>,
    voidReason: MutableState<String>,
    showVoidReasonDialog: MutableState<Boolean>,
    sessionManager: SessionManager,
    mejaDao: MejaDao,
    voidTargetNoTrx: MutableState<String>,
    selectedMeja: MutableState<MejaEntity?>,
    snackbarHostState: SnackbarHostState,
    snackbarLevel: MutableState<ToastLevel>,
    tipeOrder: MutableState<String>,
    listMeja: MutableState<List<MejaEntity>>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    restoCartDao: RestoCartDao
) {
    val userId = supervisorPinInput.value.trim()
    if (userId.isBlank()) {
        supervisorPinError.value = "Masukkan username supervisor"
        return
    }

    scope.launch {
        try {
            val db = DatabaseHelper.database
            // Cek user ada
            val user = db.userDao().getUserByUserId(userId)

            if (user == null) {
                supervisorPinError.value = "User tidak ditemukan"
                return@launch
            }

            // Cek user adalah supervisor (hakAkses Editing punya)
            val userLevel = user.level ?: ""
            val userAkses = db.hakAksesDao().getHakAksesByLevel(userLevel)

            val isSupervisor = userAkses?.hasPermission("Editing") == true

            if (!isSupervisor) {
                supervisorPinError.value = "User bukan supervisor"
                return@launch
            }

            // ========== SUPERVISOR VALID → eksekusi ==========
            showSupervisorPinDialog.value = false
            supervisorPinInput.value = ""
            supervisorPinError.value = null

            executeVoid(
                scope, showVoidReasonDialog, voidReason, sessionManager, mejaDao,
                voidTargetNoTrx, selectedMeja, snackbarHostState, snackbarLevel,
                tipeOrder, listMeja, cartPerMeja, currentMejaId, restoCartDao,
                voidReason.value
            )
        } catch (e: Exception) {
            supervisorPinError.value = "Error: ${e.message}"
        }
    }
}
