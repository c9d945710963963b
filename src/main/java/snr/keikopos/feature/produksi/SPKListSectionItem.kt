/*
 * Draws one production-order card for a lazy list. The class is built once with the order list and
 * many caller-owned state holders, callbacks and data sources, then called once per row with an
 * index. Each call looks up the order, picks a border colour from its status, wraps the row in a
 * rounded Surface and hands everything to SPKItemContent. No state lives here: the MutableState
 * objects belong to the caller, so any write to them through SPKItemContent is seen by the code
 * that created them. The index must fall inside the item list.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.ProductionMaterialEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.theme.garisLembut
import snr.keikopos.theme.isianTegas

/**
 * The class keeps nothing of its own beyond these references, and each one is forwarded to
 * SPKItemContent in the same order it is declared here. A new parameter on SPKItemContent
 * therefore needs a matching constructor property here and a matching entry in the call below.
 * Because the holders are shared by reference, one instance can serve every row without copying
 * state per row.
 */
class SPKListSectionItem(
    private val items: List<ProductionOrderEntity>,
    private val scope: CoroutineScope,
    private val sumberProduksi: SumberDataProduksi,
    private val labels: ProductionLabels,
    private val openBahanPanel: (ProductionOrderEntity) -> Unit,
    private val editItem: MutableState<ProductionOrderEntity?>,
    private val showForm: MutableState<Boolean>,
    private val startItem: MutableState<ProductionOrderEntity?>,
    private val showStartDialog: MutableState<Boolean>,
    private val cancelItem: MutableState<ProductionOrderEntity?>,
    private val showCancelDialog: MutableState<Boolean>,
    private val overheadItems: MutableState<List<ProductionOverheadCostEntity>>,
    private val editOverheadItem: MutableState<ProductionOverheadCostEntity?>,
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
    private val materialItems: MutableState<List<ProductionMaterialEntity>>,
    private val toastLevel: MutableState<String>,
    private val editMaterialItem: MutableState<ProductionMaterialEntity?>,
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
    private val addMatVarianList: MutableState<List<Map<String, Any?>>>,
    private val addMatVarianLabel: MutableState<String>,
    private val showMatVarian: MutableState<Boolean>,
    private val showMatUnitSheet: MutableState<Boolean>,
    private val addMatUnitTotal: MutableState<Double>,
    private val addMatUnitNonTersedia: MutableState<Boolean>,
    private val addMatTambahBlock: MutableState<String?>,
    private val addMatVarianId: MutableState<String>,
    private val kodeProduksi: MutableState<String>,
    private val lastAddedOverhead: MutableState<Any?>,
    private val overheadDao: ProductionOverheadCostDao,
    private val loadData: (ProductionOrderEntity) -> Unit,
) {
    // As an operator, invoke lets an instance be called like a composable function, for example
    // row(this, i) from inside a LazyColumn items block. The index picks which order is drawn, so
    // recomposing with a new index shows a different order with the same shared holders.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // List.get throws IndexOutOfBoundsException for an index outside 0 until items.size. For
        // example, with three orders only 0, 1 and 2 are valid, and with an empty list every call
        // fails, so the caller's row count must come from this same list.
        val item = items[index]
        // Border colour follows the order status
        val statusColor = when (item.status) {
            "OPEN" -> MaterialTheme.colorScheme.primary
            "IN_PROGRESS" -> MaterialTheme.colorScheme.tertiary
            "COMPLETED" -> MaterialTheme.colorScheme.secondary
            "CANCELLED" -> MaterialTheme.colorScheme.error
            else -> MaterialTheme.colorScheme.outline
        }
        // The Surface fills the row width and has 4dp of vertical padding, so neighbouring cards
        // are spaced 8dp apart. The fill colour is isianTegas applied to surfaceVariant, and the
        // border is 1dp of garisLembut applied to the status colour. A status outside the four
        // listed, such as DRAFT, gets the outline colour.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            shape = RoundedCornerShape(8.dp),
            color = isianTegas(MaterialTheme.colorScheme.surfaceVariant),
            border = BorderStroke(1.dp, garisLembut(statusColor)),
        ) {
            // Arguments go by position and follow the constructor order, with the looked-up item
            // placed first and statusColor inserted after sumberProduksi. Many neighbours share a
            // type, such as MutableState<ProductionOrderEntity?> or MutableState<Boolean>, so
            // swapping two of them would still compile but would link a row action to the wrong
            // dialog state. Keep this list lined up with SPKItemContent's parameter order.
            SPKItemContent(
                item,
                scope,
                sumberProduksi,
                statusColor,
                labels,
                openBahanPanel,
                editItem,
                showForm,
                startItem,
                showStartDialog,
                cancelItem,
                showCancelDialog,
                overheadItems,
                editOverheadItem,
                showAddOverhead,
                showAddBahan,
                completeItem,
                showCompleteDialog,
                kirimItem,
                showKirimDialog,
                terimaItem,
                showTerimaDialog,
                bayarItem,
                showBayarDialog,
                tutupItem,
                showTutupDialog,
                cetakItem,
                showCetakDialog,
                returItem,
                showReturDialog,
                riwayatItem,
                riwayatMode,
                showRiwayatDialog,
                editingSerahKode,
                editingSerahValue,
                snackbarHostState,
                materialItems,
                toastLevel,
                editMaterialItem,
                spkRepo,
                addMatKode,
                addMatNamaBarang,
                showCariBahan,
                addMatUnitList,
                addMatSatuanBarang,
                addMatHargaSerah,
                focusQty,
                addMatQty,
                addMatSelectedUnit,
                addMatHasBatchStock,
                addMatNoBatch,
                addMatVarianList,
                addMatVarianLabel,
                showMatVarian,
                showMatUnitSheet,
                addMatUnitTotal,
                addMatUnitNonTersedia,
                addMatTambahBlock,
                addMatVarianId,
                kodeProduksi,
                lastAddedOverhead,
                overheadDao,
                loadData,
            )
        }
    }
}
