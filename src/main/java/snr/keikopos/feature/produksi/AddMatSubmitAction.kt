/*
 * Validates the add-material form and, if it passes, starts an asynchronous save through
 * AddMatSaveBlock. Invoking it checks three things in order: the quantity must parse as a number,
 * the code must not be blank, and a unit must be chosen whenever the item has units. A failed
 * number or code check ends the call quietly. A missing unit opens the unit sheet instead. Only
 * when all checks pass is the save launched on the given scope, and every form state holder is
 * handed to that save block.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.repository.ProductionOrderRepository

internal class AddMatSubmitAction(
    private val scope: CoroutineScope,
    private val addMatQty: MutableState<String>,
    private val addMatKode: MutableState<String>,
    private val addMatUnitList: MutableState<List<BarangUnitEntity>>,
    private val addMatSelectedUnit: MutableState<BarangUnitEntity?>,
    private val showMatUnitSheet: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val focusQty: FocusRequester,
    private val addMatNoBatch: MutableState<String>,
    private val addMatHargaSerah: MutableState<String>,
    private val editMaterialItem: MutableState<ProductionOrderEntity?>,
    private val addMatVarianId: MutableState<String?>,
    private val materialItems: MutableState<List<ProductionMaterialUseEntity>>,
    private val sumberProduksi: SumberDataProduksi,
    private val kodeProduksi: MutableState<String>,
    private val spkRepo: ProductionOrderRepository,
    private val addMatVarianLabel: MutableState<String?>,
    private val addMatNamaBarang: MutableState<String?>,
    private val addMatSatuanBarang: MutableState<String?>,
    private val toastLevel: MutableState<ToastLevel?>
) : () -> Unit {
    override fun invoke() {
        // Kotlin's own parser decides what counts as a number, so "2.5" becomes 2.5 while "",
        // "abc" and "1,5" all become null.
        val q = readQty(addMatQty).toDoubleOrNull()
        // Blank also covers whitespace-only codes; neither rejection shows a message to the user.
        if (q == null || readKode(addMatKode).isBlank()) return
        // Safety guard: jika barang punya satuan tapi belum ada yang dipilih — buka sheet
        if (readUnitList(addMatUnitList).isNotEmpty() && readSelectedUnit(addMatSelectedUnit) == null) {
            // The return means this submit stops here, and nothing in this action retries after a
            // unit is picked.
            setShowMatUnitSheet(showMatUnitSheet, true)
            return
        }
        // The already-parsed q is passed along so the save block doesn't read the text again, and
        // any cancellation of scope also cancels the save.
        scope.launch(block = AddMatSaveBlock(q, snackbarHostState, focusQty, addMatNoBatch, addMatHargaSerah, editMaterialItem, addMatKode, addMatVarianId, addMatSelectedUnit, materialItems, sumberProduksi, kodeProduksi, spkRepo, addMatQty, addMatVarianLabel, addMatNamaBarang, addMatSatuanBarang, toastLevel))
    }
}
