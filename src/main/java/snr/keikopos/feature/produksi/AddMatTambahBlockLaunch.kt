/*
 * A suspend block meant to run in a coroutine that places a freshly built AddMatSubmitAction into
 * addMatTambahBlock. Other UI can then call the current submit logic by reading that state. Every
 * run replaces the stored action with a new instance that wraps the same state holders. The
 * constructor takes all of AddMatSubmitAction's parameters in the same order, plus the target
 * state.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.repository.ProductionOrderRepository

internal class AddMatTambahBlockLaunch(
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
    private val toastLevel: MutableState<ToastLevel?>,
    private val addMatTambahBlock: MutableState<() -> Unit>
) : suspend (CoroutineScope) -> Unit {
    /**
     * p1 is ignored; the stored action launches its saves on the constructor's scope, not on the
     * coroutine scope this block runs in.
     */
    override suspend fun invoke(p1: CoroutineScope) { setTambahBlock(addMatTambahBlock, AddMatSubmitAction(scope, addMatQty, addMatKode, addMatUnitList, addMatSelectedUnit, showMatUnitSheet, snackbarHostState, focusQty, addMatNoBatch, addMatHargaSerah, editMaterialItem, addMatVarianId, materialItems, sumberProduksi, kodeProduksi, spkRepo, addMatVarianLabel, addMatNamaBarang, addMatSatuanBarang, toastLevel)) }
}
