package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.MultiLokasiSetting
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.global.ingatTeksAngka

// Body of the input section composable: the location dropdown, barcode and
// name fields, and the unit, quantity, price and add-item controls, in wide
// and narrow layouts.
@Composable
private fun ReturBeliInputSection_lambda_0(
    state: ReturBeliState,
    isWideScreen: Boolean,
    viewModel: ReturBeliViewModel,
    barcodeFocus: FocusRequester,
    onShowScanner: () -> Unit,
    satuanFocus: FocusRequester,
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester
) {
    val sessionManager = LocalSessionManager.current
    // The location dropdown is shown only when inputTampil returns true. It gets the
    // multi-location setting and whether there is more than one location to pick from.
    val tampilLokasi = MultiLokasiSetting.inputTampil(sessionManager.multiLokasi, state.listLokasi.size > 1)
    Column(
        modifier = Modifier.padding(CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only one branch is composed at a time, so barcodeFocus is attached to exactly one
        // barcode field. The same holds for the satuan, qty and harga requesters further down.
        if (isWideScreen) {
            // The weights split the row after spacing. With the location shown, 0.2 + 0.6 + 1.4 =
            // 2.2, so the barcode field gets about 27% and the name field about 64%. Without it,
            // the split is 30% and 70%.
            Row(
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (tampilLokasi) {
                    CustomExposedDropdown(
                        selectedValue = state.selectedLokasi,
                        label = "Lok",
                        options = state.listLokasi.map { it.kode },
                        onValueChange = remember(viewModel) { { viewModel.updateLokasi(it) } },
                        modifier = Modifier.weight(0.2f),
                        fontSize = 14,
                        assistiveText = "Pilih lokasi"
                    )
                }
                CustomInput(
                    value = state.inputKodeBrg,
                    onValueChange = remember(viewModel) { { viewModel.updateInputKodeBrg(it) } },
                    label = "Barcode / Nama Barang (F5)",
                    modifier = Modifier
                        .weight(0.6f)
                        .focusRequester(barcodeFocus)
                        .onPreviewKeyEvent(remember(viewModel) { { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown) {
                                // Only KeyDown is acted on. KeyUp returns false, so each press
                                // fires once.
                                when (keyEvent.key) {
                                    Key.DirectionDown -> {
                                        // Autocomplete runs before the highlight moves, so it uses
                                        // the suggestion that was highlighted when the key was
                                        // pressed. Returning true stops the arrow from reaching
                                        // the text field.
                                        viewModel.autoCompleteWithHighlighted()
                                        viewModel.moveHighlightDown(); true
                                    }
                                    Key.DirectionUp -> {
                                        // Up only moves the highlight and never autocompletes,
                                        // unlike Down.
                                        viewModel.moveHighlightUp(); true
                                    }
                                    else -> false
                                }
                            } else false
                        } }),
                    trailingIcon = {
                        CustomIconButton(
                            icon = Icons.Default.QrCodeScanner,
                            onClick = onShowScanner,
                            contentColor = MaterialTheme.colorScheme.primary,
                            contentDescription = "Scan barcode secara fisik"
                        )
                    },
                    keyboardActions = KeyboardActions(onNext = { viewModel.selectItemBarang() }),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    assistiveText = "Scan atau ketik barcode/nama barang"
                )
                // This field is read-only and ignores edits. It only mirrors the selected item's
                // name, and it is empty while nothing is selected.
                CustomInput(
                    value = state.selectedBarang?.nama ?: "",
                    onValueChange = {},
                    label = "Nama Barang",
                    modifier = Modifier.weight(1.4f),
                    readOnly = true,
                    assistiveText = "Nama barang terpilih"
                )
            }
        } else {
            // In the narrow row, the barcode field takes whatever the location dropdown leaves: 1
            // / 1.35 ≈ 74% when the dropdown is shown, and the full width when it is not.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (tampilLokasi) {
                    CustomExposedDropdown(
                        selectedValue = state.selectedLokasi,
                        label = "Lok",
                        options = state.listLokasi.map { it.kode },
                        onValueChange = remember(viewModel) { { viewModel.updateLokasi(it) } },
                        modifier = Modifier.weight(0.35f),
                        fontSize = 14,
                        assistiveText = "Pilih lokasi"
                    )
                }
                CustomInput(
                    value = state.inputKodeBrg,
                    onValueChange = remember(viewModel) { { viewModel.updateInputKodeBrg(it) } },
                    label = "Barcode / Nama Barang (F5)",
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(barcodeFocus)
                        .onPreviewKeyEvent(remember(viewModel) { { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown) {
                                when (keyEvent.key) {
                                    Key.DirectionDown -> {
                                        viewModel.autoCompleteWithHighlighted()
                                        viewModel.moveHighlightDown(); true
                                    }
                                    Key.DirectionUp -> {
                                        viewModel.moveHighlightUp(); true
                                    }
                                    else -> false
                                }
                            } else false
                        } }),
                    trailingIcon = {
                        CustomIconButton(
                            icon = Icons.Default.QrCodeScanner,
                            onClick = onShowScanner,
                            contentColor = MaterialTheme.colorScheme.primary,
                            contentDescription = "Scan barcode secara fisik"
                        )
                    },
                    keyboardActions = KeyboardActions(onNext = { viewModel.selectItemBarang() }),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    assistiveText = "Scan atau ketik barcode/nama barang"
                )
            }
        }
        // Unit, quantity, price and add controls exist only once an item is selected. Their focus
        // requesters are attached only from then on.
        if (state.selectedBarang != null) {
            // This returns two lists: the labels shown in the dropdown and the values passed
            // alongside them as optionValues. They are built from the item's base unit and
            // state.listMultiPrice.
            val (satuanOptions, satuanValues) = buildSatuanDropdownOptions(
                baseSatuan = state.selectedBarang.satuan,
                listMultiPrice = state.listMultiPrice
            )
            // The narrow layout has no read-only name field, so the selected name is shown here as
            // bold text instead.
            if (!isWideScreen) {
                Text(
                    text = state.selectedBarang.nama ?: "",
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            if (isWideScreen) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Done and Tab both send focus to Qty through the view model's focus target,
                    // not default focus traversal.
                    CustomExposedDropdown(
                        selectedValue = state.satuan2 ?: "",
                        label = "Satuan",
                        options = satuanOptions,
                        optionValues = satuanValues,
                        onValueChange = remember(viewModel) { { viewModel.updateSatuan2(it) } },
                        modifier = Modifier.weight(0.4f),
                        focusRequester = satuanFocus,
                        onDone = remember(viewModel) { { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) } },
                        onTabNext = remember(viewModel) { { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) } },
                        assistiveText = "Pilih satuan barang"
                    )

                    // The field shows the text returned by ingatTeksAngka, not state.inputQty
                    // directly. Edits reach the view model through the wrapped handler.
                    val (qtyText, onQtyChange) = ingatTeksAngka(
                        state.inputQty,
                        remember(viewModel) { { valCode ->
                            viewModel.updateInputQty(valCode)
                        } }
                    )
                    // Weights 0.3 for qty and 0.5 for price, against 0.4 for the unit, share the
                    // space left after the add button takes its own width.
                    CustomInput(
                        value = qtyText, onValueChange = onQtyChange,
                        label = "Qty",
                        modifier = Modifier.weight(0.3f).focusRequester(qtyFocus)
                            .onPreviewKeyEvent(remember(viewModel) { { keyEvent ->
                                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Tab) {
                                    // Tab is consumed and routed to Harga, matching the keyboard
                                    // Next action below. The default Tab traversal never runs
                                    // here.
                                    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
                                    true
                                } else false
                            } }),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga) }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End, assistiveText = "Jumlah barang retur"
                    )

                    val (hargaText, onHargaChange) = ingatTeksAngka(
                        state.inputHarga,
                        remember(viewModel) { { viewModel.updateInputHarga(it) } }
                    )

                    CustomInput(
                        value = hargaText, onValueChange = onHargaChange,
                        label = "Harga Retur",
                        modifier = Modifier.weight(0.5f).focusRequester(hargaFocus).onPreviewKeyEvent(remember(viewModel) { { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown) {
                                if (keyEvent.key == Key.DirectionDown) {
                                    // Unlike the barcode field, Down here autocompletes only when
                                    // a suggestion is highlighted and at least one suggestion has
                                    // a positive second value that isn't already a duplicate kode.
                                    // The highlight still moves either way.
                                    if (viewModel.highlightedSuggestionIndex >= 0 && viewModel.listSuggest.any { it.second > 0 && !viewModel.isKodeBarangDuplicate(it.second) }) {
                                        viewModel.autoCompleteWithHighlighted()
                                    }
                                    viewModel.moveHighlightDown()
                                    true
                                } else if (keyEvent.key == Key.Tab) {
                                    // Tab from Harga goes back to Qty. Together with Qty's
                                    // handler, Tab cycles between these two fields.
                                    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty)
                                    true
                                } else false
                            } else false
                        } }),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.handleEnterOnHarga() }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End,
                        assistiveText = "Harga retur per satuan"
                    )
                    // The wide layout uses a labeled button. The narrow layout uses an icon button
                    // that calls the same addItem.
                    CustomButton(
                        text = "TAMBAH", onClick = remember(viewModel) { { viewModel.addItem() } }, modifier = Modifier,
                        leadingIcon = Icons.Default.AddCircle,
                        contentDescription = "Tambah item ke keranjang",
                    )
                }
            } else {
                // The narrow layout splits the controls over two rows: unit and qty here, then
                // price and add below.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This has the same focus routing as the wide dropdown: Done and Tab both lead
                    // to Qty.
                    CustomExposedDropdown(
                        selectedValue = state.satuan2 ?: "",
                        label = "Satuan",
                        options = satuanOptions,
                        optionValues = satuanValues,
                        onValueChange = remember(viewModel) { { viewModel.updateSatuan2(it) } },
                        modifier = Modifier.weight(1f),
                        focusRequester = satuanFocus,
                        onDone = remember(viewModel) { { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) } },
                        onTabNext = remember(viewModel) { { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty) } },
                        assistiveText = "Pilih satuan barang"
                    )
                    val (qtyText, onQtyChange) = ingatTeksAngka(
                        state.inputQty,
                        remember(viewModel) { { valCode ->
                            viewModel.updateInputQty(valCode)
                        } }
                    )
                    CustomInput(
                        value = qtyText, onValueChange = onQtyChange, label = "Qty",
                        modifier = Modifier.weight(0.7f).focusRequester(qtyFocus)
                            .onPreviewKeyEvent(remember(viewModel) { { keyEvent ->
                                if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Tab) {
                                    // This has the same Tab routing as the wide Qty field: focus
                                    // goes to Harga and the key is consumed.
                                    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
                                    true
                                } else false
                            } }),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga) }),
                        visualTransformation = ThousandSeparatorTransformation(), textAlign = TextAlign.End, assistiveText = "Jumlah barang retur"
                    )
                }

                // The spacer separates the unit/qty row from the price row.
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val (hargaText, onHargaChange) = ingatTeksAngka(
                        state.inputHarga,
                        remember(viewModel) { { viewModel.updateInputHarga(it) } }
                    )
                    CustomInput(
                        value = hargaText, onValueChange = onHargaChange, label = "Harga Retur",
                        modifier = Modifier.weight(1f).focusRequester(hargaFocus).onPreviewKeyEvent(remember(viewModel) { { keyEvent ->
                            if (keyEvent.type == KeyEventType.KeyDown) {
                                if (keyEvent.key == Key.DirectionDown) {
                                    // This uses the same guard as the wide price field.
                                    // Autocomplete needs a highlighted suggestion plus a
                                    // non-duplicate suggestion with a positive second value, and
                                    // the highlight moves regardless.
                                    if (viewModel.highlightedSuggestionIndex >= 0 && viewModel.listSuggest.any { it.second > 0 && !viewModel.isKodeBarangDuplicate(it.second) }) {
                                        viewModel.autoCompleteWithHighlighted()
                                    }
                                    viewModel.moveHighlightDown()
                                    true
                                } else if (keyEvent.key == Key.Tab) {
                                    viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty)
                                    true
                                } else false
                            } else false
                        } }),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { viewModel.handleEnterOnHarga() }),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End,
                        assistiveText = "Harga retur per satuan"
                    )
                    // The icon button calls the same remembered addItem as the wide layout's
                    // TAMBAH button.
                    CustomIconButton(
                        icon = Icons.Default.AddCircle, onClick = remember(viewModel) { { viewModel.addItem() } },
                        tooltip = "Tambah",
                        contentColor = MaterialTheme.colorScheme.primary,
                        contentDescription = "Tambah item ke keranjang"
                    )
                }
            }
        }
    }
}
