/*
 * Re-checks a chosen user's password and, if it matches, resets the settings screen. The reset
 * clears the session, calls clearAll on a new AppSettingService and reloads local data. It then
 * copies the values sessionManager now holds back into each of the screen's state holders, so the
 * form shows them. Clearing and reloading must finish before that copy, or the form would keep
 * stale values. A failed login is reported through authErrorMessage and leaves the dialog open,
 * while a failed reset shows a Danger toast and the dialog still closes.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDecimal
import snr.keikopos.shared.repository.UserRepository

/**
 * This is a suspend extension on SettingScreen, so it must be called from a coroutine; it uses
 * that screen's sessionManager and showToast, and scope is only handed on to showToast.
 */
internal suspend fun SettingScreen.resetSettings(
    userRepository: UserRepository,
    authErrorMessage: MutableState<String?>,
    selectedAuthUser: MutableState<UserEntity?>,
    authPasswordInput: MutableState<String>,
    terminalId: MutableState<String>,
    lokasi: MutableState<String>,
    themeOption: MutableState<String>,
    printerName: MutableState<String>,
    barcodePrinterName: MutableState<String>,
    printerWidth: MutableState<String>,
    printerAutocut: MutableState<Boolean>,
    barcodePrinterWidth: MutableState<String>,
    fakturPrinterName: MutableState<String>,
    fakturCpl: MutableState<String>,
    notaTitipPrinter: MutableState<String>,
    pph23Rate: MutableState<String>,
    manualPrice: MutableState<Boolean>,
    sellBelowLowest: MutableState<Boolean>,
    jualStokKosong: MutableState<String>,
    autoQty: MutableState<Boolean>,
    autoDisc: MutableState<Boolean>,
    bukaMalam: MutableState<Boolean>,
    pointKonversi: MutableState<String>,
    voidSupervisorLimit: MutableState<String>,
    email: MutableState<String>,
    iakPhone: MutableState<String>,
    iakApiKey: MutableState<String>,
    pulsaUpsell: MutableState<String>,
    postpaidUpsell: MutableState<String>,
    plnUpsell: MutableState<String>,
    etollUpsell: MutableState<String>,
    dataUpsell: MutableState<String>,
    gameUpsell: MutableState<String>,
    voucherUpsell: MutableState<String>,
    pgnUpsell: MutableState<String>,
    emeteraiUpsell: MutableState<String>,
    otherUpsell: MutableState<String>,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState,
    showAuthDialog: MutableState<Boolean>
) {
    // Cleared first so a message from an earlier attempt doesn't stay on screen during this one.
    authErrorMessage.value = null
    try {
        // With no selected user or a blank name the username is blank, so validateUser is never
        // called and the attempt fails; for example, with no user picked the "Autentikasi gagal"
        // message appears without touching the repository.
        val username = selectedAuthUser.value?.userName.orEmpty()
        val validatedUser = if (username.isBlank()) null else userRepository.validateUser(username, authPasswordInput.value)

        if (validatedUser == null) {
            authErrorMessage.value = "Autentikasi gagal: pengguna atau password salah"
        } else {
            // This inner try keeps reset errors apart from login errors, so they show as a toast
            // instead of in authErrorMessage.
            try {
                // The order matters: the session is cleared and stored settings are wiped before
                // refreshLocalData, so the reads below see the values left after the reset.
                sessionManager.clear()
                AppSettingService().clearAll()
                sessionManager.refreshLocalData()

                // Update UI
                terminalId.value = sessionManager.terminalId
                lokasi.value = sessionManager.lokasi
                themeOption.value = sessionManager.themeOption
                printerName.value = sessionManager.printerName
                barcodePrinterName.value = sessionManager.barcodePrinterName
                printerWidth.value = sessionManager.printerWidth
                printerAutocut.value = sessionManager.printerSupportAutocut
                barcodePrinterWidth.value = sessionManager.barcodePrinterWidth
                fakturPrinterName.value = sessionManager.fakturPrinterName
                fakturCpl.value = sessionManager.fakturCpl
                notaTitipPrinter.value = sessionManager.notaTitipPrinter
                pph23Rate.value = sessionManager.pph23Rate
                manualPrice.value = sessionManager.manualPrice
                sellBelowLowest.value = sessionManager.sellBelowLowest
                jualStokKosong.value = sessionManager.jualStokKosong
                autoQty.value = sessionManager.autoQty
                autoDisc.value = sessionManager.autoDisc
                bukaMalam.value = sessionManager.bukaMalam
                // formatDecimal turns these numeric settings into text for the String state
                // fields.
                pointKonversi.value = formatDecimal(sessionManager.pointKonversi)
                voidSupervisorLimit.value = formatDecimal(sessionManager.voidSupervisorLimit)
                // These values can be null, so they fall back to empty strings to fit the non-null
                // String states.
                email.value = sessionManager.muEmail ?: ""
                iakPhone.value = sessionManager.iakPhone ?: ""
                iakApiKey.value = sessionManager.iakApiKey ?: ""
                pulsaUpsell.value = sessionManager.pulsaUpsell
                postpaidUpsell.value = sessionManager.postpaidUpsell
                plnUpsell.value = sessionManager.plnUpsell
                etollUpsell.value = sessionManager.etollUpsell
                dataUpsell.value = sessionManager.dataUpsell
                gameUpsell.value = sessionManager.gameUpsell
                voucherUpsell.value = sessionManager.voucherUpsell
                pgnUpsell.value = sessionManager.pgnUpsell
                emeteraiUpsell.value = sessionManager.emeteraiUpsell
                otherUpsell.value = sessionManager.otherUpsell

                showToast(scope, toastLevel, snackbarHostState, "Pengaturan telah di-reset dan data lokal dihapus.", ToastLevel.Success)
            } catch (e: Exception) {
                showToast(scope, toastLevel, snackbarHostState, "Gagal mereset pengaturan: ${e.message}", ToastLevel.Danger)
            }
            // Runs after either outcome of the reset, but only once the user has been validated.
            showAuthDialog.value = false
        }
    } catch (e: Exception) {
        // Catches errors thrown outside the inner try, such as from validateUser, and leaves the
        // dialog open showing this message.
        authErrorMessage.value = "Terjadi error saat autentikasi: ${e.message}"
    }
}
