/*
 * Opens the material panel for one production order by loading its material uses into shared
 * Compose state, marking the order as edited, emptying every add-material field and toggling
 * visibility.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.shared.laporan.SumberDataProduksi

internal suspend fun openBahanPanel(
    spk: ProductionOrderEntity, sumberProduksi: SumberDataProduksi,
    materialItems: MutableState<List<ProductionMaterialUseEntity>>, editMaterialItem: MutableState<ProductionOrderEntity?>,
    addMatKode: MutableState<String>, addMatQty: MutableState<String>, addMatNoBatch: MutableState<String>,
    addMatVarianId: MutableState<String?>, addMatVarianLabel: MutableState<String>, addMatSelectedUnit: MutableState<BarangUnitEntity?>,
    addMatHasBatchStock: MutableState<Boolean>, addMatNamaBarang: MutableState<String>,
    addMatSatuanBarang: MutableState<String>, addMatUnitList: MutableState<List<BarangUnitEntity>>,
    addMatUnitTotal: MutableState<Int>, addMatUnitNonTersedia: MutableState<List<BarangUnitEntity>>,
    addMatHargaSerah: MutableState<String>, showAddBahan: MutableState<Boolean>, showAddOverhead: MutableState<Boolean>
) {
    try {
        // This loads first, so if bahanSpk throws, the catch runs before any other state changes
        // and the previous list and form stay as they were.
        materialItems.value = bahanSpk(sumberProduksi, spk.noSpk)
        editMaterialItem.value = spk
        // The form is cleared on every call, including a call that closes the panel.
        addMatKode.value = ""; addMatQty.value = ""; addMatNoBatch.value = ""
        addMatVarianId.value = null; addMatVarianLabel.value = ""
        addMatSelectedUnit.value = null
        addMatHasBatchStock.value = false; addMatNamaBarang.value = ""; addMatSatuanBarang.value = ""
        addMatUnitList.value = emptyList(); addMatUnitTotal.value = 0; addMatUnitNonTersedia.value = emptyList()
        addMatHargaSerah.value = ""
        // Each call flips the material panel, so a second call hides it again, while the overhead
        // panel is set hidden every time.
        showAddBahan.value = !showAddBahan.value; showAddOverhead.value = false
    } catch (e: Exception) { println("[SPK] buka panel bahan: ${e.message}") }
}
