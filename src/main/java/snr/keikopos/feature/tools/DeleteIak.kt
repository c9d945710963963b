/*
 * Clears the IAK phone and API key from both the screen state and sessionManager, blanks the ten
 * upsell settings, then calls PengaturanIak.tombstone(), reporting success or the exception
 * message in iakStatusMsg. isIAKSaving is raised first and lowered in finally, so it resets even
 * when a step throws.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState
import snr.keikopos.feature.ppob.PengaturanIak

internal suspend fun SettingScreen.deleteIak(
    isIAKSaving: MutableState<Boolean>,
    iakPhone: MutableState<String>,
    iakApiKey: MutableState<String>,
    iakStatusMsg: MutableState<String>,
) {
    isIAKSaving.value = true
    try {
        // The screen fields are cleared before the session values, so if a later step throws, the
        // fields stay empty while the status message reports failure.
        iakPhone.value = ""
        iakApiKey.value = ""
        sessionManager.iakPhone = null
        sessionManager.iakApiKey = null
        sessionManager.pulsaUpsell = ""
        sessionManager.postpaidUpsell = ""
        sessionManager.plnUpsell = ""
        sessionManager.etollUpsell = ""
        sessionManager.dataUpsell = ""
        sessionManager.gameUpsell = ""
        sessionManager.voucherUpsell = ""
        sessionManager.pgnUpsell = ""
        sessionManager.emeteraiUpsell = ""
        sessionManager.otherUpsell = ""
        PengaturanIak.tombstone()
        iakStatusMsg.value = "IAK berhasil dihapus."
    } catch (e: Exception) {
        iakStatusMsg.value = "Gagal menghapus IAK: ${e.message}"
    } finally {
        isIAKSaving.value = false
    }
}
