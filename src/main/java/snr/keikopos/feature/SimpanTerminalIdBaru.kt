package snr.keikopos.feature

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.TerminalIdPerangkat

/**
 * Saves a new Terminal ID through TerminalIdPerangkat.simpan() and reports the outcome in a snackbar.
 *
 * Conflict guard:
 * Before saving we check whether a DIFFERENT hardware fingerprint (HWID) already
 * owns that Terminal ID in the device table. A row with the same device ID, the same HWID
 * or a blank HWID is let through. When no row is found the save goes ahead.
 */
internal suspend fun simpanTerminalIdBaru(
    sessionManager: SessionManager,
    newTerminalId: String,
    snackbarHostState: SnackbarHostState,
    toastLevel: MutableState<ToastLevel>,
    showTerminalIdDialog: MutableState<Boolean>,
) {
    val repo = RepositoryHelper.boundedDeviceRepository
    val deviceId = sessionManager.deviceId
    val hwid = sessionManager.hardwareId

    // Query remote: does a DIFFERENT hardware fingerprint already own this Terminal ID?
    val existingByTerminal = repo.getByTerminalId(newTerminalId)
    // A row is a conflict only when all three differ from this device: another device ID, a
    // non-blank HWID, and that HWID not equal to ours. A null row means the ID is free.
    val collidesDifferentHardware =
        existingByTerminal != null &&
            existingByTerminal.deviceId != deviceId &&
            !existingByTerminal.hardwareId.isNullOrBlank() &&
            existingByTerminal.hardwareId != hwid

    // Returning here leaves the dialog open so the user can enter another ID; simpan() is never
    // called on a conflict.
    if (collidesDifferentHardware) {
        println("[MainScreen] Terminal ID '$newTerminalId' sudah dipakai device lain (HWID berbeda) — tolak")
        toastLevel.value = ToastLevel.Danger
        // showSnackbar suspends until the snackbar is dismissed, so the return waits for it.
        snackbarHostState.showSnackbar(
            "Terminal ID '$newTerminalId' sudah digunakan device lain. Pilih ID lain.",
        )
        return
    }

    // A thrown exception counts as not saved.
    val berhasil = runCatching { TerminalIdPerangkat.simpan(newTerminalId) }
        .onFailure { e ->
            println("[MainScreen] Gagal menyimpan Terminal ID '$newTerminalId': ${e.message}")
        }
        .getOrDefault(false)

    // Both a false return and a caught exception reach this branch, and the dialog also stays open
    // here.
    if (!berhasil) {
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Terminal ID gagal disimpan. Coba lagi.")
        return
    }
    // The dialog closes only after a successful save.
    showTerminalIdDialog.value = false
    println("[MainScreen] Terminal ID changed to '$newTerminalId' — registered")
    toastLevel.value = ToastLevel.Success
    snackbarHostState.showSnackbar("Terminal ID berhasil diubah ke '$newTerminalId'")
}
