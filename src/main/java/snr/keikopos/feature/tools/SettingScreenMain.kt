/*
 * Builds the settings form. Each setting lives in its own MutableState, seeded once from
 * SessionManager or AppSettingService when the screen enters composition, and edits change only
 * those states. Values are written back through buttons. Simpan passes most states to handleSave,
 * and the store identity button calls the SessionManager setters directly. The connection, upload,
 * IAK, OCR and reset buttons launch helpers that receive the states they need. The companion gives
 * those helpers plain get and set access to the states, and the private composables at the end lay
 * out cards, rows, text fields, switches and dropdowns over a MutableState.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.launch
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.transaksi.pembelian.ocr.angkaFaktur
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatInputNumber
import snr.keikopos.hardware.getPrinterManager
import snr.keikopos.models.ReceiptFormat
import snr.keikopos.services.ModeKoneksi
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.UserRepository
import snr.keikopos.util.BackHandler

/** Satu pilihan kartu di pemilih Style / Mode Tampilan: [kunci] yang disimpan, [judul] yang tampil. */
data class OpsiGaya(val kunci: String, val judul: String)

/**
 * Teks isian angka ("2.000", "Rp 1.500,5") menjadi teks polos ("2000", "1500.5"); kosong tetap
 * kosong, teks yang bukan angka dikembalikan apa adanya.
 */
internal fun String.unformatNumber(): String = if (isBlank()) "" else angkaFaktur(this)?.let { formatInputNumber(it) } ?: this

/**
 * Pengaturan aplikasi: identitas toko, perangkat & lokasi, tampilan, printer, aturan kasir,
 * perangkat kasir, koneksi (mode, IP server lokal, server cloud), PPOB (IAK) dan OCR, serta reset.
 * Semua nilai dibaca dan ditulis lewat [SessionManager] / [AppSettingService]; penyimpanan utama
 * memakai [handleSave].
 */
class SettingScreen : Screen {

    /**
     * Fetched through getInstance on every access rather than kept as a field of the screen.
     */
    val sessionManager: SessionManager get() = SessionManager.getInstance()

    @Composable
    override fun Content() {
        // LocalNavigator.current may be null; the safe call then makes back do nothing.
        val navigator = LocalNavigator.current
        CommonGradientBackground { ContentWithBack { navigator?.pop() } }
    }

    /**
     * Kept apart from Content so the form can be embedded with any back action; the back handler
     * and the top bar share onBack.
     */
    @Composable
    fun ContentWithBack(onBack: () -> Unit) {
        BackHandler { onBack() }
        val sm = sessionManager
        // Remembered so one instance serves every recomposition; the kitchen printer, layout
        // numbers, promo text and raw keys below are read from it.
        val app = remember { AppSettingService() }
        val scope = rememberCoroutineScope()
        val snackbar = remember { SnackbarHostState() }
        // Shared by every toast: the snackbar host reads it at render time, and the helpers
        // receive it together with snackbar.
        val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
        // Read once when the screen enters composition; every printer dropdown lists these same
        // names.
        val printers = remember { getPrinterManager().getAvailablePrinters() }

        // Identitas toko
        val storeName = ingat { sm.storeName }
        val storeAddress = ingat { sm.storeAddress }
        val storePhone = ingat { sm.storePhone }
        val storeNpwp = ingat { sm.storeNpwp }
        // Perangkat & tampilan
        val terminalId = ingat { sm.terminalId }
        // Starts as null and is rendered under the device row when non-null; on this screen only
        // handleSave receives it.
        val terminalIdError = ingat<String?> { null }
        val deviceId = ingat { sm.deviceId }
        val lokasi = ingat { sm.lokasi }
        val multiLokasi = ingat { sm.multiLokasi }
        // themeOption, styleVariant and layoutMode are edited through the Tema dropdown and the
        // two pickers, and reach handleSave through Simpan.
        val themeOption = ingat { sm.themeOption }
        val styleVariant = ingat { sm.styleVariant }
        val layoutMode = ingat { sm.layoutMode }
        // Printer
        val printerName = ingat { sm.printerName }
        val printerWidth = ingat { sm.printerWidth }
        val printerAutocut = ingat { sm.printerSupportAutocut }
        // Holds the enum's name so the dropdown over ReceiptFormat entry names can edit it; the
        // state never holds the enum itself.
        val printerFormat = ingat { sm.printerFormat.name }
        val barcodePrinterName = ingat { sm.barcodePrinterName }
        val barcodePrinterWidth = ingat { sm.barcodePrinterWidth }
        val fakturPrinterName = ingat { sm.fakturPrinterName }
        val fakturCpl = ingat { sm.fakturCpl }
        val notaTitipPrinter = ingat { sm.notaTitipPrinter }
        val kitchenPrinterName = ingat { app.kitchenPrinterName }
        // Numeric settings become text for the text fields, e.g. 40 becomes "40". Anything typed
        // in stays text in the state.
        val mediumCpl = ingat { app.mediumCpl.toString() }
        val mediumLenNama = ingat { app.mediumLenNama.toString() }
        val mediumIpp = ingat { app.mediumIpp.toString() }
        val posLf = ingat { app.posLf.toString() }
        val mediumLf = ingat { app.mediumLf.toString() }
        val wartelCpl = ingat { app.wartelCpl.toString() }
        val wartelLenNama = ingat { app.wartelLenNama.toString() }
        val wartelIpp = ingat { app.wartelIpp.toString() }
        val wartelLf = ingat { app.wartelLf.toString() }
        val kitchenLf = ingat { app.kitchenLf.toString() }
        val etiketLf = ingat { app.etiketLf.toString() }
        val promoText = ingat { app.promoText }
        val kreditNotaTitle = ingat { app.kreditNotaTitle }
        // Aturan kasir
        val pph23Rate = ingat { sm.pph23Rate }
        val manualPrice = ingat { sm.manualPrice }
        val sellBelowLowest = ingat { sm.sellBelowLowest }
        val jualStokKosong = ingat { sm.jualStokKosong }
        val flexiblePrice = ingat { sm.flexiblePrice }
        val wajibSalesOrder = ingat { sm.wajibSalesOrder }
        val multiSelect = ingat { sm.multiSelect }
        val tampilkanStokPencarian = ingat { sm.tampilkanStokPencarian }
        val stokAwalStatus = ingat { sm.stokAwalStatus }
        val peringatanPiutang = ingat { sm.peringatanPiutang }
        val autoQty = ingat { sm.autoQty }
        val autoSatuan = ingat { sm.autoSatuan }
        val autoDisc = ingat { sm.autoDisc }
        val bukaMalam = ingat { sm.bukaMalam }
        // Held as formatDecimal display text rather than as a number.
        val pointKonversi = ingat { formatDecimal(sm.pointKonversi) }
        val voidSupervisorLimit = ingat { formatDecimal(sm.voidSupervisorLimit) }
        // Read by raw key from AppSettingService; a missing key becomes an empty field rather than
        // null.
        val prefixCustomer = ingat { app.getItem("prefix_customer").orEmpty() }
        val prefixSupplier = ingat { app.getItem("prefix_supplier").orEmpty() }
        // Edited through dropdowns of "0"/"1" and INCLUDED/EXCLUDED; the state holds the chosen
        // string as is.
        val usePpn = ingat { app.getItem("ppn_flag").orEmpty() }
        val tipePpn = ingat { app.getItem("tipe_ppn").orEmpty() }
        // Perangkat kasir
        val supportCashDrawer = ingat { sm.supportCashDrawer }
        val cashDrawerOpenWithoutPrint = ingat { sm.cashDrawerOpenWithoutPrint }
        val supportPoleDisplay = ingat { sm.supportPoleDisplay }
        val poleDisplayComPort = ingat { sm.poleDisplayComPort }
        // Koneksi
        val operationMode = ingat { sm.operationMode }
        val localServerIp = ingat { sm.localServerIp }
        val cloudServerUrl = ingat { sm.cloudServerUrl }
        // muEmail may be null, so the field gets an empty string instead.
        val email = ingat { sm.muEmail.orEmpty() }
        // PPOB & OCR
        val iakPhone = ingat { sm.iakPhone.orEmpty() }
        val iakApiKey = ingat { sm.iakApiKey.orEmpty() }
        val pulsaUpsell = ingat { sm.pulsaUpsell }
        val postpaidUpsell = ingat { sm.postpaidUpsell }
        val plnUpsell = ingat { sm.plnUpsell }
        val etollUpsell = ingat { sm.etollUpsell }
        val dataUpsell = ingat { sm.dataUpsell }
        val gameUpsell = ingat { sm.gameUpsell }
        val voucherUpsell = ingat { sm.voucherUpsell }
        val pgnUpsell = ingat { sm.pgnUpsell }
        val emeteraiUpsell = ingat { sm.emeteraiUpsell }
        val otherUpsell = ingat { sm.otherUpsell }
        val ocrApiKey = ingat { sm.ocrApiKey }
        val ocrModel = ingat { sm.ocrModel }
        val ocrProviders = ingat { sm.ocrProviders }
        val ocrBaseUrl = ingat { sm.ocrBaseUrl }
        // Status proses
        val isSaving = ingat { false }
        // The upload button is disabled and relabelled while this is true; the state is handed to
        // uploadDatabaseToCloud.
        val isUploading = ingat { false }
        // Shared by the Simpan IAK and Hapus IAK helpers; Hapus IAK is disabled while it is true.
        val isIAKSaving = ingat { false }
        // Status text from the IAK helpers, shown under the IAK buttons when it is not blank.
        val iakStatusMsg = ingat { "" }
        // The OCR button sets this to true itself before its coroutine starts, then hands it to
        // saveOcrSettingsToServer.
        val isOcrServerSaving = ingat { false }
        // Shown under the OCR button when it is not blank; saveOcrSettingsToServer receives it.
        val ocrServerMsg = ingat { "" }
        // Dialog otorisasi reset
        val showAuthDialog = ingat { false }
        val authUsers = ingat { emptyList<UserEntity>() }
        val selectedAuthUser = ingat<UserEntity?> { null }
        val authPasswordInput = ingat { "" }
        val authErrorMessage = ingat<String?> { null }

        // Arguments are positional, and many share the type MutableState<String> or
        // MutableState<Boolean>. Swapping two still compiles but pairs a state with the wrong
        // setting, so the order must follow handleSave's parameter list.
        val simpan: () -> Unit = {
            scope.launch {
                // Store identity, the IAK phone and key, the OCR fields and the status flags other
                // than isSaving are not passed here; their own buttons deal with them.
                handleSave(
                    this@SettingScreen, scope, isSaving, operationMode, localServerIp, toastLevel, snackbar,
                    terminalId, terminalIdError, lokasi, multiLokasi, themeOption, styleVariant, layoutMode,
                    barcodePrinterName, printerName, printerWidth, printerAutocut, barcodePrinterWidth,
                    fakturPrinterName, fakturCpl, notaTitipPrinter, pph23Rate, manualPrice, sellBelowLowest,
                    jualStokKosong, flexiblePrice, wajibSalesOrder, multiSelect, tampilkanStokPencarian,
                    stokAwalStatus, peringatanPiutang, autoQty, autoSatuan, autoDisc, bukaMalam, pointKonversi,
                    prefixCustomer, prefixSupplier, voidSupervisorLimit, printerFormat, mediumCpl, mediumLenNama,
                    mediumIpp, posLf, mediumLf, wartelCpl, wartelLenNama, wartelIpp, wartelLf, kitchenLf, etiketLf,
                    promoText, kreditNotaTitle, kitchenPrinterName, usePpn, tipePpn, supportCashDrawer,
                    cashDrawerOpenWithoutPrint, supportPoleDisplay, poleDisplayComPort, email, cloudServerUrl,
                    deviceId, pulsaUpsell, postpaidUpsell, plnUpsell, etollUpsell, dataUpsell, gameUpsell,
                    voucherUpsell, pgnUpsell, emeteraiUpsell, otherUpsell,
                )
            }
        }

        // The Box lets the snackbar host overlay the bottom of the form.
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                // Disabled while isSaving is true, so a second tap cannot launch another
                // handleSave during that time.
                CommonTopAppBar(title = "Pengaturan", subtitle = "Toko, perangkat, printer, koneksi", onBack = onBack, actions = {
                    CustomButton(text = "Simpan", onClick = simpan, icon = Icons.Default.Save, isLoading = isSaving.value, enabled = !isSaving.value)
                })
                // The whole form scrolls as one column, so sections must not contain lazy lists
                // without a height bound.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(CommonUiDimens.spacingMd),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                ) {
                    Bagian("Identitas Toko") {
                        Isian("Nama toko", storeName)
                        Isian("Alamat", storeAddress)
                        Baris { Isian("Telepon", storePhone, Modifier.weight(1f)); Isian("NPWP", storeNpwp, Modifier.weight(1f)) }
                        // Writes the four identity fields straight to SessionManager, trimmed
                        // (e.g. "  ABC " becomes "ABC"), then shows a success toast. Simpan does
                        // not include these fields.
                        CustomOutlinedButton(text = "Simpan Identitas Toko", onClick = {
                            sm.setStoreName(storeName.value.trim())
                            sm.setStoreAddress(storeAddress.value.trim())
                            sm.setStorePhone(storePhone.value.trim())
                            sm.setStoreNpwp(storeNpwp.value.trim())
                            showToast(scope, toastLevel, snackbar, "Identitas toko disimpan.", ToastLevel.Success)
                        })
                    }
                    Bagian("Perangkat & Tampilan") {
                        Baris { Isian("Terminal ID", terminalId, Modifier.weight(1f)); Isian("Device ID", deviceId, Modifier.weight(1f)) }
                        terminalIdError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                        Baris { Isian("Lokasi", lokasi, Modifier.weight(1f)); Saklar("Multi lokasi", multiLokasi, Modifier.weight(1f)) }
                        // The options are the literal strings stored in themeOption.
                        Pilihan("Tema", themeOption, listOf("system", "light", "dark"))
                        // The two pickers receive the current value and a setter instead of the
                        // MutableState.
                        PemilihGaya(styleVariant.value) { styleVariant.value = it }
                        PemilihModeTampilan(layoutMode.value) { layoutMode.value = it }
                    }
                    Bagian("Printer") {
                        // Paper width options are strings, matching the String state the dropdown
                        // edits.
                        Baris { Pilihan("Printer struk", printerName, printers, Modifier.weight(2f)); Pilihan("Lebar (mm)", printerWidth, listOf("58", "80"), Modifier.weight(1f)) }
                        Baris { Pilihan("Format struk", printerFormat, ReceiptFormat.entries.map { it.name }, Modifier.weight(1f)); Saklar("Potong otomatis", printerAutocut, Modifier.weight(1f)) }
                        Baris { Pilihan("Printer barcode", barcodePrinterName, printers, Modifier.weight(2f)); Pilihan("Lebar (mm)", barcodePrinterWidth, listOf("58", "80"), Modifier.weight(1f)) }
                        // The invoice CPL is free text, unlike the dropdown beside it.
                        Baris { Pilihan("Printer faktur", fakturPrinterName, printers, Modifier.weight(2f)); Isian("CPL faktur", fakturCpl, Modifier.weight(1f)) }
                        Baris { Pilihan("Printer nota titip", notaTitipPrinter, printers, Modifier.weight(1f)); Pilihan("Printer dapur", kitchenPrinterName, printers, Modifier.weight(1f)) }
                        // Four equal weights split the row; the medium and wartel rows mirror each
                        // other field by field.
                        Baris { Isian("Medium CPL", mediumCpl, Modifier.weight(1f)); Isian("Medium nama", mediumLenNama, Modifier.weight(1f)); Isian("Medium item/hal", mediumIpp, Modifier.weight(1f)); Isian("Medium LF", mediumLf, Modifier.weight(1f)) }
                        Baris { Isian("Wartel CPL", wartelCpl, Modifier.weight(1f)); Isian("Wartel nama", wartelLenNama, Modifier.weight(1f)); Isian("Wartel item/hal", wartelIpp, Modifier.weight(1f)); Isian("Wartel LF", wartelLf, Modifier.weight(1f)) }
                        Baris { Isian("POS LF", posLf, Modifier.weight(1f)); Isian("Dapur LF", kitchenLf, Modifier.weight(1f)); Isian("Etiket LF", etiketLf, Modifier.weight(1f)) }
                        Isian("Teks promo struk", promoText)
                        Isian("Judul nota kredit", kreditNotaTitle)
                    }
                    Bagian("Aturan Kasir") {
                        Baris { Saklar("Harga manual", manualPrice, Modifier.weight(1f)); Saklar("Jual di bawah harga terendah", sellBelowLowest, Modifier.weight(1f)); Saklar("Harga fleksibel", flexiblePrice, Modifier.weight(1f)) }
                        Baris { Saklar("Wajib sales order", wajibSalesOrder, Modifier.weight(1f)); Saklar("Pilih banyak", multiSelect, Modifier.weight(1f)); Saklar("Stok di pencarian", tampilkanStokPencarian, Modifier.weight(1f)) }
                        Baris { Saklar("Peringatan piutang", peringatanPiutang, Modifier.weight(1f)); Saklar("Qty otomatis", autoQty, Modifier.weight(1f)); Saklar("Satuan otomatis", autoSatuan, Modifier.weight(1f)) }
                        // An empty weighted Box gives this two-switch row the same column widths
                        // as the three-switch rows above.
                        Baris { Saklar("Diskon otomatis", autoDisc, Modifier.weight(1f)); Saklar("Buka malam", bukaMalam, Modifier.weight(1f)); Box(Modifier.weight(1f)) }
                        // Selling with empty stock takes one of three literal values; the opening
                        // stock status and the PPh 23 rate are free text.
                        Baris { Pilihan("Jual stok kosong", jualStokKosong, listOf("TIDAK", "YA", "KONFIRMASI"), Modifier.weight(1f)); Isian("Status stok awal", stokAwalStatus, Modifier.weight(1f)); Isian("Tarif PPh 23", pph23Rate, Modifier.weight(1f)) }
                        Baris { Isian("Konversi point", pointKonversi, Modifier.weight(1f)); Isian("Batas void supervisor", voidSupervisorLimit, Modifier.weight(1f)) }
                        Baris { Isian("Awalan kode customer", prefixCustomer, Modifier.weight(1f)); Isian("Awalan kode supplier", prefixSupplier, Modifier.weight(1f)) }
                        Baris { Pilihan("Pakai PPN", usePpn, listOf("0", "1"), Modifier.weight(1f)); Pilihan("Tipe PPN", tipePpn, listOf("INCLUDED", "EXCLUDED"), Modifier.weight(1f)) }
                    }
                    Bagian("Perangkat Kasir") {
                        Baris { Saklar("Laci kas", supportCashDrawer, Modifier.weight(1f)); Saklar("Buka laci tanpa cetak", cashDrawerOpenWithoutPrint, Modifier.weight(1f)) }
                        Baris { Saklar("Pole display", supportPoleDisplay, Modifier.weight(1f)); Isian("Port pole display", poleDisplayComPort, Modifier.weight(1f)) }
                    }
                    Bagian("Koneksi") {
                        // The options come from ModeKoneksi.OPSI.
                        Pilihan("Mode operasional", operationMode, ModeKoneksi.OPSI)
                        Baris { Isian("IP server lokal", localServerIp, Modifier.weight(1f)); Isian("Alamat server cloud", cloudServerUrl, Modifier.weight(1f)) }
                        Isian("Email akun", email)
                        Baris {
                            // The helper gets the live mode and IP states, so it works with what
                            // is on screen, saved or not.
                            CustomOutlinedButton(text = "Cek Koneksi", onClick = {
                                scope.launch { checkServerConnection(operationMode, localServerIp, scope, toastLevel, snackbar) }
                            })
                            // The label and enabled flag follow isUploading, which
                            // uploadDatabaseToCloud receives together with this screen instance.
                            CustomOutlinedButton(text = if (isUploading.value) "Mengunggah…" else "Upload DB ke Cloud", enabled = !isUploading.value, onClick = {
                                scope.launch { uploadDatabaseToCloud(this@SettingScreen, isUploading, scope, toastLevel, snackbar) }
                            })
                        }
                    }
                    Bagian("PPOB (IAK)") {
                        Baris { Isian("No. HP IAK", iakPhone, Modifier.weight(1f)); Isian("API key IAK", iakApiKey, Modifier.weight(1f)) }
                        Baris { Isian("Upsell pulsa", pulsaUpsell, Modifier.weight(1f)); Isian("Pascabayar", postpaidUpsell, Modifier.weight(1f)); Isian("PLN", plnUpsell, Modifier.weight(1f)); Isian("E-toll", etollUpsell, Modifier.weight(1f)); Isian("Data", dataUpsell, Modifier.weight(1f)) }
                        Baris { Isian("Game", gameUpsell, Modifier.weight(1f)); Isian("Voucher", voucherUpsell, Modifier.weight(1f)); Isian("PGN", pgnUpsell, Modifier.weight(1f)); Isian("E-meterai", emeteraiUpsell, Modifier.weight(1f)); Isian("Lainnya", otherUpsell, Modifier.weight(1f)) }
                        Baris {
                            // Sends the IAK credentials, all OCR fields, every upsell state and
                            // the status message in one call, so saving IAK also carries the OCR
                            // values.
                            CustomButton(text = "Simpan IAK", isLoading = isIAKSaving.value, onClick = {
                                scope.launch {
                                    handleSaveIAK(isIAKSaving, iakPhone, iakApiKey, ocrApiKey, ocrModel, ocrProviders, ocrBaseUrl,
                                        pulsaUpsell, postpaidUpsell, plnUpsell, etollUpsell, dataUpsell, gameUpsell, voucherUpsell,
                                        pgnUpsell, emeteraiUpsell, otherUpsell, iakStatusMsg)
                                }
                            })
                            // Gets only the busy flag, the IAK phone and key, and the status
                            // message.
                            CustomOutlinedButton(text = "Hapus IAK", enabled = !isIAKSaving.value, onClick = {
                                scope.launch { deleteIak(isIAKSaving, iakPhone, iakApiKey, iakStatusMsg) }
                            })
                        }
                        if (iakStatusMsg.value.isNotBlank()) Text(iakStatusMsg.value, style = MaterialTheme.typography.bodySmall)
                    }
                    Bagian("OCR Faktur") {
                        Baris { Isian("API key OCR", ocrApiKey, Modifier.weight(1f)); Isian("Model", ocrModel, Modifier.weight(1f)) }
                        Baris { Isian("Penyedia", ocrProviders, Modifier.weight(1f)); Isian("Alamat layanan OCR", ocrBaseUrl, Modifier.weight(1f)) }
                        // Setting the flag before the launch disables the button on the next
                        // frame, before the coroutine runs. The button never sets it back to
                        // false; the state goes to saveOcrSettingsToServer.
                        CustomOutlinedButton(text = "Simpan OCR ke Server", enabled = !isOcrServerSaving.value, onClick = {
                            isOcrServerSaving.value = true
                            scope.launch {
                                saveOcrSettingsToServer(ocrApiKey, ocrModel, ocrProviders, ocrBaseUrl, ocrServerMsg, scope, toastLevel, snackbar, isOcrServerSaving)
                            }
                        })
                        if (ocrServerMsg.value.isNotBlank()) Text(ocrServerMsg.value, style = MaterialTheme.typography.bodySmall)
                    }
                    Bagian("Reset") {
                        Text("Menghapus semua pengaturan perangkat ini; butuh login user yang punya hak Setting.", style = MaterialTheme.typography.bodySmall)
                        // This button only loads users. The dialog appears when showAuthDialog
                        // turns true, and the screen hands that state to loadAuthUsers without
                        // setting it itself.
                        CustomButton(text = "Reset Pengaturan", variant = CustomButtonVariant.Danger, onClick = {
                            scope.launch {
                                loadAuthUsers(UserRepository(), HakAksesRepository(), authUsers, selectedAuthUser, authPasswordInput, authErrorMessage, showAuthDialog)
                            }
                        })
                    }
                }
            }
            // Every toast is styled with the current toastLevel, read when the toast renders
            // rather than stored with the message.
            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
        }

        // Placed after the Box so the dialog is composed above the form. Dismissing only hides it
        // and leaves the typed password in authPasswordInput.
        if (showAuthDialog.value) {
            CustomDialog(
                title = "Otorisasi Reset",
                type = DialogType.CRITICAL,
                confirmText = "Reset",
                dismissText = "Batal",
                onDismiss = { showAuthDialog.value = false },
                onConfirm = {
                    scope.launch {
                        // Receives a different subset of states than handleSave; for example,
                        // multiLokasi, styleVariant and layoutMode are not passed. Arguments are
                        // positional, so the order must follow resetSettings' parameters.
                        resetSettings(UserRepository(), authErrorMessage, selectedAuthUser, authPasswordInput, terminalId, lokasi,
                            themeOption, printerName, barcodePrinterName, printerWidth, printerAutocut, barcodePrinterWidth,
                            fakturPrinterName, fakturCpl, notaTitipPrinter, pph23Rate, manualPrice, sellBelowLowest, jualStokKosong,
                            autoQty, autoDisc, bukaMalam, pointKonversi, voidSupervisorLimit, email, iakPhone, iakApiKey,
                            pulsaUpsell, postpaidUpsell, plnUpsell, etollUpsell, dataUpsell, gameUpsell, voucherUpsell, pgnUpsell,
                            emeteraiUpsell, otherUpsell, scope, toastLevel, snackbar, showAuthDialog)
                    }
                },
            ) {
                // Users are listed by userName, falling back to userId when it is null.
                val nama = authUsers.value.map { it.userName ?: it.userId }
                // The chosen text maps back to the first user with the same display name, so two
                // users sharing a name resolve to the first. Text with no match sets the selection
                // to null.
                CustomExposedDropdown(
                    value = selectedAuthUser.value?.let { it.userName ?: it.userId }.orEmpty(),
                    label = "User",
                    options = nama,
                    onValueChange = { v -> selectedAuthUser.value = authUsers.value.firstOrNull { (it.userName ?: it.userId) == v } },
                )
                // The password is kept only in authPasswordInput, which resetSettings receives on
                // confirm.
                CustomInput(value = authPasswordInput.value, onValueChange = { authPasswordInput.value = it }, label = "Password", isPassword = true)
                authErrorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }

    /** Akses keadaan layar untuk fungsi-fungsi penyimpan di file lain paket ini. */
    companion object {
        /**
         * Thin accessors over states passed in. The companion holds no state, so each call acts on
         * whichever state object it is given.
         */
        fun getOperationMode(s: MutableState<String>): String = s.value
        fun getLocalServerIp(s: MutableState<String>): String = s.value
        fun setUploadingState(s: MutableState<Boolean>, nilai: Boolean) { s.value = nilai }
        fun getAuthUsers(s: MutableState<List<UserEntity>>): List<UserEntity> = s.value
        fun setAuthUsers(s: MutableState<List<UserEntity>>, nilai: List<UserEntity>) { s.value = nilai }
        fun setSelectedAuthUser(s: MutableState<UserEntity?>, nilai: UserEntity?) { s.value = nilai }
        fun setAuthPasswordInput(s: MutableState<String>, nilai: String) { s.value = nilai }
        fun setAuthErrorMessage(s: MutableState<String?>, nilai: String?) { s.value = nilai }
        fun setShowAuthDialog(s: MutableState<Boolean>, nilai: Boolean) { s.value = nilai }
    }
}

/**
 * remember without keys runs awal only on first composition, so later changes in SessionManager or
 * AppSettingService do not reach a field until the screen is composed anew. Edits live only in the
 * state until a save writes them.
 */
@Composable
private fun <T> ingat(awal: () -> T): MutableState<T> = remember { mutableStateOf(awal()) }

/**
 * Each section is a full-width card with a bold title and its content spaced in a column under it.
 */
@Composable
private fun Bagian(judul: String, isi: @Composable ColumnScope.() -> Unit) {
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        Text(judul, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Column(Modifier.padding(top = CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), content = isi)
    }
}

/**
 * A full-width row with small spacing and vertical centring; children size themselves with weight.
 */
@Composable
private fun Baris(isi: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically, content = isi)

/**
 * A caller passing Modifier.weight replaces the default fillMaxWidth, so inside a Baris the width
 * comes from the weight alone.
 */
@Composable
private fun Isian(label: String, state: MutableState<String>, modifier: Modifier = Modifier.fillMaxWidth()) =
    CustomInput(value = state.value, onValueChange = { state.value = it }, label = label, modifier = modifier)

/**
 * Toggling writes the new Boolean straight into the state.
 */
@Composable
private fun Saklar(label: String, state: MutableState<Boolean>, modifier: Modifier = Modifier) =
    CommonCompactSwitch(checked = state.value, onCheckedChange = { state.value = it }, title = label, modifier = modifier)

/**
 * The chosen option is written into the state as is; opsi only limits what the menu offers.
 */
@Composable
private fun Pilihan(label: String, state: MutableState<String>, opsi: List<String>, modifier: Modifier = Modifier.fillMaxWidth()) =
    CustomExposedDropdown(value = state.value, label = label, options = opsi, onValueChange = { state.value = it }, modifier = modifier)
