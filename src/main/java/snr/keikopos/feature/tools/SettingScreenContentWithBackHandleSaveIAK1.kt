/*
 * Saves the IAK and OCR settings and the upsell amounts from the settings form into
 * sessionManager, then persists them through PengaturanIak. It reports the result in iakStatusMsg.
 * Text fields are copied as they are. Each upsell field is parsed as a number, and when it cannot
 * be parsed the stored value is kept. isIAKSaving is true for the whole call, which lets the UI
 * show a busy state.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState
import snr.keikopos.feature.ppob.PengaturanIak

internal suspend fun SettingScreen.handleSaveIAK(
    isIAKSaving: MutableState<Boolean>,
    iakPhone: MutableState<String>,
    iakApiKey: MutableState<String>,
    ocrApiKey: MutableState<String>,
    ocrModel: MutableState<String>,
    ocrProviders: MutableState<String>,
    ocrBaseUrl: MutableState<String>,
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
    iakStatusMsg: MutableState<String>
) {
    // Parses the UI value; if it isn't numeric, falls back to the persisted value when that is not blank.
    fun toDoubleOrNullPrefer(uiValue: String, persisted: String?): Double? =
        uiValue.unformatNumber().toDoubleOrNull()
            ?: if (persisted.isNullOrBlank()) null else persisted.toDoubleOrNull()

    // This is set before the try so that the finally block clears it on success and on failure
    // alike.
    isIAKSaving.value = true
    try {
        // These fields are stored without any checks, so an empty UI value overwrites the stored
        // one.
        sessionManager.iakPhone = iakPhone.value
        sessionManager.iakApiKey = iakApiKey.value
        sessionManager.ocrApiKey = ocrApiKey.value
        sessionManager.ocrModel = ocrModel.value
        sessionManager.ocrProviders = ocrProviders.value
        sessionManager.ocrBaseUrl = ocrBaseUrl.value

        // Example: a UI value that parses to 2000 is stored as "2000.0" through Double.toString.
        // If the UI value does not parse, a stored "1500" comes back as "1500.0". If neither
        // parses, the elvis keeps the stored string unchanged.
        sessionManager.pulsaUpsell = toDoubleOrNullPrefer(pulsaUpsell.value, sessionManager.pulsaUpsell)?.toString() ?: sessionManager.pulsaUpsell
        sessionManager.postpaidUpsell = toDoubleOrNullPrefer(postpaidUpsell.value, sessionManager.postpaidUpsell)?.toString() ?: sessionManager.postpaidUpsell
        sessionManager.plnUpsell = toDoubleOrNullPrefer(plnUpsell.value, sessionManager.plnUpsell)?.toString() ?: sessionManager.plnUpsell
        sessionManager.etollUpsell = toDoubleOrNullPrefer(etollUpsell.value, sessionManager.etollUpsell)?.toString() ?: sessionManager.etollUpsell
        sessionManager.dataUpsell = toDoubleOrNullPrefer(dataUpsell.value, sessionManager.dataUpsell)?.toString() ?: sessionManager.dataUpsell
        sessionManager.gameUpsell = toDoubleOrNullPrefer(gameUpsell.value, sessionManager.gameUpsell)?.toString() ?: sessionManager.gameUpsell
        sessionManager.voucherUpsell = toDoubleOrNullPrefer(voucherUpsell.value, sessionManager.voucherUpsell)?.toString() ?: sessionManager.voucherUpsell
        sessionManager.pgnUpsell = toDoubleOrNullPrefer(pgnUpsell.value, sessionManager.pgnUpsell)?.toString() ?: sessionManager.pgnUpsell
        sessionManager.emeteraiUpsell = toDoubleOrNullPrefer(emeteraiUpsell.value, sessionManager.emeteraiUpsell)?.toString() ?: sessionManager.emeteraiUpsell
        sessionManager.otherUpsell = toDoubleOrNullPrefer(otherUpsell.value, sessionManager.otherUpsell)?.toString() ?: sessionManager.otherUpsell

        // This must run after all the sessionManager assignments above, because the object it
        // saves is built from the session's current values.
        PengaturanIak.dariSesi(sessionManager).simpan()
        iakStatusMsg.value = "IAK berhasil disimpan."
    } catch (e: Exception) {
        // Any exception thrown by the steps above ends up here, and its message is shown to the
        // user.
        iakStatusMsg.value = "Gagal menyimpan IAK: ${e.message}"
    } finally {
        isIAKSaving.value = false
    }
}
