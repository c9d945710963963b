/*
 * Renders the PPOB sales panel in Compose and sends every user action to PenjualanViewModel
 * through its extension functions. All displayed data comes from PenjualanState, so each
 * composable reads the state and raises events without keeping business state of its own. The only
 * local state is a remembered raw-view toggle and a pretty-printing Json instance. Category
 * buttons, the number and code inputs, the check buttons and the buy button feed the view model.
 * The state then drives the verification texts, the product preview, the reference row, the
 * response viewer and the purchase confirmation dialog, whose buttons call confirmBuyMopul or
 * cancelBuyMopul. The raw toggle is created in PpobContent as a MutableState and passed down, so
 * the response header can flip it and the parent recomputes the shown text.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatIndentDecrease
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import snr.keikopos.feature.ppob.TombolDepositPpob
import snr.keikopos.feature.transaksi.penjualan.HasilKodePpob
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.buyMopul
import snr.keikopos.feature.transaksi.penjualan.cancelBuyMopul
import snr.keikopos.feature.transaksi.penjualan.cekPpob
import snr.keikopos.feature.transaksi.penjualan.cekSekarang
import snr.keikopos.feature.transaksi.penjualan.checkMopulSaldo
import snr.keikopos.feature.transaksi.penjualan.checkMopulStatus
import snr.keikopos.feature.transaksi.penjualan.confirmBuyMopul
import snr.keikopos.feature.transaksi.penjualan.labelOpsiCek
import snr.keikopos.feature.transaksi.penjualan.onKodePulsaInputChange
import snr.keikopos.feature.transaksi.penjualan.onNoHpInputChange
import snr.keikopos.feature.transaksi.penjualan.opsiCekPpob
import snr.keikopos.feature.transaksi.penjualan.pesanKodePpobBelumBisaDipakai
import snr.keikopos.feature.transaksi.penjualan.produkKatalogUntukKode
import snr.keikopos.feature.transaksi.penjualan.reloadMopulPriceList
import snr.keikopos.feature.transaksi.penjualan.searchPpobProduk
import snr.keikopos.feature.transaksi.penjualan.selectPascaBayarCategory
import snr.keikopos.feature.transaksi.penjualan.selectPrabayarCategory
import snr.keikopos.feature.transaksi.penjualan.selesaikanKodePpob
import snr.keikopos.feature.transaksi.penjualan.togglePostpaidList
import snr.keikopos.feature.transaksi.penjualan.updateFocusTarget
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomSuggestAppendDropdown
import snr.keikopos.global.DialogType
import snr.keikopos.global.formatCurrency
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.theme.OrangeMaterial
import snr.keikopos.theme.garisTegas
import snr.keikopos.theme.isianLembut
import snr.keikopos.theme.isianSangatLembut
import snr.keikopos.theme.isianTegas
import snr.keikopos.theme.orangeMaterial

// ServiceGridButton draws a category button that is filled when its
// category is the selected one and outlined otherwise.

@Composable
fun ServiceGridButton(
    label: String,
    state: PenjualanState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    value: String = label,
    tooltip: String = "Pilih kategori $label",
) {
    // The check compares selectedCategory with value, not with label, so the "Topup" button is
    // filled when the category is "Prabayar" even though its label differs.
    if (state.selectedCategory == value)
        CustomButton(label, onClick, modifier, tooltip = tooltip)
    else
        CustomOutlinedButton(label, onClick, modifier, tooltip = tooltip)
}

// PPOB panel content: the service picker buttons, the customer number and
// product code inputs, the validation and check-result texts, the mopul
// action buttons, the response viewer and the confirmation dialog.
@Composable
fun PpobContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    serviceTFV: TextFieldValue,
    onServiceTFVChange: (TextFieldValue) -> Unit,
    noHpFocusRequester: FocusRequester
) {
    // The column fills the panel, and the response Surface further down takes weight(1f), so it
    // absorbs whatever height the fixed rows leave over.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each category button only asks the view model to switch category; the filled or
            // outlined look follows from the selectedCategory the view model writes back.
            ServiceGridButton(
                label = "Topup",
                state = state,
                onClick = { viewModel.selectPrabayarCategory() },
                modifier = Modifier.weight(1f).height(44.dp),
                value = "Prabayar",
                tooltip = "Topup (prabayar): pulsa, paket data, token listrik, e-money, voucher, game"
            )
            ServiceGridButton(
                label = "Tagihan",
                state = state,
                onClick = { viewModel.selectPascaBayarCategory() },
                modifier = Modifier.weight(1f).height(44.dp),
                value = "Pascabayar",
                tooltip = "Tagihan (pascabayar): PLN, PDAM, BPJS, finance, internet/TV, PBB"
            )
        }

        // The dropdown label follows isPostpaidCategory, so it reads "Brand / Tagihan" for
        // postpaid and "Tipe" otherwise.
        val tipeLabel = if (state.isPostpaidCategory) "Brand / Tagihan" else "Tipe"

        Spacer(Modifier.height(12.dp))

        // Suggestions are the second element of each availableServices pair. In postpaid mode
        // onSelect gets a handler that does nothing, and otherwise it gets null. Pressing the IME
        // action moves focus to the number field through the shared FocusRequester, which is
        // attached to that field below in the same composition.
        CustomSuggestAppendDropdown(
            value = serviceTFV,
            onValueChange = {
                onServiceTFVChange(it)
            },
            label = tipeLabel,
            suggestions = state.availableServices.map { it.second },
            modifier = Modifier.fillMaxWidth(),
            onSelect = if (state.isPostpaidCategory) { _: String ->
            } else null,
            onImeAction = { noHpFocusRequester.requestFocus() }
        )

        Spacer(Modifier.height(8.dp))

        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                // Number input limited to 16 characters; each change goes to onNoHpInputChange,
                // and gaining focus records NoHp as the focus target.
                CustomInput(
                    value = state.noHpInput,
                    onValueChange = { viewModel.onNoHpInputChange(it) },
                    label = "No. HP/IDPEL",
                    tooltip = "Nomor HP atau IDPEL",
                    modifier = Modifier.fillMaxWidth().focusRequester(noHpFocusRequester),
                    maxLength = 16,
                    onFocusChanged = { onNoHpFocusChanged(viewModel, it) }
                )
                // Pra-bayar: hasil verifikasi nomor.
                if (state.isPraBeliLoading) {
                    // The loading text takes precedence, so a previous verification result stays
                    // hidden while a new check runs.
                    Text(
                        text = "Memeriksa nomor...",
                        style = MaterialTheme.typography.labelSmall,
                        color = orangeMaterial,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                } else if (state.praBeliNomorDiverifikasi.isNotBlank()) {
                    // Builds the verified label from whichever parts are present. For example,
                    // jenis "PLN", a blank name, nomorPakai "1234" and blank detail and nomor type
                    // give "✓ PLN: 1234". A blank jenis falls back to "Tervalidasi".
                    val labelTervalidasi = buildString {
                        append("✓ ")
                        append(state.praBeliJenis.ifBlank { "Tervalidasi" })
                        val nama = state.praBeliNama.ifBlank { state.praBeliNomorPakai }
                        if (nama.isNotBlank()) append(": $nama")
                        if (state.praBeliDetail.isNotBlank()) append(" • ${state.praBeliDetail}")
                        if (state.praBeliJenisNomor.isNotBlank()) append(" • ${state.praBeliJenisNomor}")
                    }
                    Text(
                        text = labelTervalidasi,
                        style = MaterialTheme.typography.labelSmall,
                        color = KeikoTheme.extraColors.success,
                        modifier = Modifier.padding(top = 2.dp),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // Tombol cek nama/tagihan via layanan cek PPOB (opsional, memotong saldo PPOB)
                val opsiCek = opsiCekPpob(state.selectedServiceCode, state.cekPpobDaftar)
                // Check buttons appear only when opsiCekPpob returns options for the selected
                // service code. Each one is disabled while a check, a save or a mopul request is
                // running, so only one paid request runs at a time from these controls.
                if (opsiCek.isNotEmpty()) {
                    Row(
                        modifier = Modifier.padding(top = 4.dp).fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        for (opsi in opsiCek) {
                            CustomOutlinedButton(
                                text = labelOpsiCek(opsi),
                                onClick = { viewModel.cekPpob(opsi.kode) },
                                enabled = !state.isCekPpobLoading && !state.isSaving && !state.isMopulProcessing,
                                tooltip = "Beli layanan cek nama (memotong saldo PPOB) lalu bandingkan dengan pelanggan di depan Anda. TIDAK wajib: Beli tetap bisa ditekan langsung tanpa cek."
                            )
                        }
                    }
                }
                // As with the number check, the loading text wins over an older check result; the
                // result is cut to two lines.
                if (state.isCekPpobLoading) {
                    Text(
                        text = "Mengecek nama...",
                        style = MaterialTheme.typography.labelSmall,
                        color = orangeMaterial,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                } else if (state.cekPpobHasil.isNotBlank()) {
                    Text(
                        text = "✓ Hasil cek: ${state.cekPpobHasil}",
                        style = MaterialTheme.typography.labelSmall,
                        color = KeikoTheme.extraColors.success,
                        modifier = Modifier.padding(top = 2.dp),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // With weights 1 and 0.6, the code column gets 0.6 / 1.6, about 37.5% of the row
            // width, and the number column gets the rest.
            Column(modifier = Modifier.weight(0.6f)) {
                CustomInput(
                    value = state.kodePulsaInput,
                    onValueChange = { viewModel.onKodePulsaInputChange(it) },
                    label = "Kode",
                    modifier = Modifier.fillMaxWidth(),
                    maxLength = 16,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onKodeKeyboardAction(viewModel) }),
                    trailingIcon = { KodeTrailing(viewModel) },
                    tooltip = "Kode produk PPOB. Boleh diketik nominalnya saja: 10 = 10.000 — produk yang cocok dengan nomor di kiri dipilihkan otomatis."
                )
                // Pratinjau produk, atau pesan kenapa kode belum bisa dipakai.
                val servicePratinjau = state.selectedServiceCode.ifBlank { state.selectedService }
                // The preview resolves the typed code against the local catalog, using the
                // selected service code or, when that is blank, the selected service name as the
                // type.
                val pratinjau = selesaikanKodePpob(
                    katalog = state.katalogPpob,
                    kodeInput = state.kodePulsaInput,
                    nomorHp = state.noHpInput,
                    tipeDipilih = servicePratinjau
                )
                // If resolution does not end in Selesai, the code is looked up directly in the
                // catalog. The explanatory message is computed only when both attempts give no
                // product.
                val produkPratinjau = (pratinjau as? HasilKodePpob.Selesai)?.hasil
                    ?: produkKatalogUntukKode(state.katalogPpob, state.kodePulsaInput)
                val pesanPratinjau = if (produkPratinjau == null) pesanKodePpobBelumBisaDipakai(pratinjau) else null
                // A resolved product shows code, name and formatted price in the success color;
                // otherwise a non-blank message is shown as an orange warning of up to three
                // lines.
                if (produkPratinjau != null) {
                    Text(
                        text = "✓ ${produkPratinjau.kode} · ${produkPratinjau.nama} · ${produkPratinjau.harga.formatCurrency()}",
                        style = MaterialTheme.typography.labelSmall,
                        color = KeikoTheme.extraColors.success,
                        modifier = Modifier.padding(top = 2.dp),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                } else if (!pesanPratinjau.isNullOrBlank()) {
                    Text(
                        text = "⚠ $pesanPratinjau",
                        style = MaterialTheme.typography.labelSmall,
                        color = orangeMaterial,
                        modifier = Modifier.padding(top = 2.dp),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Only the exact category "Prabayar" gives the label "Beli"; any other value shows "Cek
        // Tagihan". Both paths call buyMopul, and the button is disabled and shows loading while
        // saving or a mopul request is in progress.
        CustomButton(
            text = if (state.selectedCategory == "Prabayar") "Beli" else "Cek Tagihan",
            onClick = { viewModel.buyMopul() },
            enabled = !(state.isSaving || state.isMopulProcessing),
            isLoading = state.isSaving || state.isMopulProcessing,
            modifier = Modifier.fillMaxWidth().height(38.dp),
            tooltip = "Beli atau cek tagihan PPOB"
        )
        
        Spacer(Modifier.height(8.dp))
        
        // Cek status prepaid + daftar tagihan pascabayar
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons in this row share the same disabled rule as the buy button.
            CustomButton(
                text = "Cek Status Prepaid",
                onClick = { viewModel.checkMopulStatus() },
                modifier = Modifier.weight(1f).height(38.dp),
                enabled = !(state.isSaving || state.isMopulProcessing),
                tooltip = "Cek status prepaid"
            )
            // Labelled "Cek Sekarang", this button toggles the postpaid bill list rather than
            // querying a reference.
            CustomButton(
                text = "Cek Sekarang",
                onClick = { viewModel.togglePostpaidList() },
                modifier = Modifier.weight(1f).height(38.dp),
                enabled = !(state.isSaving || state.isMopulProcessing),
                tooltip = "Buka daftar tagihan pascabayar — bayar per baris di daftar"
            )
        }

        // The reference status row appears only once a mopul reference id exists.
        if (state.mopulRefId.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = orangeMaterial.isianLembut(),
                border = BorderStroke(1.dp, orangeMaterial.garisTegas())
            ) {
                mopulRefContent(state, viewModel)
            }
        }

        Spacer(Modifier.height(12.dp))
        // The clipboard manager, toggle and Json instance are obtained here and handed down to the
        // response viewer.
        val clipboardManager = LocalClipboardManager.current
        val showRawState = remember { mutableStateOf(false) }
        val showRaw by showRawState
        // The Json instance is remembered so its pretty-print configuration is built once per
        // composition rather than on every recomposition.
        val json = remember { Json { configureJson() } }
        
        // The result is recomputed only when the response text or the raw toggle changes. In
        // formatted mode the text is parsed with the default Json and re-encoded with pretty
        // printing, so {"a":1} becomes a multi-line object with four-space indentation. Text that
        // does not parse is shown unchanged.
        val displayedText = remember(state.mopulResponseText, showRaw) {
            if (showRaw) state.mopulResponseText else {
                try {
                    val elem = Json.parseToJsonElement(state.mopulResponseText)
                    json.encodeToString(JsonElement.serializer(), elem)
                } catch (_: Exception) {
                    state.mopulResponseText
                }
            }
        }

        // The viewer takes the remaining column height through weight(1f) but never shrinks below
        // 120 dp.
        Surface(
            modifier = Modifier.fillMaxWidth().weight(1f).heightIn(min = 120.dp),
            shape = MaterialTheme.shapes.extraSmall,
            color = MaterialTheme.colorScheme.surfaceVariant.isianSangatLembut(),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            ResponseText(
                clipboardManager = clipboardManager,
                displayedText = displayedText,
                showRaw = showRawState,
                state = state
            )
        }
        Spacer(Modifier.height(8.dp))
        // Balance, price-list reload and deposit controls sit in their own Surface below the
        // response viewer.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.primaryContainer.isianTegas()
        ) { MopulStatusButtons(viewModel, state) }
        // The dialog stays composed while showPpobConfirmDialog is true; its content is rebuilt
        // from the current inputs on each recomposition.
        if (state.showPpobConfirmDialog) {
            val kode = state.kodePulsaInput
            val nomor = state.noHpInput
            val kategori = state.selectedCategory
            // Nama produk + harga dari katalog lokal.
            val produkDialog = produkKatalogUntukKode(state.katalogPpob, kode)
            val baris = buildString {
                if (produkDialog != null) {
                    append("\nProduk: ${produkDialog.nama} · ${produkDialog.harga.toDouble().formatCurrency()}")
                } else if (state.katalogPpob.isNotEmpty()) {
                    append("\nProduk: (kode tidak ada di daftar harga lokal — pastikan kodenya benar)")
                }
            }
            // Bila nomor sudah tervalidasi: data pelanggan + nomor yang dipakai.
            val tervalidasi = state.praBeliNomorDiverifikasi.isNotBlank()
            // The customer block is added only when the number has been verified. Optional fields
            // are skipped when blank, and the block ends with an empty line to separate it from
            // the code lines.
            val barisPelanggan = if (tervalidasi) buildString {
                append("Jenis: ${state.praBeliJenis.ifBlank { "-" }}\n")
                if (state.praBeliNama.isNotBlank()) append("Pelanggan: ${state.praBeliNama}\n")
                if (state.praBeliDetail.isNotBlank()) append("Detail: ${state.praBeliDetail}\n")
                if (state.praBeliJenisNomor.isNotBlank()) append("Jenis nomor: ${state.praBeliJenisNomor}\n")
                append("Nomor tervalidasi: ${state.praBeliNomorPakai}\n\n")
            } else ""
            // A verified number titles the dialog with its jenis (or "Pelanggan" when blank);
            // otherwise the category name is used.
            val judul = if (tervalidasi) "Konfirmasi ${state.praBeliJenis.ifBlank { "Pelanggan" }}"
                        else "Konfirmasi $kategori"
            // The message is assembled in a fixed order: the question, the optional customer
            // block, code with product line, number and category. A non-blank re-buy warning is
            // appended last after a blank line.
            val isi = "Yakin ingin melanjutkan transaksi PPOB?\n\n" +
                    barisPelanggan +
                    "Kode: $kode" + baris + "\n" +
                    "Nomor: $nomor\n" +
                    "Kategori: $kategori" +
                    (if (state.mopulPeringatanBeliUlang.isBlank()) "" else "\n\n${state.mopulPeringatanBeliUlang}")
            // A non-blank re-buy warning also changes both button labels, so the user confirms a
            // repeat purchase explicitly; confirm goes to confirmBuyMopul and dismiss to
            // cancelBuyMopul.
            CustomDialog(
                title = judul,
                message = isi,
                onConfirm = { viewModel.confirmBuyMopul() },
                onDismiss = { viewModel.cancelBuyMopul() },
                confirmText = if (state.mopulPeringatanBeliUlang.isBlank()) "Ya, Beli" else "BELI ULANG JUGA",
                dismissText = if (state.mopulPeringatanBeliUlang.isBlank()) "Batal" else "Batal (Cek Status)",
                defaultFocusButton = 2,
                type = DialogType.WARNING
            )
        }
    }
}

/**
 * Reads the raw-view toggle; isShowRaw delegates here.
 */
private fun getShowRaw(showRaw: MutableState<Boolean>): Boolean {
    val delegate = showRaw
    return delegate.value
}

/**
 * Writes the raw-view toggle; because displayedText is remembered with showRaw as a key, this
 * write makes PpobContent recompute the shown text.
 */
private fun setShowRaw(showRaw: MutableState<Boolean>, value: Boolean) {
    showRaw.value = value
}

/**
 * Forwards every argument unchanged to ServiceGridButton.
 */
@Composable
private fun serviceGridButtonUpdate(
    label: String, 
    state: PenjualanState, 
    onClick: () -> Unit, 
    modifier: Modifier, 
    value: String, 
    tooltip: String
): Unit {
    ServiceGridButton(
        label = label,
        state = state,
        onClick = onClick,
        modifier = modifier,
        value = value,
        tooltip = tooltip
    )
    return Unit
}

/**
 * Only gaining focus is reported to the view model; losing focus leaves the focus target as it
 * was.
 */
private fun onNoHpFocusChanged(viewModel: PenjualanViewModel, it: FocusState): Unit {
    val isFocused = it.isFocused
    if (isFocused) {
        viewModel.updateFocusTarget(PenjualanState.FocusTarget.NoHp)
    }
    return Unit
}

/**
 * Runs buyMopul and ignores the keyboard action scope.
 */
private fun onNoHpDone(viewModel: PenjualanViewModel, keyboardActions: KeyboardActionScope): Unit {
    viewModel.buyMopul()
    return Unit
}

/**
 * Search icon for the code field. The bound reference is remembered with viewModel as its key, so
 * the click handler stays the same object across recompositions.
 */
@Composable
private fun ppobSearchButton(viewModel: PenjualanViewModel) {
    val imageVector = Icons.Default.Search
    val onClick = remember(viewModel) {
        viewModel::searchPpobProduk
    }
    CustomIconButton(
        imageVector = imageVector,
        onClick = onClick,
        contentDescription = "Cari",
        tooltip = "Cari produk PPOB"
    )
}

/**
 * Status row for a pending mopul reference: the label shows "Memproses…" while a request runs and
 * "Pending" otherwise, and the icon asks the server for the status of that reference.
 */
@Composable
private fun ppobStatusRow(state: PenjualanState, viewModel: PenjualanViewModel) {
    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 10.dp, vertical = 6.dp)
    val horizontalArrangement = Arrangement.SpaceBetween
    val verticalAlignment = Alignment.CenterVertically
    Row(modifier = modifier, horizontalArrangement = horizontalArrangement, verticalAlignment = verticalAlignment) {
        val statusText = if (state.isMopulProcessing) "Memproses…" else "Pending"
        val labelStyle = MaterialTheme.typography.labelMedium
        Text(
            text = statusText,
            color = OrangeMaterial,
            style = labelStyle
        )
        val imageVector = Icons.AutoMirrored.Filled.OpenInNew
        val enabled = state.mopulRefId.isNotBlank()
        val tint = OrangeMaterial
        val contentDescription = "Cek Sekarang"
        val tooltip = "Tanya status ke Server Pulsa sekarang juga (1 panggilan) — PLN/pascabayar yang sukses langsung dicetak"
        // The handler is remembered per state and viewModel, and it checks mopulRefId again at
        // click time, so a blank reference never reaches cekSekarang even if the click arrives.
        val onClick = remember(state, viewModel) {
            fun() {
                if (state.mopulRefId.isNotBlank()) {
                    viewModel.cekSekarang(state.mopulRefId)
                }
            }
        }
        CustomIconButton(
            imageVector = imageVector,
            onClick = onClick,
            contentDescription = contentDescription,
            tint = tint,
            enabled = enabled,
            tooltip = tooltip
        )
    }
    return Unit
}

/**
 * Enables pretty printing on the builder; configureJson applies it when the remembered Json is
 * created.
 */
private fun jsonPrettyPrint(builder: JsonBuilder): Unit {
    builder.prettyPrint = true
    return Unit
}

/**
 * Shows text in the monospace body style with the surface-variant content color.
 */
@Composable
private fun ppobDisplayedText(displayedText: String) {
    val text = displayedText
    val color = MaterialTheme.colorScheme.onSurfaceVariant
    val style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace)
    Text(
        text = text,
        color = color,
        style = style
    )
    return Unit
}

// Response panel of the PPOB content: a header row with a copy button and a raw-view
// toggle, followed by the scrollable response body and a progress indicator.
@Composable
internal fun PpobResponseContent(
    state: PenjualanState,
    displayedText: String,
    showRawState: MutableState<Boolean>,
    clipboardManager: ClipboardManager
) {
    // The header row sits above a scrollable body that fills the rest of the panel.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Response", style = MaterialTheme.typography.labelMedium)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The "Format" button copies the currently displayed text to the clipboard, which
                // is the formatted or raw version depending on the toggle.
                TextButton(
                    onClick = { clipboardManager.setText(AnnotatedString(displayedText)) },
                    contentPadding = PaddingValues(horizontal = 8.dp)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.FormatIndentDecrease,
                        contentDescription = "Format JSON",
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Format", style = MaterialTheme.typography.labelSmall)
                }
                // The icon shows Code while raw view is on and the indent icon otherwise; each
                // click flips the shared toggle.
                CustomIconButton(
                    icon = if (isShowRaw(showRawState)) Icons.Default.Code
                           else Icons.AutoMirrored.Filled.FormatIndentDecrease,
                    iconTint = MaterialTheme.colorScheme.primary,
                    contentDescription = "Toggle raw view",
                    tooltipText = "Toggle raw view",
                    onClick = { setShowRaw(showRawState, !isShowRaw(showRawState)) }
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // The body scrolls vertically, and while a mopul request runs a small progress indicator
        // is drawn centered over the text.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart
        ) {
            // SelectionContainer lets the user select and copy parts of the response by hand.
            SelectionContainer {
                PpobResponseBody(displayedText)
            }

            if (state.isMopulProcessing) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}

/**
 * Renders the response one line at a time. A line whose first non-space character is "#" keeps its
 * leading spaces plain and colors everything from the hash onward. For example, "  # note" gives
 * plain "  " and colored "# note". Lines are split on any line break and rejoined with "\n".
 */
@Composable
private fun PpobResponseBody(displayedText: String) {
    val colorScheme = MaterialTheme.colorScheme
    Text(
        text = buildAnnotatedString {
            displayedText.lines().forEachIndexed { index, line ->
                if (index > 0) append("\n")
                if (line.trimStart().startsWith("#")) {
                    val hashIndex = line.indexOf("#")
                    append(line.substring(0, hashIndex))
                    withStyle(SpanStyle(color = colorScheme.onSurfaceVariant)) {
                        append(line.substring(hashIndex))
                    }
                } else {
                    append(line)
                }
            }
        },
        style = MaterialTheme.typography.bodyMedium.copy(
            fontFamily = FontFamily.Monospace,
            fontSize = 13.sp
        )
    )
}

// Bagian-bagian PpobContent dengan nama yang dipakainya.

/** Enter/Done di kolom Kode langsung memproses beli / cek tagihan. */
private fun onKodeKeyboardAction(viewModel: PenjualanViewModel) = viewModel.buyMopul()

/** Ikon Cari di kolom Kode beserta daftar harga yang dibukanya. */
@Composable
private fun KodeTrailing(viewModel: PenjualanViewModel) {
    // The dialog visibility is read from viewModel.state rather than from a passed-in state, so
    // the price-list dialog opens whenever isFindMopulVisible is set.
    ppobSearchButton(viewModel)
    if (viewModel.state.isFindMopulVisible) DaftarHargaPpobDialog(viewModel)
}

/**
 * Thin wrapper that renders the reference status row.
 */
@Composable
private fun mopulRefContent(state: PenjualanState, viewModel: PenjualanViewModel) = ppobStatusRow(state, viewModel)

/**
 * Applies the pretty-print setting to the Json builder.
 */
private fun JsonBuilder.configureJson() = jsonPrettyPrint(this)

/**
 * Alias for getShowRaw used by the response header.
 */
private fun isShowRaw(showRaw: MutableState<Boolean>): Boolean = getShowRaw(showRaw)

/**
 * Reorders the arguments and delegates to PpobResponseContent.
 */
@Composable
private fun ResponseText(
    clipboardManager: ClipboardManager,
    displayedText: String,
    showRaw: MutableState<Boolean>,
    state: PenjualanState,
) = PpobResponseContent(state, displayedText, showRaw, clipboardManager)

/** Saldo PPOB dengan tombol cek saldo, muat ulang daftar harga dan deposit. */
@Composable
private fun MopulStatusButtons(viewModel: PenjualanViewModel, state: PenjualanState) {
    // Balance row on top, then the check and reload buttons, then the deposit button.
    Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Saldo PPOB", style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
            // A blank balance shows as "---" until a balance check fills it.
            Text(state.mopulSaldo.ifBlank { "---" }, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Both buttons are free only when no save and no mopul request is running.
            val bebas = !(state.isSaving || state.isMopulProcessing)
            CustomButton("Cek Saldo", { viewModel.checkMopulSaldo() }, Modifier.weight(1f), enabled = bebas, tooltip = "Cek saldo deposit PPOB")
            CustomButton("Reload", { viewModel.reloadMopulPriceList() }, Modifier.weight(1f), enabled = bebas, tooltip = "Muat ulang daftar harga PPOB")
        }
        // ppobHash is the hash of the balance text, so it changes whenever that text changes.
        // After a deposit is added, the balance is checked again.
        TombolDepositPpob(ppobHash = state.mopulSaldo.hashCode(), onDepositAdded = { viewModel.checkMopulSaldo() }, modifier = Modifier.fillMaxWidth())
    }
}
