/*
 * Builds the item entry form of the sales screen and sets how focus moves from field to field.
 * Every shown value comes from PenjualanState, and every edit goes to PenjualanViewModel through
 * its extension functions, so the form keeps no state of its own. The caller owns the
 * FocusRequesters, and both the wide and narrow layouts reuse them. The next step after each field
 * depends on manualPrice, flexiblePrice, autoDisc and the available price options, and each route
 * ends in addItemToCart, a jump to the cash field, or another field. The private helpers below
 * express the same routing rules as plain functions that take state, requesters and view model as
 * arguments.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.AddCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.text.isBlank
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.MultiLokasiSetting
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.addFromKodeInput
import snr.keikopos.feature.transaksi.penjualan.addItemToCart
import snr.keikopos.feature.transaksi.penjualan.onHargaInputChange
import snr.keikopos.feature.transaksi.penjualan.onHargaOptionSelected
import snr.keikopos.feature.transaksi.penjualan.onItemDiscInputChange
import snr.keikopos.feature.transaksi.penjualan.onKodeInputChange
import snr.keikopos.feature.transaksi.penjualan.onLokasiChange
import snr.keikopos.feature.transaksi.penjualan.onQtyInputChange
import snr.keikopos.feature.transaksi.penjualan.onSatuanChange
import snr.keikopos.feature.transaksi.penjualan.updateFocusTarget
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.theme.isianTegas

// Item input fields (location, code, quantity, unit, price, discount) and the add-to-cart
// control, laid out in a single row on wide screens or in stacked rows on narrow screens.
@Composable
fun PenjualanInputSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isWideScreen: Boolean,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    onShowScanner: () -> Unit
) {
    // The session comes from a composition local, so this must run where LocalSessionManager is
    // provided. Its multiLokasi flag, together with whether more than one location is available,
    // decides tampilLokasi. With exactly one entry in availableLokasi, memilikiLokasi is false.
    val session = LocalSessionManager.current
    val tampilLokasi = MultiLokasiSetting.inputTampil(
        multiLokasi = session.multiLokasi,
        memilikiLokasi = state.availableLokasi.size > 1
    )

    // Next step after the unit: cash when no code is typed and the cart has items, the price
    // field when the price can be changed, otherwise the discount field or straight into the cart.
    val continueFromSatuan: () -> Unit = remember(state, cashFocusRequester, hargaFocusRequester, viewModel, discFocusRequester) {
        {
            // The lambda is keyed on state, so it is rebuilt with each new state and reads current
            // values when it runs. Without that key it would keep the values from the composition
            // that first created it. An empty code with a non-empty cart counts as finished entry
            // and moves on to payment.
            if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
                cashFocusRequester.requestFocus()
            } else if (state.manualPrice || (state.flexiblePrice && state.availableHargaOptions.isNotEmpty())) {
                hargaFocusRequester.requestFocus()
            } else {
                // autoQty and autoDisc each add the item at once. Focus goes to the discount field
                // only when both are off, and that field is composed only while autoDisc is off.
                if (state.autoQty) {
                    viewModel.addItemToCart()
                } else if (state.autoDisc) {
                    viewModel.addItemToCart()
                } else {
                    discFocusRequester.requestFocus()
                }
            }
        }
    }

    // Only one branch is composed per pass. Each FocusRequester is therefore attached to a single
    // field at a time, even though both layouts use the same requesters.
    if (isWideScreen) {
        // Weights are relative. With every field shown they sum to 0.3 + 1.2 + 0.4 + 0.6 + 0.6 +
        // 0.5 = 3.6. The code field then gets 1.2 / 3.6, a third of the width left after the
        // spacing and the unweighted add button.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Lokasi
            if (tampilLokasi) {
                // Shown only when tampilLokasi is true. A change goes straight to onLokasiChange,
                // and no focus step follows it.
                CustomExposedDropdown(
                    value = state.selectedLokasi,
                    label = "Lok",
                    options = state.availableLokasi,
                    onValueChange = remember(viewModel) { viewModel::onLokasiChange },
                    modifier = Modifier.weight(0.3f),
                    fontSize = 14
                )
            }

            // Input Kode
            CustomInput(
                value = state.kodeInput,
                onValueChange = remember(viewModel) { viewModel::onKodeInputChange },
                label = "Scan Barcode / Cari (F5)",
                modifier = Modifier
                    .weight(1.2f)
                    .focusRequester(kodeFocusRequester),
                fontSize = 16,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = remember(state, cashFocusRequester, viewModel) {
                    // Only an empty code is routed here. With an empty cart, addItemToCart is
                    // called. With items already in the cart, focus moves to cash so payment can
                    // be entered.
                    KeyboardActions(onDone = {
                        if (state.kodeInput.isEmpty()) {
                            if (state.cartItems.isEmpty()) viewModel.addItemToCart()
                            else cashFocusRequester.requestFocus()
                        }
                    })
                },
                leadingIcon = { IconScan(onShowScanner, modifier = Modifier.padding(start = 4.dp)) },
                onFocusChanged = remember(viewModel) {
                    { focusState -> onKodeInputFocusChanged(viewModel, focusState) }
                }
            )

            // Qty
            CustomInput(
                value = state.qtyInput,
                onValueChange = remember(viewModel) { viewModel::onQtyInputChange },
                label = "Jumlah",
                modifier = Modifier
                    .weight(0.4f)
                    .focusRequester(qtyFocusRequester),
                fontSize = 16,
                textAlign = TextAlign.End,
                visualTransformation = ThousandSeparatorTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = remember(state, satuanFocusRequester, hargaFocusRequester, discFocusRequester, viewModel) {
                    // Manual price goes through the unit dropdown first, whose continueFromSatuan
                    // then leads to the price field; otherwise the unit step is skipped and focus
                    // goes to the price list or the discount, or the item is added under autoDisc.
                    KeyboardActions(onNext = {
                        if (state.manualPrice) satuanFocusRequester.requestFocus()
                        else if (state.flexiblePrice && state.availableHargaOptions.isNotEmpty()) hargaFocusRequester.requestFocus()
                        else if (state.autoDisc) viewModel.addItemToCart()
                        else discFocusRequester.requestFocus()
                    })
                },
                onFocusChanged = remember(viewModel) {
                    { focusState -> onQtyInputFocusChanged(viewModel, focusState) }
                },
                tooltipText = " Input Kuantiti"
            )

            // Satuan
            val activeBarang = state.activeBarang
            // buildSatuanDropdownOptions returns a pair, destructured into display labels and
            // matching option values. It builds them from the active item's default unit, which is
            // null when no item is active, and from state.availableSatuan.
            val (satuanLabels, satuanValues) = buildSatuanDropdownOptions(
                satuanDefault = activeBarang?.satuan,
                daftarSatuan = state.availableSatuan
            )
            // The keyboard next action and a pick from the list both run continueFromSatuan. The
            // picked value reaches the view model through onValueChange, so onSelected can drop
            // its string argument.
            CustomExposedDropdown(
                value = state.selectedSatuan,
                label = "Satuan",
                options = satuanLabels,
                optionValues = satuanValues,
                onValueChange = remember(viewModel) { viewModel::onSatuanChange },
                modifier = Modifier.weight(0.6f),
                focusRequester = satuanFocusRequester,
                onNext = continueFromSatuan,
                onSelected = remember<(String) -> Unit>(continueFromSatuan) { { continueFromSatuan() } },
                onFocusChanged = remember(viewModel) {
                    { focusState -> onSatuanInputFocusChanged(viewModel, focusState) }
                }
            )

            // Harga — dropdown kalau flexible price, else input manual
            if (state.flexiblePrice && !state.manualPrice && state.availableHargaOptions.isNotEmpty()) {
                // This dropdown appears only for flexible, non-manual pricing with at least one
                // option. With no option label chosen, the shown value falls back to the formatted
                // hargaInput, and text that does not parse as a number is shown as 0.0 formatted.
                val selectedHargaLabel = state.selectedHargaLabel
                    .ifBlank { formatThousandSeparator(state.hargaInput.toDoubleOrNull() ?: 0.0) }
                // Each option is shown as its key, an em dash, then the formatted price. The
                // selection handler below maps a label back by its position in this list, and
                // onHargaOptionChanged rebuilds the same format to match, so all three must agree.
                val hargaLabels = state.availableHargaOptions
                    .map { (label, harga) -> "$label — ${formatThousandSeparator(harga)}" }
                CustomExposedDropdown(
                    value = selectedHargaLabel,
                    label = "Harga",
                    options = hargaLabels,
                    onValueChange = remember(state, viewModel) {
                        { value ->
                            val idx = hargaLabels.indexOf(value)
                            // indexOf gives -1 for a label not in the list, and the indices check
                            // rejects it. When two labels are identical, the first option wins.
                            // Example: picking the second label gives idx 1 and selects the key
                            // availableHargaOptions[1].first.
                            if (idx in state.availableHargaOptions.indices) {
                                selectHargaOption(viewModel, state.availableHargaOptions[idx].first)
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(0.6f)
                        .focusRequester(hargaFocusRequester),
                    fontSize = 16,
                    focusRequester = hargaFocusRequester,
                    onNext = remember<() -> Unit>(state, discFocusRequester, viewModel) {
                        {
                            // The price step ends the same way whether the user presses next or
                            // picks from the list. Focus goes to the discount field when it
                            // exists; otherwise the item is added straight away.
                            if (!state.autoDisc) discFocusRequester.requestFocus()
                            else viewModel.addItemToCart()
                        }
                    },
                    onSelected = remember<(String) -> Unit>(state, discFocusRequester, viewModel) {
                        {
                            if (!state.autoDisc) discFocusRequester.requestFocus()
                            else viewModel.addItemToCart()
                        }
                    },
                    onFocusChanged = remember(viewModel) {
                        { focusState -> onHargaInputFocusChanged(viewModel, focusState) }
                    },
                    tooltipText = "Harga Jual"
                )
            } else {
                // Used both for manual price and for fixed price. When manualPrice is off, the
                // field is read-only and greyed with isianTegas, so it only shows the price the
                // view model filled in. It can still take focus and run its Done action.
                CustomInput(
                    value = state.hargaInput,
                    onValueChange = remember(viewModel) { viewModel::onHargaInputChange },
                    label = "Harga",
                    modifier = Modifier
                        .weight(0.6f)
                        .focusRequester(hargaFocusRequester),
                    fontSize = 16,
                    readOnly = !state.manualPrice,
                    textAlign = TextAlign.End,
                    backgroundColor = if (!state.manualPrice) isianTegas(Color.LightGray) else Color.Transparent,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = remember(state, discFocusRequester, viewModel) {
                        // Done adds the item at once under autoDisc because the discount field is
                        // not composed in that mode.
                        KeyboardActions(onDone = {
                            if (state.autoDisc) {
                                viewModel.addItemToCart()
                            } else {
                                discFocusRequester.requestFocus()
                            }
                        })
                    },
                    isPassword = false,
                    onFocusChanged = remember(viewModel) {
                        { focusState -> onHargaInputFocusChanged(viewModel, focusState) }
                    },
                    tooltipText = "Harga Jual"
                )
            }

            // Disc
            if (!state.autoDisc) {
                // This field is absent under autoDisc. That is why every path that would focus
                // discFocusRequester checks autoDisc first.
                CustomInput(
                    value = state.itemDiscInput,
                    onValueChange = remember(viewModel) { viewModel::onItemDiscInputChange },
                    label = "Potongan",
                    modifier = Modifier
                        .weight(0.5f)
                        .focusRequester(discFocusRequester),
                    fontSize = 16,
                    textAlign = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = remember(viewModel) {
                        // The discount is the last field in the chain, so Done always adds the
                        // item. The action is keyed only on viewModel because it reads no state.
                        KeyboardActions(onDone = {
                            viewModel.addItemToCart()
                        })
                    },
                    isPassword = false,
                    onFocusChanged = remember(viewModel) {
                        { focusState -> onItemDiscInputFocusChanged(viewModel, focusState) }
                    },
                    tooltipText = "Potongan / Diskon Penjualan"
                )
            }

            // The button has no weight, so it keeps its 40.dp size while the weighted fields share
            // the remaining width.
            CustomIconButton(
                icon = Icons.Outlined.AddCircle,
                onClick = remember(viewModel) { { viewModel.addItemToCart() } },
                contentDescription = "Tambah Ke Keranjang",
                tooltipText = "Tambah Item ke keranjang",
                modifier = Modifier.padding(top = 4.dp),
                size = 40.dp
            )
        }
    } else {
        // Narrow screen layout
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The narrow layout stacks three rows and then a full-width button. In this first row,
            // weights 0.35 and 1 give the location about 0.35 / 1.35, roughly 26% of the row. When
            // the location is hidden, the code field fills the whole row.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (tampilLokasi) {
                    // Same location dropdown as the wide layout, with only the weight changed for
                    // the narrow row.
                    CustomExposedDropdown(
                        value = state.selectedLokasi,
                        label = "Lok",
                        options = state.availableLokasi,
                        onValueChange = remember(viewModel) { viewModel::onLokasiChange },
                        modifier = Modifier.weight(0.35f),
                        fontSize = 14
                    )
                }

                // The Done handling is the same as in the wide code field and is written out again
                // rather than shared. A routing change made in one layout must also be made in the
                // other.
                CustomInput(
                    value = state.kodeInput,
                    onValueChange = remember(viewModel) { viewModel::onKodeInputChange },
                    label = "Scan Barcode / Cari (F5)",
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(kodeFocusRequester),
                    fontSize = 16,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = remember(state, cashFocusRequester, viewModel) {
                        KeyboardActions(onDone = {
                            if (state.kodeInput.isEmpty()) {
                                if (state.cartItems.isEmpty()) viewModel.addItemToCart()
                                else cashFocusRequester.requestFocus()
                            }
                        })
                    },
                    leadingIcon = { IconScan(onShowScanner, modifier = Modifier.padding(start = 4.dp)) },
                    onFocusChanged = remember(viewModel) {
                        { focusState -> onKodeInputFocusChanged(viewModel, focusState) }
                    }
                )
            }

            // Quantity and unit split the second row evenly, with weight 1 each.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The next action follows the same order as the wide quantity field. The quantity
                // is still shown with thousand separators and a number keyboard.
                CustomInput(
                    value = state.qtyInput,
                    onValueChange = remember(viewModel) { viewModel::onQtyInputChange },
                    label = "Jumlah",
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(qtyFocusRequester),
                    fontSize = 16,
                    textAlign = TextAlign.End,
                    visualTransformation = ThousandSeparatorTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = remember(state, satuanFocusRequester, hargaFocusRequester, discFocusRequester, viewModel) {
                        // Same order as the wide layout: unit first for manual price, then the
                        // price list, else the discount, or a direct add under autoDisc.
                        KeyboardActions(onNext = {
                            if (state.manualPrice) satuanFocusRequester.requestFocus()
                            else if (state.flexiblePrice && state.availableHargaOptions.isNotEmpty()) hargaFocusRequester.requestFocus()
                            else if (state.autoDisc) viewModel.addItemToCart()
                            else discFocusRequester.requestFocus()
                        })
                    },
                    onFocusChanged = remember(viewModel) {
                        { focusState -> onQtyInputFocusChanged(viewModel, focusState) }
                    }
                )

                // Reads state.activeBarang directly instead of through a local, giving the same
                // options as the wide layout for the same state.
                val (satuanLabels, satuanValues) = buildSatuanDropdownOptions(
                    satuanDefault = state.activeBarang?.satuan,
                    daftarSatuan = state.availableSatuan
                )
                // Shares continueFromSatuan with the wide layout, so a unit pick leads to the same
                // next step on both screen sizes.
                CustomExposedDropdown(
                    value = state.selectedSatuan,
                    label = "Satuan",
                    options = satuanLabels,
                    optionValues = satuanValues,
                    onValueChange = remember(viewModel) { viewModel::onSatuanChange },
                    modifier = Modifier.weight(1f),
                    fontSize = 16,
                    focusRequester = satuanFocusRequester,
                    onNext = continueFromSatuan,
                    onSelected = remember<(String) -> Unit>(continueFromSatuan) { { continueFromSatuan() } },
                    onFocusChanged = remember(viewModel) {
                        { focusState -> onSatuanInputFocusChanged(viewModel, focusState) }
                    }
                )
            }

            // The third row holds price and discount. Under autoDisc the price field takes the
            // whole row, because it is then the only weighted child.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The condition matches the wide layout. The two must stay in step, or the layouts
                // would offer different price inputs for the same state.
                if (state.flexiblePrice && !state.manualPrice && state.availableHargaOptions.isNotEmpty()) {
                    val selectedHargaLabel = state.selectedHargaLabel
                        .ifBlank { formatThousandSeparator(state.hargaInput.toDoubleOrNull() ?: 0.0) }
                    val hargaLabels = state.availableHargaOptions
                        .map { (label, harga) -> "$label — ${formatThousandSeparator(harga)}" }
                    CustomExposedDropdown(
                        value = selectedHargaLabel,
                        label = "Harga",
                        options = hargaLabels,
                        onValueChange = remember(state, viewModel) {
                            { value ->
                                val idx = hargaLabels.indexOf(value)
                                // Same index lookup as the wide dropdown. Labels not in the list
                                // are ignored, and duplicate labels resolve to the first option.
                                if (idx in state.availableHargaOptions.indices) {
                                    selectHargaOption(viewModel, state.availableHargaOptions[idx].first)
                                }
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(hargaFocusRequester),
                        fontSize = 16,
                        focusRequester = hargaFocusRequester,
                        onNext = remember<() -> Unit>(state, discFocusRequester, viewModel) {
                            {
                                // Leads to the discount field, or adds at once under autoDisc, the
                                // same as the wide price dropdown.
                                if (!state.autoDisc) discFocusRequester.requestFocus()
                                else viewModel.addItemToCart()
                            }
                        },
                        onSelected = remember<(String) -> Unit>(state, discFocusRequester, viewModel) {
                            {
                                if (!state.autoDisc) discFocusRequester.requestFocus()
                                else viewModel.addItemToCart()
                            }
                        },
                        onFocusChanged = remember(viewModel) {
                            { focusState -> onHargaInputFocusChanged(viewModel, focusState) }
                        }
                    )
                } else {
                    // Read-only and greyed unless manualPrice is on, matching the wide price
                    // field.
                    CustomInput(
                        value = state.hargaInput,
                        onValueChange = remember(viewModel) { viewModel::onHargaInputChange },
                        label = "Harga",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(hargaFocusRequester),
                        fontSize = 16,
                        readOnly = !state.manualPrice,
                        textAlign = TextAlign.End,
                        backgroundColor = if (!state.manualPrice) isianTegas(Color.LightGray) else Color.Transparent,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = remember(state, discFocusRequester, viewModel) {
                            // Goes to discount, or adds directly under autoDisc, because the
                            // discount field is then missing from this row.
                            KeyboardActions(onDone = {
                                if (state.autoDisc) {
                                    viewModel.addItemToCart()
                                } else {
                                    discFocusRequester.requestFocus()
                                }
                            })
                        },
                        isPassword = false,
                        onFocusChanged = remember(viewModel) {
                            { focusState -> onHargaInputFocusChanged(viewModel, focusState) }
                        }
                    )
                }

                if (!state.autoDisc) {
                    // Composed only when autoDisc is off, the same rule as in the wide layout.
                    CustomInput(
                        value = state.itemDiscInput,
                        onValueChange = remember(viewModel) { viewModel::onItemDiscInputChange },
                        label = "Potongan",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(discFocusRequester),
                        fontSize = 16,
                        textAlign = TextAlign.End,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = remember(viewModel) {
                            // As the last field, Done always calls addItemToCart.
                            KeyboardActions(onDone = {
                                viewModel.addItemToCart()
                            })
                        },
                        isPassword = false,
                        onFocusChanged = remember(viewModel) {
                            { focusState -> onItemDiscInputFocusChanged(viewModel, focusState) }
                        }
                    )
                }
            }

            // Spans the full width at 48.dp. Like the wide icon button, it adds whatever the
            // fields currently hold.
            CustomButton(
                text = "TAMBAH ITEM",
                onClick = remember(viewModel) { { viewModel.addItemToCart() } },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
            )
        }
    }
}

/**
 * A clickable icon rather than a button, used as the leading icon of both code fields. A tap only
 * calls onShowScanner.
 */
@Composable
private fun IconScan(onShowScanner: () -> Unit, modifier: Modifier = Modifier) {
    Icon(
        imageVector = Icons.Default.QrCodeScanner,
        contentDescription = "Scan Barcode",
        modifier = modifier.clickable { onShowScanner() },
        tint = Color.Gray
    )
}

/**
 * Pairs a scanner button with a search button, spaced by CommonUiDimens.trailingIconGap.
 */
@Composable
private fun ScanAndSearchRow(
    onShowScanner: () -> Unit,
    viewModel:     PenjualanViewModel
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.trailingIconGap),
        verticalAlignment     = Alignment.CenterVertically
    ) {
        CustomIconButton(
            imageVector        = Icons.Default.QrCode,
            onClick            = onShowScanner,
            contentDescription = "Scan barcode",
            semanticsTitle     = "Scan barcode barang"
        )
        // Remembered per viewModel, so the search button receives the same lambda instance across
        // recompositions.
        val searchAction: () -> Unit = remember(viewModel) { SearchAction(viewModel) }
        CustomIconButton(
            imageVector        = Icons.Default.Search,
            onClick            = searchAction,
            contentDescription = "Cari",
            semanticsTitle     = "Cari barang"
        )
    }
}

/**
 * Records Kode as the focus target only when the field gains focus. Losing focus changes nothing,
 * so the last field that held focus stays recorded.
 */
private fun onKodeFocusChanged(
    viewModel:  PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Kode)
    }
}

// An empty code with items already in the cart moves on to the cash field.
private fun onKodeKeyboardNext(
    state:             PenjualanState,
    cashFocusRequester: FocusRequester,
    viewModel:         PenjualanViewModel,
    keyboardActionScope: KeyboardActionScope
) {
    // An empty code with an empty cart, or any typed code, is submitted through addFromKodeInput.
    if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
        cashFocusRequester.requestFocus()
    } else {
        addFromKodeInput(viewModel)
    }
}

/**
 * Records Qty as the focus target on gaining focus only, following the same rule as the code
 * field.
 */
private fun onQtyFocusChanged(
    viewModel:  PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Qty)
    }
}

/**
 * Records Satuan as the focus target when the unit dropdown gains focus.
 */
private fun onSatuanFocusChanged(
    viewModel:  PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Satuan)
    }
}

// Moves to the next field that still needs input: unit, then price, then discount;
// when none does, the item goes straight into the cart.
private fun onSatuanKeyboardNext(
    state:               PenjualanState,
    satuanFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    viewModel:           PenjualanViewModel,
    keyboardActionScope: KeyboardActionScope
) {
    // Focus goes to the unit when units exist and either auto unit selection is off or no unit is
    // chosen yet. Example: autoSatuan on with a unit already selected skips this and goes on to
    // the price test.
    if (state.availableSatuan.isNotEmpty() &&
        (!state.autoSatuan || state.selectedSatuan.isBlank())) {
        satuanFocusRequester.requestFocus()
    } else if (!state.manualPrice && (!state.flexiblePrice || state.availableHargaOptions.isEmpty())) {
        // The price needs no input when it is neither manual nor selectable from a non-empty
        // option list. The discount field or a direct add follows, by the same autoDisc rule as
        // the price step.
        if (!state.autoDisc) {
        discFocusRequester.requestFocus() 
        } else {
        addItemToCart(viewModel)
        }
    } else {
        // Reached when the price is manual, or flexible with at least one option to choose from.
        hargaFocusRequester.requestFocus()
    }
}

/**
 * Ignores newValue and always continues with continueFromSatuan, so the next step does not depend
 * on which unit was picked.
 */
private fun onSatuanValueChanged(
    continueFromSatuan: () -> Unit,
    newValue:           String
) {
    continueFromSatuan()
}

/**
 * Records Harga as the focus target on gaining focus.
 */
private fun onHargaFocusChanged(
    viewModel:  PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Harga)
    }
}

// Options are shown as "key — price"; find the option whose label was selected.
private fun onHargaOptionChanged(
    state:     PenjualanState,
    viewModel: PenjualanViewModel,
    newValue:  String
) {
    // Rebuilds each option's label in the dropdown format and compares it with newValue. No match
    // leaves the price unchanged, and when labels repeat the first option is used.
    val matchedOption = state.availableHargaOptions.firstOrNull { (key, harga) ->
        "$key — ${formatThousandSeparator(harga)}" == newValue
    }
    if (matchedOption != null) {
        onHargaOptionSelected(
            viewModel  = viewModel,
            tipeKey    = matchedOption.first,
            hargaValue = matchedOption.second.toDouble()
        )
    }
}

/**
 * Applies the same price-step rule as the composable's price handlers: discount when it is shown,
 * otherwise add.
 */
private fun onHargaKeyboardNext(
    state:             PenjualanState,
    discFocusRequester: FocusRequester,
    viewModel:         PenjualanViewModel,
    keyboardActionScope: KeyboardActionScope
) {
    if (!state.autoDisc) {
        discFocusRequester.requestFocus()
    } else {
        addItemToCart(viewModel)
    }
}

/**
 * Same effect as onHargaFocusChanged. This is the handler that both price fields in the composable
 * call.
 */
private fun onHargaInputFocusChanged(
    viewModel:  PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Harga)
    }
}

/**
 * Records Disc as the focus target when the discount field gains focus.
 */
private fun onDiscFocusChanged(
    viewModel: PenjualanViewModel,
    focusState: FocusState
) {
    if (focusState.isFocused) {
        updateFocusTarget(viewModel, PenjualanState.FocusTarget.Disc)
    }
}
 
/**
 * newValue is ignored; the outcome depends only on autoDisc.
 */
private fun onDiscValueChanged(
    state:             PenjualanState,
    discFocusRequester: FocusRequester,
    viewModel:         PenjualanViewModel,
    newValue:          String
) {
    if (!state.autoDisc) {
        discFocusRequester.requestFocus()
    } else {
        addItemToCart(viewModel)
    }
}
 
/**
 * The discount is the final step, so Done always calls addItemToCart.
 */
private fun onDiscKeyboardDone(
    viewModel: PenjualanViewModel,
    keyboardActionScope: KeyboardActionScope
) {
    addItemToCart(viewModel)
}

/**
 * Same routing as onKodeKeyboardNext. An empty code with a filled cart goes to cash, and anything
 * else is submitted through addFromKodeInput.
 */
private fun onKodeKeyboardSubmit(
    state:              PenjualanState,
    cashFocusRequester: FocusRequester,
    viewModel:          PenjualanViewModel,
    keyboardActionScope: KeyboardActionScope
) {
    if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
        cashFocusRequester.requestFocus()
    } else {
        addFromKodeInput(viewModel)
    }
}
