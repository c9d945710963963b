package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.repository.ProductionOrderRepository

// Holds the screen state captured by the SPK list item row actions.
internal abstract class SpkItemActionHandler(
    private val item: ProductionOrderEntity,
    private val scope: CoroutineScope,
    private val sumberProduksi: SumberDataProduksi,
    private val statusColor: Color,
    private val labels: ProductionLabels,
    private val openBahanPanel: (ProductionOrderEntity) -> Unit,
    private val editItem: MutableState<ProductionOrderEntity?>,
    private val showForm: MutableState<Boolean>,
    private val startItem: MutableState<ProductionOrderEntity?>,
    private val showStartDialog: MutableState<Boolean>,
    private val cancelItem: MutableState<ProductionOrderEntity?>,
    private val showCancelDialog: MutableState<Boolean>,
    private val overheadItems: MutableState<List<OverheadItem>>,
    private val editOverheadItem: MutableState<ProductionOrderEntity?>,
    private val showAddOverhead: MutableState<Boolean>,
    private val showAddBahan: MutableState<Boolean>,
    private val completeItem: MutableState<ProductionOrderEntity?>,
    private val showCompleteDialog: MutableState<Boolean>,
    private val kirimItem: MutableState<ProductionOrderEntity?>,
    private val showKirimDialog: MutableState<Boolean>,
    private val terimaItem: MutableState<ProductionOrderEntity?>,
    private val showTerimaDialog: MutableState<Boolean>,
    private val bayarItem: MutableState<ProductionOrderEntity?>,
    private val showBayarDialog: MutableState<Boolean>,
    private val tutupItem: MutableState<ProductionOrderEntity?>,
    private val showTutupDialog: MutableState<Boolean>,
    private val cetakItem: MutableState<ProductionOrderEntity?>,
    private val showCetakDialog: MutableState<Boolean>,
    private val returItem: MutableState<ProductionOrderEntity?>,
    private val showReturDialog: MutableState<Boolean>,
    private val riwayatItem: MutableState<ProductionOrderEntity?>,
    private val riwayatMode: MutableState<String>,
    private val showRiwayatDialog: MutableState<Boolean>,
    private val editingSerahKode: MutableState<String?>,
    private val editingSerahValue: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val materialItems: MutableState<List<ProductionMaterialUseEntity>>,
    private val toastLevel: MutableState<ToastLevel?>,
    private val editMaterialItem: MutableState<ProductionOrderEntity?>,
    private val spkRepo: ProductionOrderRepository,
    private val addMatKode: MutableState<String>,
    private val addMatNamaBarang: MutableState<String>,
    private val showCariBahan: MutableState<Boolean>,
    private val addMatUnitList: MutableState<List<BarangUnitEntity>>,
    private val addMatSatuanBarang: MutableState<String>,
    private val addMatHargaSerah: MutableState<String>,
    private val focusQty: FocusRequester,
    private val addMatQty: MutableState<String>,
    private val addMatSelectedUnit: MutableState<BarangUnitEntity?>,
    private val addMatHasBatchStock: MutableState<Boolean>,
    private val addMatNoBatch: MutableState<String>,
    private val addMatVarianList: MutableState<List<BarangVarianEntity>>,
    private val addMatVarianLabel: MutableState<String?>,
    private val showMatVarian: MutableState<Boolean>,
    private val showMatUnitSheet: MutableState<Boolean>,
    private val addMatUnitTotal: MutableState<Int>,
    private val addMatUnitNonTersedia: MutableState<List<BarangUnitEntity>>,
    private val addMatTambahBlock: MutableState<() -> Unit>,
    private val addMatVarianId: MutableState<String?>,
    private val kodeProduksi: MutableState<String?>,
    private val lastAddedOverhead: MutableState<String?>,
    private val overheadDao: ProductionOverheadCostDao,
    private val loadData: suspend () -> Unit
) : (Double, String) -> Unit {
}
