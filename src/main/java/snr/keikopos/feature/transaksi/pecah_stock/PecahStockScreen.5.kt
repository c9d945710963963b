package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.portrait.StrukPalette
import snr.keikopos.theme.isianTegas

// Form pecah stok: lokasi, barang sumber, barang hasil, keterangan dan tombol simpan.
@Composable
private fun PecahFormPanel(
    state: PecahStockState,
    scroll: Boolean,
    viewModel: PecahStockViewModel,
    focusSumber: FocusRequester,
    focusSumberQty: FocusRequester,
    focusHasil: FocusRequester,
    focusHasilQty: FocusRequester,
    focusSimpan: FocusRequester,
    onCariSumber: () -> Unit,
    onCariHasil: () -> Unit,
    onFokusKolomChange: (Boolean) -> Unit
) {
    val sessionManager = LocalSessionManager.current
    val storeMulti = sessionManager.multiLokasi
    // Location input shows only when both the store setting and the loaded list allow it, so a
    // single loaded location hides the dropdown.
    val effectiveMulti = snr.keikopos.data.MultiLokasiSetting.inputTampil(storeMulti,
        state.lokasiModels.size > 1)
    Column(
        modifier = if (scroll) {
            // With scroll false this column does not scroll on its own, so a caller passing false
            // must provide enough height or its own scrolling.
            Modifier.padding(snr.keikopos.global.CommonUiDimens.spacingMd).verticalScroll(rememberScrollState())
        } else {
            Modifier.padding(snr.keikopos.global.CommonUiDimens.spacingMd)
        },
        verticalArrangement = Arrangement.spacedBy(snr.keikopos.global.CommonUiDimens.spacingMd),
    ) {
        // ── Header form ────────────────────────────────────────────────────────
        Text("Input Pecah Stok", style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        Text("No. Trx: ${state.noTrx}",
            style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
        HorizontalDivider()

        // ── Lokasi (hanya multi-lokasi) ────────────────────────────────────────
        if (effectiveMulti) {
            // Falls back to the raw code when no model matches or the matching model has no name,
            // so the dropdown never shows an empty value.
            val lokasiNama = state.lokasiModels
                .find { it.kode == state.lokasi }?.nama ?: state.lokasi
            CustomExposedDropdown(
                value = lokasiNama,
                onValueChange = { nama ->
                    val kode = state.lokasiModels.find { it.nama == nama }?.kode ?: nama
                    viewModel.updateLokasi(kode)
                },
                placeholder = "Lokasi",
                options = state.lokasiModels.map { it.nama ?: it.kode },
                modifier = Modifier.fillMaxWidth(),
                helperText = "Lokasi stok yang dipecah"
            )
        }

        HorizontalDivider()

        // ── Barang SUMBER ──────────────────────────────────────────────────────
        Text("Barang Sumber", style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold)

        CustomInput(
            value = state.kodeSumberInput,
            onValueChange = { viewModel.updateKodeSumberInput(it) },
            placeholder = "Kode Barang Sumber",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusSumber)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.Enter, Key.NumPadEnter -> {
                            io.github.aakira.napier.Napier.d {
                                "PecahStock: Barcode scan SUMBER: '${state.kodeSumberInput}'"
                            }
                            // Enter runs the lookup with the code typed so far, which lets a
                            // scanner that ends with Enter find the item. Focus stays in this
                            // field.
                            viewModel.cariSumberBarang(); true
                        }
                        else -> false
                    }
                },
            leadingIcon = {
                IconButton(onClick = onCariSumber) {
                    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            },
            onFocusChanged = { fs -> onFokusKolomChange(fs.isFocused) },
            helperText = "Barang yang dipecah — stok berkurang sesuai qty"
        )

        CustomInput(
            value = state.qtySumberInput,
            onValueChange = { viewModel.updateQtySumberInput(it) },
            placeholder = "Qty Sumber",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusSumberQty)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        // Enter moves on to the result code field and does not validate the
                        // quantity.
                        Key.Enter, Key.NumPadEnter -> { focusHasil.requestFocus(); true }
                        else -> false
                    }
                },
            leadingIcon = {
                if (state.qtySumberInput.isNotEmpty()) {
                    // The clear button appears only when there is text. The result quantity's
                    // button is always shown.
                    IconButton(onClick = { viewModel.updateQtySumberInput("") }) {
                        Icon(Icons.Default.Clear, contentDescription = null, modifier = Modifier.size(18.dp))
                    }
                }
            },
            textAlign = TextAlign.End,
            onFocusChanged = { fs -> onFokusKolomChange(fs.isFocused) },
            helperText = "Jumlah barang sumber yang dipecah"
        )

        // Tampilkan info barang sumber jika sudah ditemukan
        state.sumberBarang?.let { sumber ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = isianTegas(MaterialTheme.colorScheme.primaryContainer),
                shape = RoundedCornerShape(8.dp)
            ) {
                val info = buildString {
                    append(sumber.namaBarang)
                    // The variant is added in parentheses only when it is non-empty, e.g. "Gula
                    // (1kg) — Stok: 20".
                    sumber.varianBarang?.let { if (it.isNotEmpty()) append(" ($it)") }
                    // toLong() drops any fractional stock, so 12.7 shows as 12.
                    append(" — Stok: ").append(sumber.stok.toLong())
                }
                Text(
                    text = info,
                    modifier = Modifier.padding(8.dp, 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
            }
        }

        HorizontalDivider()

        // ── Barang HASIL ───────────────────────────────────────────────────────
        Text("Barang Hasil", style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold)

        CustomInput(
            value = state.kodeHasilInput,
            onValueChange = { viewModel.updateKodeHasilInput(it) },
            placeholder = "Kode Barang Hasil",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusHasil)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.Enter, Key.NumPadEnter -> {
                            // Unlike the source field, this lookup is not logged.
                            viewModel.cariHasilBarang(); true
                        }
                        else -> false
                    }
                },
            leadingIcon = {
                IconButton(onClick = onCariHasil) {
                    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            },
            onFocusChanged = { fs -> onFokusKolomChange(fs.isFocused) },
            helperText = "Barang hasil konversi — stok bertambah sesuai qty"
        )

        CustomInput(
            value = state.qtyHasilInput,
            onValueChange = { viewModel.updateQtyHasilInput(it) },
            placeholder = "Qty Hasil",
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusHasilQty)
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.Enter, Key.NumPadEnter -> {
                            // Enter only moves focus to the save button. Saving still needs a
                            // second Enter or a click on the button.
                            focusSimpan.requestFocus()
                            true
                        }
                        else -> false
                    }
                },
            leadingIcon = {
                IconButton(onClick = { viewModel.updateQtyHasilInput("") }) {
                    Icon(Icons.Default.Clear, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            },
            textAlign = TextAlign.End,
            onFocusChanged = { fs -> onFokusKolomChange(fs.isFocused) },
            helperText = "Jumlah barang hasil"
        )

        HorizontalDivider()

        CustomInput(
            value = state.keterangan,
            onValueChange = { viewModel.updateKeterangan(it) },
            placeholder = "Keterangan (opsional)",
            modifier = Modifier.fillMaxWidth(),
            helperText = "Catatan dokumen pecah stok"
        )

        CustomButton(
            text = "SIMPAN PECAH STOK",
            onClick = { viewModel.save() },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).focusRequester(focusSimpan)
                .focusable(),
            icon = Icons.Filled.Save,
            isLoading = state.isSaving,
            enabled = !state.isSaving,
            containerColor = StrukPalette.primaryAction,
            contentColor = StrukPalette.onPrimaryAction,
            helperText = "Simpan dokumen pecah stok",
        )

        // The hint checks hasilList, not the typed result code, so it stays until a result item is
        // actually in the list. With both missing it reads "Belum lengkap: pilih barang sumber
        // dulu dan tambahkan minimal 1 barang hasil."
        val kekurangan = listOfNotNull(
            if (state.sumberBarang == null) "pilih barang sumber dulu" else null,
            if (state.hasilList.isEmpty()) "tambahkan minimal 1 barang hasil" else null,
        )
        // The hint is informational only. The save button's enabled state depends only on
        // isSaving.
        if (kekurangan.isNotEmpty()) {
            Text(
                text = "Belum lengkap: ${kekurangan.joinToString(" dan ")}.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
