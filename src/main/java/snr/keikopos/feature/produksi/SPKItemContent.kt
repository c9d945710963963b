/*
 * Draws the compact header row of one production-order card: a status badge in the caller's
 * colour, the SPK number in bold, a product-code badge and a finished/planned counter. Only item,
 * statusColor and labels shape the output, so changes to the other parameters do not change this
 * row. The counter text is built from the configured SPK label, so the shared ProductionLabels set
 * controls its wording.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.ProductionMaterialEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.repository.ProductionOrderRepository

/**
 * Isi ringkas kartu SPK untuk [SPKListSectionItem]: status, nomor, produk dan qty rencana/selesai.
 * Parameter lain mengikuti urutan argumen pemanggilnya dan tidak dipakai ringkasan ini.
 */
@Composable
internal fun SPKItemContent(
    item: ProductionOrderEntity,
    scope: CoroutineScope,
    sumberProduksi: SumberDataProduksi,
    statusColor: Color,
    labels: ProductionLabels,
    openBahanPanel: (ProductionOrderEntity) -> Unit,
    editItem: MutableState<ProductionOrderEntity?>,
    showForm: MutableState<Boolean>,
    startItem: MutableState<ProductionOrderEntity?>,
    showStartDialog: MutableState<Boolean>,
    cancelItem: MutableState<ProductionOrderEntity?>,
    showCancelDialog: MutableState<Boolean>,
    overheadItems: MutableState<List<ProductionOverheadCostEntity>>,
    editOverheadItem: MutableState<ProductionOverheadCostEntity?>,
    showAddOverhead: MutableState<Boolean>,
    showAddBahan: MutableState<Boolean>,
    completeItem: MutableState<ProductionOrderEntity?>,
    showCompleteDialog: MutableState<Boolean>,
    kirimItem: MutableState<ProductionOrderEntity?>,
    showKirimDialog: MutableState<Boolean>,
    terimaItem: MutableState<ProductionOrderEntity?>,
    showTerimaDialog: MutableState<Boolean>,
    bayarItem: MutableState<ProductionOrderEntity?>,
    showBayarDialog: MutableState<Boolean>,
    tutupItem: MutableState<ProductionOrderEntity?>,
    showTutupDialog: MutableState<Boolean>,
    cetakItem: MutableState<ProductionOrderEntity?>,
    showCetakDialog: MutableState<Boolean>,
    returItem: MutableState<ProductionOrderEntity?>,
    showReturDialog: MutableState<Boolean>,
    riwayatItem: MutableState<ProductionOrderEntity?>,
    riwayatMode: MutableState<String>,
    showRiwayatDialog: MutableState<Boolean>,
    editingSerahKode: MutableState<String?>,
    editingSerahValue: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    materialItems: MutableState<List<ProductionMaterialEntity>>,
    toastLevel: MutableState<String>,
    editMaterialItem: MutableState<ProductionMaterialEntity?>,
    spkRepo: ProductionOrderRepository,
    addMatKode: MutableState<String>,
    addMatNamaBarang: MutableState<String>,
    showCariBahan: MutableState<Boolean>,
    addMatUnitList: MutableState<List<BarangUnitEntity>>,
    addMatSatuanBarang: MutableState<String>,
    addMatHargaSerah: MutableState<String>,
    focusQty: FocusRequester,
    addMatQty: MutableState<String>,
    addMatSelectedUnit: MutableState<BarangUnitEntity?>,
    addMatHasBatchStock: MutableState<Boolean>,
    addMatNoBatch: MutableState<String>,
    addMatVarianList: MutableState<List<Map<String, Any?>>>,
    addMatVarianLabel: MutableState<String>,
    showMatVarian: MutableState<Boolean>,
    showMatUnitSheet: MutableState<Boolean>,
    addMatUnitTotal: MutableState<Double>,
    addMatUnitNonTersedia: MutableState<Boolean>,
    addMatTambahBlock: MutableState<String?>,
    addMatVarianId: MutableState<String>,
    kodeProduksi: MutableState<String>,
    lastAddedOverhead: MutableState<Any?>,
    overheadDao: ProductionOverheadCostDao,
    loadData: (ProductionOrderEntity) -> Unit,
) {
    // Items are spaced 6 dp apart and centred vertically, so badges and text of different heights
    // line up.
    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The status is shown exactly as stored; the caller chooses the colour.
        BadgeBox(text = item.status, color = statusColor, fontSize = MaterialTheme.typography.labelSmall.fontSize)
        Text(item.noSpk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        // The outline colour keeps the product badge neutral next to the coloured status badge.
        BadgeBox(text = item.kodeProduk, color = MaterialTheme.colorScheme.outline)
        // Finished comes before planned, and both print as Doubles, e.g. finished 30 of 100 shows
        // "SPK: 30.0/100.0".
        Text("${labels.spk}: ${item.qtySelesai}/${item.qtyRencana}", style = MaterialTheme.typography.bodySmall)
    }
}
