/*
 * Shows a bottom-sheet form for editing one sale line's quantity, unit, location, price and
 * discount, with every value owned by the caller and sent back through change callbacks. Qty and
 * price are copied into local TextFieldValue state that re-syncs whenever the caller's string
 * changes, so typing stays local and caller updates still land. Pressing Enter walks a focus chain
 * of FocusRequesters: qty, then unit only when there is more than one unit, then price when it is
 * editable, then discount unless autoDisc is on, and finally onSave. Depending on the price flags,
 * the price field is either a dropdown of labelled amounts or a plain text input.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.math.abs

import snr.keikopos.LocalSessionManager
import snr.keikopos.data.MultiLokasiSetting
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.JualDetailModel

/**
 * Stateless toward the caller: onSave and onClose take no arguments, so the caller must build the
 * result from the values it received through the change callbacks.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun EditItemModal(
    visible:            Boolean,
    item:               JualDetailModel?,
    qtyValue:           String,
    hargaValue:         String,
    discountValue:      String,
    satuanValue:        String,
    lokasiValue:        String       = "",
    varianLabel:        String       = "",
    autoDisc:           Boolean      = true,
    availableSatuans:   List<String> = emptyList(),
    availableLokasis:   List<String> = emptyList(),
    flexiblePrice:      Boolean      = false,
    manualPrice:        Boolean      = false,
    hargaOptions:       List<Pair<String, Double>> = emptyList(),
    // ── Callbacks (2-way binding + action) ───────────────────────────────────
    onQtyChange:        (String) -> Unit,
    onHargaChange:      (String) -> Unit,
    onDiscountChange:   (String) -> Unit,
    onSatuanChange:     (String) -> Unit,
    onLokasiChange:     (String) -> Unit  = {},
    onVarianClick:      ()       -> Unit  = {},
    onSave:             ()       -> Unit,
    onClose:            ()       -> Unit
) {
    // Returning before any remember drops all local state while hidden, so each reopen rebuilds
    // qtyTFV and hargaTFV from the current props and re-runs the qty auto-focus effect.
    if (!visible) return

    // Each requester is attached to a field through a modifier and requested from key handlers.
    // The chain only requests discFocus when autoDisc is false, which is exactly when the Potongan
    // field carrying it is composed.
    val qtyFocus   = remember { FocusRequester() }
    val hargaFocus = remember { FocusRequester() }
    val discFocus  = remember { FocusRequester() }
    val satuanFocus = remember { FocusRequester() }

    // ── Kondisi harga editable / focusable ───────────────────────────────────
    val hargaEditable = manualPrice || (flexiblePrice && hargaOptions.isNotEmpty())
    // The price input attaches hargaFocus only when this is true, and advanceToHargaOrSubmit
    // requests it only under the same condition, so a requester is never asked for on a field that
    // lacks it.
    val hargaFocusable = hargaEditable

    // ── Rantai ENTER: Qty → Satuan → Harga → Disc → Simpan ──────────────────
    // Fokus Satuan dilewati kalau cuma ada 1 satuan.
    val advanceToHargaOrSubmit: () -> Unit = remember(hargaEditable, autoDisc, onSave) {
        {
            // Branch order matters. With manualPrice=false, flexiblePrice=false and autoDisc=true,
            // Enter saves immediately. With autoDisc=false it jumps to Potongan instead, skipping
            // the non-editable price.
            when {
                hargaEditable -> hargaFocus.requestFocus()
                autoDisc -> onSave()
                else -> discFocus.requestFocus()
            }
        }
    }

    // ── Daftar satuan untuk dropdown ─────────────────────────────────────────
    // Pakai availableSatuans; kalau kosong, fallback ke satuan + satuan2 di item.
    val units: List<String> = remember(availableSatuans, item) {
        // Blank entries are dropped before trimming, and distinct runs after it. For example, with
        // no availableSatuans and an item whose satuan is "PCS " and satuan2 is "", the result is
        // ["PCS"]. That is a single unit, so Enter on qty skips the unit dropdown.
        availableSatuans
            .ifEmpty { listOfNotNull(item?.satuan, item?.satuan2) }
            .filter { it.isNotBlank() }
            .map { it.trim() }
            .distinct()
    }

    // ── 2-way binding internal: parent prop value → state dalam composable ───
    var qtyTFV   by remember { mutableStateOf(TextFieldValue(qtyValue)) }
    // remember has no key, so the prop seeds the state only on first composition. Later caller
    // changes reach it only through the LaunchedEffects below.
    var hargaTFV by remember { mutableStateOf(TextFieldValue(hargaValue)) }

    // Sync dari parent hanya kalau text berbeda; copy() menjaga posisi kursor.
    LaunchedEffect(qtyValue)   { if (qtyValue   != qtyTFV.text)   qtyTFV   = qtyTFV.copy(text = qtyValue) }
    // Each effect restarts only when the caller's string changes. When that string already equals
    // the local text, for example an echo of the user's own typing, nothing is replaced.
    LaunchedEffect(hargaValue) { if (hargaValue != hargaTFV.text) hargaTFV = hargaTFV.copy(text = hargaValue) }

    // Auto-focus qty begitu modal dibuka
    LaunchedEffect(visible) {
        // Because the function returns early when hidden, visible is true whenever this runs, so
        // qty gets focus each time the sheet is shown.
        if (visible) {
            qtyFocus.requestFocus()
        }
    }

    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    CommonResponsiveSheet(
        visible = visible,
        onDismiss = onClose,
        sheetState = sheetState,
        isControlSize = isWideScreen(),
        isControlWidth = getSmalldialogWidth()
    ) {
        Column(Modifier.padding(24.dp)) {

            Text("Edit Item", style = MaterialTheme.typography.titleLarge)
            HorizontalDivider(Modifier.padding(vertical = 12.dp))

            // ── Nama & kode item (read-only) ─────────────────────────────────
            Text(
                item?.namaBarang ?: "",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary
            )
            // A null item renders both name and code as empty text rather than hiding the rows.
            Text(
                item?.kodeBarang ?: "",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // ── Varian picker (opsional) ──────────────────────────────────────
            if (varianLabel.isNotBlank()) {
                // The row appears only for a non-blank varianLabel. "Ganti" calls onVarianClick,
                // which does nothing unless the caller supplies it.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Varian: $varianLabel",
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.tertiary
                    )
                    TextButton(onClick = onVarianClick) { Text("Ganti") }
                }
            }

            // The qty field below replaces its local state and forwards the raw string on each
            // edit. It gets ThousandSeparatorTransformation as its visual transformation, while
            // onQtyChange receives the unformatted text.
            Spacer(Modifier.height(16.dp))

            // ── Qty: auto-focus + number keyboard + Enter → satuan/harga/simpan ──
            CustomInput(
                value = qtyTFV.text,
                onValueChange = { str ->
                    qtyTFV = TextFieldValue(str)
                    onQtyChange(str)
                },
                label = "Qty",
                modifier = Modifier.fillMaxWidth().focusRequester(qtyFocus),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(
                    onNext = {
                        // Kalau ada ≥2 satuan, minta pilih satuan dulu.
                        // Kalau cuma 1 satuan, skip ke langkah berikutnya.
                        if (units.size > 1) satuanFocus.requestFocus()
                        else advanceToHargaOrSubmit()
                    }
                ),
                visualTransformation = ThousandSeparatorTransformation()
            )

            // The unit dropdown receives focus from qty only when units.size > 1, and its done
            // action continues into the same price/discount/save chain.
            Spacer(Modifier.height(8.dp))

            // ── Satuan: Enter lanjut ke Harga / Diskon / Simpan ──────────────
            CustomExposedDropdown(
                value = satuanValue,
                label = "Satuan",
                options = units,
                onValueChange = onSatuanChange,
                modifier = Modifier.fillMaxWidth(),
                focusRequester = satuanFocus,
                onDone = { advanceToHargaOrSubmit() }
            )

            // Lokasi appears when MultiLokasiSetting.inputTampil approves, given the session's
            // multiLokasi value and whether more than one location exists. It has no requester, so
            // Enter never stops on it.
            Spacer(Modifier.height(8.dp))

            // ── Lokasi (hanya jika multi-lokasi aktif) ────────────────────────
            if (MultiLokasiSetting.inputTampil(LocalSessionManager.current.multiLokasi, availableLokasis.size > 1)) {
                CustomExposedDropdown(
                    value         = lokasiValue,
                    label         = "Lokasi",
                    options       = availableLokasis,
                    onValueChange = onLokasiChange,
                    modifier      = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
            }

            // ── Harga: dropdown (flexible) atau text input (manual) ──────────
            // Dropdown kalau flexiblePrice tanpa manualPrice dan ada opsi harga;
            // selain itu text input, read-only kalau bukan manual maupun flexible.
            if (flexiblePrice && !manualPrice && hargaOptions.isNotEmpty()) {
                // The selected label is found by matching the current amount within 0.01. With
                // options [("Grosir", 9500.0)] and text "9500", the field shows "Grosir". Text
                // that does not parse counts as 0.0, and no match shows an empty label.
                val currentHarga = hargaTFV.text.toDoubleOrNull() ?: 0.0
                val currentLabel = hargaOptions.firstOrNull { abs(it.second - currentHarga) < 0.01 }?.first ?: ""
                // Picking a label writes its amount both locally and to the caller, formatted by
                // formatInputNumber, or "0" when the amount is not positive. Done skips the
                // discount when autoDisc is on.
                CustomExposedDropdown(
                    value = currentLabel,
                    label = "Harga Jual",
                    options = hargaOptions.map { it.first },
                    modifier = Modifier.fillMaxWidth().focusRequester(hargaFocus),
                    onValueChange = { selected ->
                        val amt = hargaOptions.firstOrNull { it.first == selected }?.second ?: 0.0
                        val newValue = if (amt > 0) formatInputNumber(amt) else "0"
                        hargaTFV = TextFieldValue(newValue)
                        onHargaChange(newValue)
                    },
                    onDone = { if (autoDisc) onSave() else discFocus.requestFocus() },
                    placeholder = "Pilih harga jual dari daftar opsi harga"
                )
            } else {
                // Manual atau default read-only branch.
                val readOnly = !manualPrice && !flexiblePrice
                // With flexiblePrice set but hargaOptions empty, this input is editable (readOnly
                // is false) yet gets no hargaFocus, so the Enter chain passes over it. With
                // autoDisc on, the IME shows Done and saves; otherwise Next moves to Potongan,
                // which only exists in that case.
                CustomInput(
                    value = hargaTFV.text,
                    onValueChange = { str ->
                        hargaTFV = TextFieldValue(str)
                        onHargaChange(str)
                    },
                    label = "Harga",
                    readOnly = readOnly,
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (hargaFocusable) Modifier.focusRequester(hargaFocus) else Modifier),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = if (autoDisc) ImeAction.Done else ImeAction.Next
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { if (autoDisc) onSave() },
                        onNext = { discFocus.requestFocus() }
                    ),
                    visualTransformation = ThousandSeparatorTransformation()
                )
            }

            // ── Diskon: hanya muncul kalau autoDisc mati ─────────────────────
            if (!autoDisc) {
                Spacer(Modifier.height(8.dp))
                // Unlike qty and price, the discount is not mirrored locally: discountValue is
                // passed straight through, so it changes only when the caller updates it. Enter
                // here always saves.
                CustomInput(
                    discountValue, onDiscountChange, "Potongan",
                    modifier = Modifier.fillMaxWidth().focusRequester(discFocus),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { onSave() }),
                    visualTransformation = ThousandSeparatorTransformation()
                )
            }

            Spacer(Modifier.height(24.dp))

            // ── Action buttons ───────────────────────────────────────────────
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Simpan calls onSave directly, the same end point that Enter reaches at the last
                // field of the chain.
                CustomButton(
                    text = "Simpan", onClick = onSave,
                    tooltip = "Simpan perubahan item",
                    modifier = Modifier.weight(1f)
                )
                // Batal calls onClose, the same callback used when the sheet is dismissed.
                CustomButton(
                    text = "Batal", onClick = onClose,
                    containerColor = MaterialTheme.colorScheme.error,
                    variant = CustomButtonVariant.Neutral,
                    tooltip = "Batalkan edit item",
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
