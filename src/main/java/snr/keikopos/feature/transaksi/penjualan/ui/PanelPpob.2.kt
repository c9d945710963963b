package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import snr.keikopos.feature.transaksi.penjualan.HasilKodePpob
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.buyMopul
import snr.keikopos.feature.transaksi.penjualan.cancelBuyMopul
import snr.keikopos.feature.transaksi.penjualan.cekPpob
import snr.keikopos.feature.transaksi.penjualan.checkMopulStatus
import snr.keikopos.feature.transaksi.penjualan.confirmBuyMopul
import snr.keikopos.feature.transaksi.penjualan.labelOpsiCek
import snr.keikopos.feature.transaksi.penjualan.onKodePulsaInputChange
import snr.keikopos.feature.transaksi.penjualan.onNoHpInputChange
import snr.keikopos.feature.transaksi.penjualan.opsiCekPpob
import snr.keikopos.feature.transaksi.penjualan.produkKatalogUntukKode
import snr.keikopos.feature.transaksi.penjualan.pesanKodePpobBelumBisaDipakai
import snr.keikopos.feature.transaksi.penjualan.selectPascaBayarCategory
import snr.keikopos.feature.transaksi.penjualan.selectPrabayarCategory
import snr.keikopos.feature.transaksi.penjualan.selesaikanKodePpob
import snr.keikopos.feature.transaksi.penjualan.togglePostpaidList
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomSuggestAppendDropdown
import snr.keikopos.global.DialogType
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.theme.isianLembut
import snr.keikopos.theme.isianSangatLembut
import snr.keikopos.theme.isianTegas
import snr.keikopos.theme.garisTegas
import snr.keikopos.theme.orangeMaterial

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
    Column(modifier = Modifier.fillMaxSize()) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            ServiceGridButton(
                title = "Topup",
                state = state,
                onClick = { viewModel.selectPrabayarCategory() },
                modifier = Modifier.weight(1f).height(44.dp),
                label = "Prabayar",
                description = "Topup (prabayar): pulsa, paket data, token listrik, e-money, voucher, game"
            )
            ServiceGridButton(
                title = "Tagihan",
                state = state,
                onClick = { viewModel.selectPascaBayarCategory() },
                modifier = Modifier.weight(1f).height(44.dp),
                label = "Pascabayar",
                description = "Tagihan (pascabayar): PLN, PDAM, BPJS, finance, internet/TV, PBB"
            )
        }

        // Postpaid labels the field as a brand or bill, prepaid as a type.
        val tipeLabel = if (state.isPostpaidCategory) "Brand / Tagihan" else "Tipe"

        Spacer(Modifier.height(12.dp))

        // For postpaid the dropdown gets a select handler that ignores the chosen value; for
        // prepaid it gets null. Only the category decides which one is passed.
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
                    // The loading text takes priority, so an earlier validation result is hidden
                    // while a new check runs.
                    Text(
                        text = "Memeriksa nomor...",
                        style = MaterialTheme.typography.labelSmall,
                        color = orangeMaterial,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                } else if (state.praBeliNomorDiverifikasi.isNotBlank()) {
                    // Builds the validated label. A blank type becomes "Tervalidasi", and a blank
                    // name falls back to the number actually used. Each part is added only when
                    // non-blank, so with type and name set and no detail it reads "✓ <type>:
                    // <name>".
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
                // Check buttons appear only when the selected service has check options. Each one
                // spends PPOB balance, so all of them are disabled while a check, a save or a
                // mopul process is running.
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
                // The loading text replaces the last check result until the new one arrives.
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
                // The preview resolves the code against the catalog, the number on the left and
                // the service. The service is the selected code, or the selected service name when
                // the code is blank, so typing a nominal such as 10 can still match a product.
                val pratinjau = selesaikanKodePpob(
                    daftar = state.katalogPpob,
                    kodeAtauNominalInput = state.kodePulsaInput,
                    noHpInput = state.noHpInput,
                    service = servicePratinjau
                )
                // If resolution does not end in Selesai, the raw input is tried as an exact
                // catalog code, so a full code still previews when the nominal rule fails.
                val produkPratinjau = (pratinjau as? HasilKodePpob.Selesai)?.hasil
                    ?: produkKatalogUntukKode(state.katalogPpob, state.kodePulsaInput)
                // The warning is only worked out when no product was found, so a product preview
                // always hides any warning.
                val pesanPratinjau = if (produkPratinjau == null) pesanKodePpobBelumBisaDipakai(pratinjau) else null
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

        // The label is "Beli" only when the category is exactly "Prabayar". Any other value shows
        // "Cek Tagihan", and both cases call buyMopul.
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
            CustomButton(
                text = "Cek Status Prepaid",
                onClick = { viewModel.checkMopulStatus() },
                modifier = Modifier.weight(1f).height(38.dp),
                enabled = !(state.isSaving || state.isMopulProcessing),
                tooltip = "Cek status prepaid"
            )
            CustomButton(
                text = "Cek Sekarang",
                onClick = { viewModel.togglePostpaidList() },
                modifier = Modifier.weight(1f).height(38.dp),
                enabled = !(state.isSaving || state.isMopulProcessing),
                tooltip = "Buka daftar tagihan pascabayar — bayar per baris di daftar"
            )
        }

        // The reference box is shown only while a mopul reference id is set.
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
        val clipboardManager = LocalClipboardManager.current
        val showRawState = remember { mutableStateOf(false) }
        val showRaw by showRawState
        // The pretty-print Json config is remembered, so it is built once and not on every
        // recomposition.
        val json = remember { Json { configureJson() } }
        
        // The display text is recomputed only when the response text or the raw toggle changes.
        // Parsing uses the default Json, and re-encoding uses the configured one. Text that fails
        // to parse is shown unchanged.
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

        // The response viewer takes all remaining height via weight, but never less than 120dp.
        Surface(
            modifier = Modifier.fillMaxWidth().weight(1f).heightIn(min = 120.dp),
            shape = MaterialTheme.shapes.extraSmall,
            color = MaterialTheme.colorScheme.surfaceVariant.isianSangatLembut(),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            // The state object itself is passed, not its value, so ResponseText can flip the
            // raw/formatted toggle read above.
            ResponseText(
                clipboardManager = clipboardManager,
                displayedText = displayedText,
                showRaw = showRawState,
                state = state
            )
        }
        Spacer(Modifier.height(8.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.primaryContainer.isianTegas()
        ) { MopulStatusButtons(viewModel, state) }
        if (state.showPpobConfirmDialog) {
            val kode = state.kodePulsaInput
            val nomor = state.noHpInput
            val kategori = state.selectedCategory
            // Nama produk + harga dari katalog lokal.
            val produkDialog = produkKatalogUntukKode(state.katalogPpob, kode)
            val baris = buildString {
                // With an empty local catalog no product line is added at all. The "not in the
                // price list" note only appears when there is a catalog to check against.
                if (produkDialog != null) {
                    append("\nProduk: ${produkDialog.nama} · ${produkDialog.harga.toDouble().formatCurrency()}")
                } else if (state.katalogPpob.isNotEmpty()) {
                    append("\nProduk: (kode tidak ada di daftar harga lokal — pastikan kodenya benar)")
                }
            }
            // Bila nomor sudah tervalidasi: data pelanggan + nomor yang dipakai.
            val tervalidasi = state.praBeliNomorDiverifikasi.isNotBlank()
            // Every customer line ends in a newline, and the last adds a blank line so "Kode:"
            // starts a new block. When the number is not validated this part is an empty string.
            val barisPelanggan = if (tervalidasi) buildString {
                append("Jenis: ${state.praBeliJenis.ifBlank { "-" }}\n")
                if (state.praBeliNama.isNotBlank()) append("Pelanggan: ${state.praBeliNama}\n")
                if (state.praBeliDetail.isNotBlank()) append("Detail: ${state.praBeliDetail}\n")
                if (state.praBeliJenisNomor.isNotBlank()) append("Jenis nomor: ${state.praBeliJenisNomor}\n")
                append("Nomor tervalidasi: ${state.praBeliNomorPakai}\n\n")
            } else ""
            val judul = if (tervalidasi) "Konfirmasi ${state.praBeliJenis.ifBlank { "Pelanggan" }}"
                        else "Konfirmasi $kategori"
            val isi = "Yakin ingin melanjutkan transaksi PPOB?\n\n" +
                    barisPelanggan +
                    "Kode: $kode" + baris + "\n" +
                    "Nomor: $nomor\n" +
                    "Kategori: $kategori" +
                    (if (state.mopulPeringatanBeliUlang.isBlank()) "" else "\n\n${state.mopulPeringatanBeliUlang}")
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
