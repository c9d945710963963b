package snr.keikopos.feature.master

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toProperCase
import snr.keikopos.models.BarangMultiPriceModel

// Top-level helpers of BarangMultiPriceScreen: state readers and writers,
// the price recalculation, and the input callbacks.

// isWideScreen property getter
private fun isWideScreen(isWideScreenState: State<Boolean>): Boolean = isWideScreenState.value

// toastLevel property getter and setter
private fun toastLevel(toastLevelState: MutableState<ToastLevel>): ToastLevel = toastLevelState.value
private fun setToastLevel(toastLevelState: MutableState<ToastLevel>, level: ToastLevel) { toastLevelState.value = level }

// listMultiPrice property getter and setter
private fun listMultiPrice(listState: MutableState<List<BarangMultiPriceModel>>): List<BarangMultiPriceModel> = listState.value
private fun setListMultiPrice(listState: MutableState<List<BarangMultiPriceModel>>, list: List<BarangMultiPriceModel>) { listState.value = list }

// isLoading property getter and setter
private fun isLoading(isLoadingState: MutableState<Boolean>): Boolean = isLoadingState.value
private fun setIsLoading(isLoadingState: MutableState<Boolean>, value: Boolean) { isLoadingState.value = value }

// model property getter and setter
private fun model(modelState: MutableState<BarangMultiPriceModel>): BarangMultiPriceModel = modelState.value
/**
 * Each write replaces the whole model, and Compose recomposes every reader of modelState.
 */
private fun setModel(modelState: MutableState<BarangMultiPriceModel>, value: BarangMultiPriceModel) { modelState.value = value }

// Recalculates hargaGab from harga ("Harga") or harga from hargaGab ("Harga_Gab") using qty;
// a zero qty leaves the model unchanged.
private fun calculatePrices(currentModel: BarangMultiPriceModel, change: String): BarangMultiPriceModel {
    val qty = currentModel.qty ?: 0.0
    // A null qty counts as zero, and zero returns the model unchanged, so "Harga_Gab" never
    // divides by zero. The gabungan price then keeps its previous value.
    if (qty == 0.0) return currentModel
    return when (change) {
        "Harga" -> {
            val basePrice = currentModel.harga ?: 0.0
            // For example, harga 1500 with qty 12 gives hargaGab 18000.
            currentModel.copy(hargaGab = basePrice * qty)
        }
        "Harga_Gab" -> {
            val baseGab = currentModel.hargaGab ?: 0.0
            // This is the reverse of "Harga": hargaGab 18000 with qty 12 gives harga 1500.
            currentModel.copy(harga = baseGab / qty)
        }
        else -> currentModel
    }
}

// Resets the model to an empty entry for the given barang
private fun resetModel(barangKode: String, modelState: MutableState<BarangMultiPriceModel>) {
    // Qty starts at 1.0, so the first harga typed also becomes hargaGab through calculatePrices.
    setModel(modelState, BarangMultiPriceModel(
        barcode = "",
        nama = "",
        barang_kode = barangKode,
        qty = 1.0,
        harga = 0.0,
        hargaGab = 0.0,
        foto = ""
    ))
}

// ===== Callbacks =====

/** onValueChange tanpa aksi */
private fun noOpChange(it: String) {}

/**
 * nama field onValueChange = { model = model.copy(nama = it.toProperCase()) }
 */
private fun onNameChanged(modelState: MutableState<BarangMultiPriceModel>, it: String) {
    setModel(modelState, model(modelState).copy(nama = it.toProperCase()))
}

/** keyboard action: pindah fokus ke qty */
private fun moveFocusToQty(focusQty: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusQty.requestFocus()
}

/**
 * qty field onValueChange — normalisasi string lalu hitung ulang harga dengan calculatePrices
 */
private fun onQtyChanged(modelState: MutableState<BarangMultiPriceModel>, it: String) {
    // Accepts a comma as the decimal separator and drops spaces, so "1,5" becomes 1.5 and "1 000"
    // becomes 1000.
    val cleaned = it.replace(",", ".").replace(" ", "").trim()
    val newVal = cleaned.toDoubleOrNull()
    when {
        // A negative or unparsable value falls through and leaves the model as it was.
        newVal != null && newVal >= 0.0 -> {
            val updated = model(modelState).copy(qty = newVal)
            // A qty change keeps harga fixed and recomputes hargaGab from it.
            setModel(modelState, calculatePrices(updated, "Harga"))
        }
        // An emptied field or a lone "." sets qty to 0, so the user can clear and retype. Because
        // qty is zero, hargaGab is not recomputed.
        cleaned == "" || cleaned == "." -> {
            val updated = model(modelState).copy(qty = 0.0)
            setModel(modelState, calculatePrices(updated, "Harga"))
        }
        else -> { /* input tidak valid, abaikan */ }
    }
}

/** keyboard action: pindah fokus ke harga */
private fun moveFocusToHarga(focusHarga: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusHarga.requestFocus()
}

/**
 * harga field onValueChange — handle Double langsung
 */
private fun onHargaChanged(modelState: MutableState<BarangMultiPriceModel>, newVal: Double) {
    // Negative prices are dropped, so the field keeps showing the last accepted value.
    if (newVal >= 0.0) {
        val updated = model(modelState).copy(harga = newVal)
        setModel(modelState, calculatePrices(updated, "Harga"))
    }
}

/** keyboard action: pindah fokus ke hargaGab */
private fun moveFocusToHargaGab(focusHargaGab: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusHargaGab.requestFocus()
}

/**
 * hargaGab field onValueChange — handle Double langsung
 */
private fun onHargaGabChanged(modelState: MutableState<BarangMultiPriceModel>, newVal: Double) {
    if (newVal >= 0.0) {
        val updated = model(modelState).copy(hargaGab = newVal)
        // Editing the gabungan price derives the unit price, the opposite direction to the harga
        // and qty edits.
        setModel(modelState, calculatePrices(updated, "Harga_Gab"))
    }
}

/** keyboard action: pindah fokus ke barcode */
private fun moveFocusToBarcode(focusBarcode: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusBarcode.requestFocus()
}

/** keyboard action: scope.launch { saveMultiPrice() } */
private fun saveOnDone(scope: CoroutineScope, saveMultiPrice: suspend () -> Unit, keyboardScope: KeyboardActionScope) {
    // launch returns at once, so the keyboard action does not wait for the save to finish.
    scope.launch { saveMultiPrice() }
}

/** barcode field onValueChange = { model = model.copy(barcode = it) } */
private fun setBarcode(modelState: MutableState<BarangMultiPriceModel>, it: String) {
    setModel(modelState, model(modelState).copy(barcode = it))
}

// ===== Callbacks untuk layout kedua (perilaku sama) =====

private fun onNameChanged2(modelState: MutableState<BarangMultiPriceModel>, it: String) {
    setModel(modelState, model(modelState).copy(nama = it.toProperCase()))
}

private fun moveFocusToQty2(focusQty: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusQty.requestFocus()
}

/**
 * Behaves like onQtyChanged. Input that fits neither branch is ignored because the when has no
 * else.
 */
private fun onQtyChanged2(modelState: MutableState<BarangMultiPriceModel>, it: String) {
    val cleaned = it.replace(",", ".").replace(" ", "").trim()
    val newVal = cleaned.toDoubleOrNull()
    when {
        newVal != null && newVal >= 0.0 -> {
            val updated = model(modelState).copy(qty = newVal)
            setModel(modelState, calculatePrices(updated, "Harga"))
        }
        cleaned == "" || cleaned == "." -> {
            val updated = model(modelState).copy(qty = 0.0)
            setModel(modelState, calculatePrices(updated, "Harga"))
        }
    }
}

private fun moveFocusToHarga2(focusHarga: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusHarga.requestFocus()
}

private fun onHargaChanged2(modelState: MutableState<BarangMultiPriceModel>, newVal: Double) {
    if (newVal >= 0.0) {
        val updated = model(modelState).copy(harga = newVal)
        setModel(modelState, calculatePrices(updated, "Harga"))
    }
}

private fun moveFocusToHargaGab2(focusHargaGab: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusHargaGab.requestFocus()
}

private fun onHargaGabChanged2(modelState: MutableState<BarangMultiPriceModel>, newVal: Double) {
    if (newVal >= 0.0) {
        val updated = model(modelState).copy(hargaGab = newVal)
        // Like onHargaGabChanged, this recalculates harga from hargaGab and qty.
        setModel(modelState, calculatePrices(updated, "Harga_Gab"))
    }
}

private fun moveFocusToBarcode2(focusBarcode: FocusRequester, keyboardScope: KeyboardActionScope) {
    focusBarcode.requestFocus()
}

private fun saveOnDone2(scope: CoroutineScope, saveMultiPrice: suspend () -> Unit, keyboardScope: KeyboardActionScope) {
    scope.launch { saveMultiPrice() }
}

private fun setBarcode2(modelState: MutableState<BarangMultiPriceModel>, it: String) {
    setModel(modelState, model(modelState).copy(barcode = it))
}
