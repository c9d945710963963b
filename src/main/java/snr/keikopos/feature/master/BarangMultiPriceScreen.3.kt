package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ingatTeksAngka
import snr.keikopos.global.ThousandSeparatorTransformation

// Form content of the multi price screen: the satuan, qty, harga and barcode inputs
// and the save button, laid out in a wide or a narrow arrangement.
@Composable
private fun MultiPriceFormContent(
    focusBarcode: FocusRequester,
    scope: kotlinx.coroutines.CoroutineScope,
    saveMultiPrice: suspend () -> Unit,
    isWideScreen: State<Boolean>,
    focusSatuan: FocusRequester,
    focusQty: FocusRequester,
    focusHarga: FocusRequester,
    focusHargaGab: FocusRequester,
    model: MutableState<BarangMultiPriceModel>
) {
    // The IME Next chain runs Satuan, Qty, Harga, Harga Gab, then Barcode, whose Done action
    // saves. Both layouts keep this order, so focus moves the same way on any screen width.
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only one branch is composed at a time, so each FocusRequester is attached to exactly one
        // input.
        if (isWideScreenNow(isWideScreen)) {
            // Wide layout: all four inputs share one row, barcode and save button below
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reading model.value during composition makes the form recompose after each
                // update, so the inputs show the latest values.
                val satuan = currentModel(model).satuan.orEmpty()
                // In the wide row the weights are 1, 1, 1.2 and 1.2, a total of 4.4. Satuan and
                // Qty each take about 23% of the width, and each price field takes about 27%.
                val satuanFocusModifier = Modifier.weight(1f).focusRequester(focusSatuan)

                CustomInput(
                    value = satuan,
                    onValueChange = { updateSatuan(model, it) },
                    label = "Satuan",
                    mod = satuanFocusModifier,
                    supportingText = "Nama satuan untuk multi price",
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusQty, this) })
                )

                // A null qty shows as an empty field rather than 0. This differs from the price
                // fields below.
                val qtyString = currentModel(model).qty?.toString().orEmpty()
                val qtyFocusModifier = Modifier.weight(1f).focusRequester(focusQty)

                CustomInput(
                    value = qtyString,
                    onValueChange = { updateQty(model, it) },
                    label = "Qty",
                    mod = qtyFocusModifier,
                    supportingText = "Jumlah satuan dalam satu multi price",
                    ta = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusHarga, this) })
                )

                // A null harga is shown as 0.0, so the price field is never blank.
                val harga = currentModel(model).harga ?: 0.0
                // ingatTeksAngka returns the field text and its change handler as a pair. Parsed
                // values reach the model through updateHarga.
                val (hargaText, hargaChange) = ingatTeksAngka(harga) { updateHarga(model, it) }

                // ThousandSeparatorTransformation only changes how the text is drawn. The field
                // value keeps its unformatted digits.
                CustomInput(
                    value = hargaText,
                    onValueChange = hargaChange,
                    label = "Harga Satuan",
                    mod = Modifier.weight(1.2f).focusRequester(focusHarga),
                    supportingText = "Harga per satuan dari multi price",
                    visualTransformation = ThousandSeparatorTransformation(),
                    ta = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusHargaGab, this) })
                )

                // A null hargaGab is shown as 0.0, like harga. Nothing in this form computes it
                // from Qty and Harga Satuan; it is entered separately.
                val hargaGab = currentModel(model).hargaGab ?: 0.0
                val (hargaGabText, hargaGabChange) = ingatTeksAngka(hargaGab) { updateHargaGab(model, it) }

                CustomInput(
                    value = hargaGabText,
                    onValueChange = hargaGabChange,
                    label = "Harga Gab",
                    mod = Modifier.weight(1.2f).focusRequester(focusHargaGab),
                    supportingText = "Harga gabungan = Qty × Harga Satuan",
                    visualTransformation = ThousandSeparatorTransformation(),
                    ta = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusBarcode, this) })
                )
            }

            Spacer(modifier = Modifier.height(CommonUiDimens.fieldVerticalSpacing))

            // Barcode and the save button share a row. The button has a fixed 150 dp width and the
            // input takes the rest.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val barcodeText = currentModel(model).barcode.orEmpty()

                // Pressing Done on the keyboard hands the same scope and saveMultiPrice to
                // submitMultiPrice, so it can save without touching the button.
                CustomInput(
                    value = barcodeText,
                    onValueChange = { updateBarcode(model, it) },
                    label = "Barcode",
                    mod = Modifier.weight(1f).focusRequester(focusBarcode),
                    supportingText = "Barcode khusus untuk multi price ini",
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        submitMultiPrice(scope, saveMultiPrice, this)
                    })
                )

                // The save runs in the caller's coroutine scope, not inside the click callback.
                CustomButton(
                    "SIMPAN",
                    { scope.launch { saveMultiPriceAction(saveMultiPrice) } },
                    Modifier.width(150.dp),
                    Icons.Default.AddCircle,
                    tooltip = "Simpan data multi price baru"
                )
            }
        } else {
            // Narrow layout: two rows of two inputs, then full-width barcode and button.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val satuan = currentModel(model).satuan.orEmpty()
                val satuanMod = Modifier.weight(1f).focusRequester(focusSatuan)

                // This uses the same model update and focus target as the wide Satuan input.
                // Change both when changing either.
                CustomInput(
                    value = satuan,
                    onValueChange = { updateSatuan(model, it) },
                    label = "Satuan",
                    mod = satuanMod,
                    supportingText = "Nama satuan untuk multi price",
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusQty, this) })
                )

                val qtyString = currentModel(model).qty?.toString().orEmpty()
                val qtyMod = Modifier.weight(1f).focusRequester(focusQty)

                CustomInput(
                    value = qtyString,
                    onValueChange = { updateQty(model, it) },
                    label = "Qty",
                    mod = qtyMod,
                    supportingText = "Jumlah satuan dalam satu multi price",
                    ta = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusHarga, this) })
                )
            }

            Spacer(modifier = Modifier.height(CommonUiDimens.fieldVerticalSpacing))

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val harga = currentModel(model).harga ?: 0.0
                val (hargaText, hargaChange) = ingatTeksAngka(harga) { updateHarga(model, it) }

                // Equal weights here split the row in half, unlike the 1.2 weights in the wide
                // row.
                CustomInput(
                    value = hargaText,
                    onValueChange = hargaChange,
                    label = "Harga Satuan",
                    mod = Modifier.weight(1f).focusRequester(focusHarga),
                    supportingText = "Harga per satuan dari multi price",
                    visualTransformation = ThousandSeparatorTransformation(),
                    ta = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusHargaGab, this) })
                )

                val hargaGab = currentModel(model).hargaGab ?: 0.0
                val (hargaGabText, hargaGabChange) = ingatTeksAngka(hargaGab) { updateHargaGab(model, it) }

                // The label is spelled out as "Harga Gabungan" because this narrow row has room
                // for it.
                CustomInput(
                    value = hargaGabText,
                    onValueChange = hargaGabChange,
                    label = "Harga Gabungan",
                    mod = Modifier.weight(1f).focusRequester(focusHargaGab),
                    supportingText = "Harga gabungan = Qty × Harga Satuan",
                    ta = TextAlign.End,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal,
                        imeAction = ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(onNext = { focusNext(focusBarcode, this) }),
                    visualTransformation = ThousandSeparatorTransformation()
                )
            }

            Spacer(modifier = Modifier.height(CommonUiDimens.fieldVerticalSpacing))

            val barcodeText = currentModel(model).barcode.orEmpty()
            val barcodeMod = Modifier.fillMaxWidth().focusRequester(focusBarcode)

            // This reaches the same submitMultiPrice path as the wide layout's barcode input.
            CustomInput(
                value = barcodeText,
                onValueChange = { updateBarcode(model, it) },
                label = "Barcode",
                mod = barcodeMod,
                supportingText = "Barcode khusus untuk multi price ini",
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    submitMultiPrice(scope, saveMultiPrice, this)
                })
            )

            Spacer(modifier = Modifier.height(12.dp))

            CustomButton(
                "SIMPAN",
                { scope.launch { saveMultiPriceAction(saveMultiPrice) } },
                Modifier.fillMaxWidth(),
                Icons.Default.AddCircle,
                tooltip = "Simpan data multi price baru"
            )
        }
    }
}

/**
 * All reads of the model in this form go through here, so each one reads the current value of the
 * state.
 */
private fun currentModel(model: MutableState<BarangMultiPriceModel>) =
    model.value
