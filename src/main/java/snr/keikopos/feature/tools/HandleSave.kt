/*
 * Saves the settings screen's edited values, but only after two checks pass. First, when the
 * operation mode uses a local server, that server must answer within five seconds. Second, a
 * changed terminal ID must not already belong to another device. The values then move from the
 * Compose MutableState holders into the session manager, a fresh AppSettingService and
 * PrefixNomorSetting, and text that cannot be parsed as a number is replaced by a fixed default.
 * Leaving a local-server mode stops the running server, and the repository switcher is reset so
 * repositories are built again. The terminal ID is written to the device last, and the final toast
 * reports whether that step worked.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.PrefixNomorSetting
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReceiptFormat
import snr.keikopos.services.ModeKoneksi
import snr.keikopos.services.ServerManager
import snr.keikopos.services.TerminalIdPerangkat
import snr.keikopos.shared.repository.AppErrorLog

/**
 * Must be called from a coroutine because it suspends during the timeout-wrapped reachability
 * check. Each MutableState is read for its current value, and only isSaving and terminalIdError
 * are written back.
 */
internal suspend fun handleSave(
    settingScreen: SettingScreen,
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    operationMode: androidx.compose.runtime.MutableState<String>,
    localServerIp: androidx.compose.runtime.MutableState<String>,
    toastLevel: androidx.compose.runtime.MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState,
    terminalId: MutableState<String>,
    terminalIdError: MutableState<String?>,
    lokasi: MutableState<String>,
    multiLokasi: MutableState<Boolean>,
    themeOption: MutableState<String>,
    styleVariant: MutableState<String>,
    layoutMode: MutableState<String>,
    barcodePrinterName: MutableState<String>,
    printerName: MutableState<String>,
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
    flexiblePrice: MutableState<Boolean>,
    wajibSalesOrder: MutableState<Boolean>,
    multiSelect: MutableState<Boolean>,
    tampilkanStokPencarian: MutableState<Boolean>,
    stokAwalStatus: MutableState<String>,
    peringatanPiutang: MutableState<Boolean>,
    autoQty: MutableState<Boolean>,
    autoSatuan: MutableState<Boolean>,
    autoDisc: MutableState<Boolean>,
    bukaMalam: MutableState<Boolean>,
    pointKonversi: MutableState<String>,
    prefixCustomer: MutableState<String>,
    prefixSupplier: MutableState<String>,
    voidSupervisorLimit: MutableState<String>,
    printerFormat: MutableState<String>,
    mediumCpl: MutableState<String>,
    mediumLenNama: MutableState<String>,
    mediumIpp: MutableState<String>,
    posLf: MutableState<String>,
    mediumLf: MutableState<String>,
    wartelCpl: MutableState<String>,
    wartelLenNama: MutableState<String>,
    wartelIpp: MutableState<String>,
    wartelLf: MutableState<String>,
    kitchenLf: MutableState<String>,
    etiketLf: MutableState<String>,
    promoText: MutableState<String>,
    kreditNotaTitle: MutableState<String>,
    kitchenPrinterName: MutableState<String>,
    usePpn: MutableState<String>,
    tipePpn: MutableState<String>,
    supportCashDrawer: MutableState<Boolean>,
    cashDrawerOpenWithoutPrint: MutableState<Boolean>,
    supportPoleDisplay: MutableState<Boolean>,
    poleDisplayComPort: MutableState<String>,
    email: MutableState<String>,
    cloudServerUrl: MutableState<String>,
    deviceId: MutableState<String>,
    // Upsell fields
    pulsaUpsell: MutableState<String>,
    postpaidUpsell: MutableState<String>,
    plnUpsell: MutableState<String>,
    etollUpsell: MutableState<String>,
    dataUpsell: MutableState<String>,
    gameUpsell: MutableState<String>,
    voucherUpsell: MutableState<String>,
    pgnUpsell: MutableState<String>,
    emeteraiUpsell: MutableState<String>,
    otherUpsell: MutableState<String>
) {
    // Set before any check so the screen can show a busy state; the finally block clears it on
    // every exit, including the early returns below.
    isSaving.value = true
    try {
        // Only modes for which memakaiServerLokal returns true need the connectivity check; every
        // other mode goes straight to terminal ID validation.
        if (ModeKoneksi.memakaiServerLokal(operationMode.value)) {
            if (localServerIp.value.isNotBlank()) {
                // The scheme is always http and the port is always 8080; the IP text is inserted
                // exactly as typed, without trimming.
                val baseUrl = "http://${localServerIp.value}:8080"
                showToast(scope, toastLevel, snackbarHostState, "Mengecek koneksi ke $baseUrl...", ToastLevel.Info)
                // Waits at most 5000 ms, and a timeout returns null, which is mapped to false, so
                // a slow server is treated the same as an unreachable one.
                val isConnected = withTimeoutOrNull(5000.toDuration(DurationUnit.MILLISECONDS)) {
                    isServerReachable(baseUrl)
                } ?: false
                if (!isConnected) {
                    showToast(scope, toastLevel, snackbarHostState, "Gagal terhubung ke $baseUrl. Pengaturan tidak disimpan.", ToastLevel.Danger)
                    // Returns before any setting is written, so a failed connection leaves the
                    // stored configuration untouched.
                    return
                }
            } else {
                // Reached when the IP is empty or only whitespace in a local-server mode; as
                // above, nothing has been saved yet.
                showToast(scope, toastLevel, snackbarHostState, "IP Server Lokal tidak boleh kosong untuk mode LOCAL_LAN", ToastLevel.Danger)
                return
            }
        }

        // Trimmed so that surrounding spaces alone do not count as a change; the stored value is
        // trimmed too before comparing.
        val newTerminalId = terminalId.value.trim()
        
        // === PRE-SAVE CHECK: Validasi Terminal ID sebelum commit ===
        // Bandingkan dengan Terminal ID yang tersimpan di session
        val currentTerminalIdFromDB = settingScreen.sessionManager.terminalId
        // The conflict lookup runs only when the ID differs from the session's, so an unchanged ID
        // is never checked against other devices.
        if (newTerminalId != currentTerminalIdFromDB.trim()) {
            // Terminal ID berubah, cek apakah tidak bentrok dengan perangkat lain
            val deviceRepo = RepositoryHelper.getBoundedDeviceRepository()
            // A match is a conflict only when it belongs to a different deviceId; finding this
            // device's own record under the ID is allowed.
            val existingDevice = deviceRepo.getByTerminalId(newTerminalId)
            
            // Hanya block jika ada perangkat LAIN dengan Terminal ID yang sama
            if (existingDevice != null && existingDevice.deviceId != settingScreen.sessionManager.deviceId) {
                // Uses the fallback text "lain" in the message when the conflicting device has no
                // stored name.
                val deviceName = existingDevice.deviceName ?: "lain"
                // Stored in terminalIdError so the field can show the message; it is cleared again
                // once validation passes.
                terminalIdError.value = "Terminal ID '$newTerminalId' sudah digunakan oleh perangkat '$deviceName'"
                // Show snackbar error
                showToast(scope, toastLevel, snackbarHostState, terminalIdError.value!!, ToastLevel.Danger)
                return  // ⚠️ BLOCK PENYIMPANAN
            }
        }
        
        // Clear error jika validation pass
        terminalIdError.value = null
        
        // From here on each assignment takes effect at once and nothing is rolled back, so an
        // exception further down reaches the catch with part of the settings already saved.
        settingScreen.sessionManager.lokasi = lokasi.value
        settingScreen.sessionManager.multiLokasi = multiLokasi.value
        settingScreen.sessionManager.themeOption = themeOption.value
        settingScreen.sessionManager.styleVariant = styleVariant.value
        settingScreen.sessionManager.layoutMode = layoutMode.value
        settingScreen.sessionManager.barcodePrinterName = barcodePrinterName.value
        settingScreen.sessionManager.printerName = printerName.value
        settingScreen.sessionManager.printerWidth = printerWidth.value
        settingScreen.sessionManager.printerSupportAutocut = printerAutocut.value
        settingScreen.sessionManager.barcodePrinterWidth = barcodePrinterWidth.value
        settingScreen.sessionManager.fakturPrinterName = fakturPrinterName.value
        settingScreen.sessionManager.fakturCpl = fakturCpl.value
        settingScreen.sessionManager.notaTitipPrinter = notaTitipPrinter.value
        settingScreen.sessionManager.pph23Rate = pph23Rate.value
        settingScreen.sessionManager.manualPrice = manualPrice.value
        settingScreen.sessionManager.sellBelowLowest = sellBelowLowest.value
        settingScreen.sessionManager.jualStokKosong = jualStokKosong.value
        settingScreen.sessionManager.flexiblePrice = flexiblePrice.value
        settingScreen.sessionManager.wajibSalesOrder = wajibSalesOrder.value
        settingScreen.sessionManager.multiSelect = multiSelect.value
        settingScreen.sessionManager.tampilkanStokPencarian = tampilkanStokPencarian.value
        settingScreen.sessionManager.stokAwalStatus = stokAwalStatus.value
        settingScreen.sessionManager.peringatanPiutang = peringatanPiutang.value
        settingScreen.sessionManager.autoQty = autoQty.value
        settingScreen.sessionManager.autoSatuan = autoSatuan.value
        settingScreen.sessionManager.autoDisc = autoDisc.value
        settingScreen.sessionManager.bukaMalam = bukaMalam.value
        // Formatting is stripped before parsing; empty or unparsable text becomes 0.0 instead of
        // failing the save.
        settingScreen.sessionManager.pointKonversi = pointKonversi.value.unformatNumber().toDoubleOrNull() ?: 0.0
        // Numbering prefixes are stored through PrefixNomorSetting rather than on the session
        // manager.
        PrefixNomorSetting.simpanCustomerAsync(prefixCustomer.value)
        PrefixNomorSetting.simpanSupplierAsync(prefixSupplier.value)
        settingScreen.sessionManager.voidSupervisorLimit = voidSupervisorLimit.value.unformatNumber().toDoubleOrNull() ?: 0.0
        // valueOf throws for a name that is not a ReceiptFormat constant, and that case falls back
        // to POS.
        val format = try { ReceiptFormat.valueOf(printerFormat.value) } catch (e: Exception) { ReceiptFormat.POS }
        settingScreen.sessionManager.printerFormat = format
        
        // A new AppSettingService is created for every save. These fields are parsed with
        // toIntOrNull directly, without unformatNumber, so any non-integer text takes the default
        // shown; for example "abc" for wartelCpl stores 42.
        val appSet = AppSettingService()
        appSet.mediumCpl = mediumCpl.value.toIntOrNull() ?: 84
        appSet.mediumLenNama = mediumLenNama.value.toIntOrNull() ?: 30
        appSet.mediumIpp = mediumIpp.value.toIntOrNull() ?: 10
        appSet.posLf = posLf.value.toIntOrNull() ?: 1
        appSet.mediumLf = mediumLf.value.toIntOrNull() ?: 1
        appSet.wartelCpl = wartelCpl.value.toIntOrNull() ?: 42
        appSet.wartelLenNama = wartelLenNama.value.toIntOrNull() ?: 18
        appSet.wartelIpp = wartelIpp.value.toIntOrNull() ?: 15
        appSet.wartelLf = wartelLf.value.toIntOrNull() ?: 1
        appSet.kitchenLf = kitchenLf.value.toIntOrNull() ?: 1
        appSet.etiketLf = etiketLf.value.toIntOrNull() ?: 2
        appSet.promoText = promoText.value
        appSet.kreditNotaTitle = kreditNotaTitle.value
        appSet.kitchenPrinterName = kitchenPrinterName.value
        // The PPN choices are written as raw strings under the keys ppn_flag and tipe_ppn, with no
        // validation.
        appSet.setItem("ppn_flag", usePpn.value)
        appSet.setItem("tipe_ppn", tipePpn.value)

        settingScreen.sessionManager.supportCashDrawer = supportCashDrawer.value
        settingScreen.sessionManager.cashDrawerOpenWithoutPrint = cashDrawerOpenWithoutPrint.value
        settingScreen.sessionManager.supportPoleDisplay = supportPoleDisplay.value
        settingScreen.sessionManager.poleDisplayComPort = poleDisplayComPort.value

        settingScreen.sessionManager.muEmail = email.value
        // The previous mode must be read before it is overwritten on the next line, because the
        // shutdown check compares the old mode with the new one.
        val modeSebelumnya = settingScreen.sessionManager.operationMode
        settingScreen.sessionManager.operationMode = operationMode.value
        // Kalau TIDAK LAGI memakai server lokal, server yang terlanjur jalan dimatikan dan
        // layanannya dicabut.
        if (ModeKoneksi.memakaiServerLokal(modeSebelumnya) &&
            !ModeKoneksi.memakaiServerLokal(operationMode.value)
        ) {
            // stopServer runs inline, while stopLocalServerService is launched in scope and not
            // awaited, so the save continues and the success toast can appear before the service
            // is removed.
            ServerManager.stopServer()
            showToast(
                scope, toastLevel, snackbarHostState,
                "Server lokal dihentikan dan layanannya dicabut (mode = ${operationMode.value})",
                ToastLevel.Info
            )
            scope.launch { stopLocalServerService() }
        }

        // Saved regardless of mode, so switching modes keeps the other mode's address for later
        // use.
        settingScreen.sessionManager.localServerIp = localServerIp.value
        settingScreen.sessionManager.cloudServerUrl = cloudServerUrl.value
        settingScreen.sessionManager.deviceId = deviceId.value
        
        // Reset switcher agar repositories dibuat ulang
        RepositoryHelper.resetSwitcher()
        
        // Save Upsell Fields
        settingScreen.sessionManager.pulsaUpsell = pulsaUpsell.value.unformatNumber()
        // Upsell values are stored as unformatted strings, not parsed into numbers as
        // pointKonversi and voidSupervisorLimit are.
        settingScreen.sessionManager.postpaidUpsell = postpaidUpsell.value.unformatNumber()
        settingScreen.sessionManager.plnUpsell = plnUpsell.value.unformatNumber()
        settingScreen.sessionManager.etollUpsell = etollUpsell.value.unformatNumber()
        settingScreen.sessionManager.dataUpsell = dataUpsell.value.unformatNumber()
        settingScreen.sessionManager.gameUpsell = gameUpsell.value.unformatNumber()
        settingScreen.sessionManager.voucherUpsell = voucherUpsell.value.unformatNumber()
        settingScreen.sessionManager.pgnUpsell = pgnUpsell.value.unformatNumber()
        settingScreen.sessionManager.emeteraiUpsell = emeteraiUpsell.value.unformatNumber()
        settingScreen.sessionManager.otherUpsell = otherUpsell.value.unformatNumber()

        // Simpan Terminal ID ke perangkat, hanya jika Terminal ID berubah
        var terminalIdSuccessfullySaved = false
        // A blank new ID is never written and falls through to the else branch, which counts it as
        // success; only a non-blank ID that differs from the session's is saved.
        if (newTerminalId.isNotBlank() && newTerminalId != settingScreen.sessionManager.terminalId.trim()) {
            // runCatching keeps a failure here from reaching the outer catch, so the rest of the
            // settings still count as saved and only this step is reported as failed.
            val result = runCatching { TerminalIdPerangkat.simpan(newTerminalId) }
            result.exceptionOrNull()?.let { ex ->
                val msg = "[SettingScreen] Gagal menyimpan Terminal ID '$newTerminalId': ${ex.message}"
                // The failure is printed and also reported to AppErrorLog with the PENGATURAN
                // category, the TerminalIdPerangkat source and the exception's class name.
                println(msg)
                AppErrorLog.lapor(
                    "PENGATURAN", "TerminalIdPerangkat",
                    "Gagal menyimpan Terminal ID '$newTerminalId': ${ex.message}", ex::class.simpleName
                )
            }
            // A thrown exception gives false, and on success the value from simpan is used
            // directly, so simpan returning false also leads to the warning toast.
            terminalIdSuccessfullySaved = result.getOrDefault(false)
        } else {
            // Terminal ID tidak berubah, anggap sukses
            terminalIdSuccessfullySaved = true
        }

        // The outcome decides only which toast is shown; every other setting has already been
        // written either way.
        if (terminalIdSuccessfullySaved) {
            showToast(scope, toastLevel, snackbarHostState, "Pengaturan berhasil disimpan.", ToastLevel.Success)
        } else {
            // Pengaturan tersimpan, tetapi Terminal ID gagal disimpan
            showToast(scope, toastLevel, snackbarHostState, "Pengaturan tersimpan, tetapi Terminal ID gagal disimpan ke perangkat ini (tetap '${settingScreen.sessionManager.terminalId}'). Coba simpan lagi saat server lokal/cloud bisa dihubungi.", ToastLevel.Danger)
        }
    } catch (ex: Exception) {
        // Catches exceptions from any step after the checks; the message includes the exception
        // text, which may be null.
        showToast(scope, toastLevel, snackbarHostState, "Gagal menyimpan pengaturan: ${ex.message}", ToastLevel.Danger)
    } finally {
        // Runs after every return and exception, so the busy state can never stay stuck on.
        isSaving.value = false
    }
}
