/*
 * Builds the click handlers and data loaders used by the SPK cards. Most factories tie one SPK to
 * a step's holder and its show flag; the returned handler stores the SPK and raises the flag, and
 * SPKScreen then composes that step's dialog. The expand toggles and overhead management launch
 * loads in the given coroutine scope and fill the card's own state. The remaining functions
 * delegate directly to loaders on SumberDataProduksi.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.shared.laporan.SumberDataProduksi

// Aksi tombol kartu SPK ([SpkItemContent]): tiap aksi mencatat SPK-nya lalu membuka dialog/panel.

internal fun editItemAction(item: ProductionOrderEntity, editItem: MutableState<ProductionOrderEntity?>, showForm: MutableState<Boolean>) =
    EditItemClick(item, editItem, showForm)

/**
 * Wraps the screen's openBahanPanel callback, which also records the SPK's production code before
 * loading its materials.
 */
internal fun openBahanPanelAction(openBahanPanel: (ProductionOrderEntity) -> Unit, item: ProductionOrderEntity) =
    OpenBahanPanelClick(openBahanPanel, item)

/**
 * Takes the same openBahanPanel callback as openBahanPanelAction but returns an OpenBahanClick
 * rather than an OpenBahanPanelClick.
 */
internal fun kelolaBahanAction(openBahanPanel: (ProductionOrderEntity) -> Unit, item: ProductionOrderEntity) =
    OpenBahanClick(openBahanPanel, item)

/**
 * The holder and the flag must be the same pair that SPKScreen checks for the start dialog, or the
 * click has no visible effect.
 */
internal fun mulaiAction(item: ProductionOrderEntity, startItem: MutableState<ProductionOrderEntity?>, showStartDialog: MutableState<Boolean>) =
    StartItemClick(item, startItem, showStartDialog)

/**
 * The pair must be the one SPKScreen checks for the cancel dialog.
 */
internal fun batalAction(item: ProductionOrderEntity, cancelItem: MutableState<ProductionOrderEntity?>, showCancelDialog: MutableState<Boolean>) =
    CancelItemClick(item, cancelItem, showCancelDialog)

/** Buka panel overhead SPK [item] dengan overhead tersimpannya. */
internal fun kelolaOverheadAction(
    scope: CoroutineScope, item: ProductionOrderEntity, sumberProduksi: SumberDataProduksi,
    overheadItems: MutableState<List<OverheadItem>>, editOverheadItem: MutableState<ProductionOrderEntity?>,
    showAddOverhead: MutableState<Boolean>, showAddBahan: MutableState<Boolean>,
): () -> Unit = {
    scope.launch { loadOverheadItems(item, sumberProduksi, overheadItems, editOverheadItem, showAddOverhead, showAddBahan) }
}

/** Buka dialog Selesai (hasil produksi) untuk SPK [item]. */
internal fun selesaiAction(item: ProductionOrderEntity, completeItem: MutableState<ProductionOrderEntity?>, showCompleteDialog: MutableState<Boolean>): () -> Unit = {
    completeItem.value = item
    showCompleteDialog.value = true
}

/**
 * Like the other step factories, it takes the holder and flag passed from SPKScreen for this step.
 */
internal fun kirimItemAction(item: ProductionOrderEntity, kirimItem: MutableState<ProductionOrderEntity?>, show: MutableState<Boolean>) =
    AksiKirimAction(item, kirimItem, show)

/**
 * Receiving works on the partner name that SPKScreen finds from the rekanan list it loaded.
 */
internal fun aksiTerimaAction(item: ProductionOrderEntity, terimaItem: MutableState<ProductionOrderEntity?>, show: MutableState<Boolean>) =
    AksiTerimaAction(item, terimaItem, show)

/**
 * Payment and the factories below follow the same pattern of holder plus flag.
 */
internal fun aksiBayarAction(item: ProductionOrderEntity, bayarItem: MutableState<ProductionOrderEntity?>, show: MutableState<Boolean>) =
    AksiBayarAction(item, bayarItem, show)

internal fun aksiTutupAction(item: ProductionOrderEntity, tutupItem: MutableState<ProductionOrderEntity?>, show: MutableState<Boolean>) =
    AksiTutupAction(item, tutupItem, show)

/**
 * Opening the print dialog also triggers a fresh load of the available printers in SPKScreen.
 */
internal fun aksiCetakAction(item: ProductionOrderEntity, cetakItem: MutableState<ProductionOrderEntity?>, show: MutableState<Boolean>) =
    AksiCetakAction(item, cetakItem, show)

internal fun returItemAction(item: ProductionOrderEntity, returItem: MutableState<ProductionOrderEntity?>, show: MutableState<Boolean>) =
    ReturItemAction(item, returItem, show)

/**
 * The history factories share one holder, one mode and one flag, so the single history dialog
 * shows whichever view the last button chose through mode.
 */
internal fun openRiwayatKirimAction(item: ProductionOrderEntity, riwayatItem: MutableState<ProductionOrderEntity?>, mode: MutableState<String>, show: MutableState<Boolean>) =
    RiwayatKirimAction(item, riwayatItem, mode, show)

internal fun openRiwayatTerimaAction(item: ProductionOrderEntity, riwayatItem: MutableState<ProductionOrderEntity?>, mode: MutableState<String>, show: MutableState<Boolean>) =
    RiwayatTerimaAction(item, riwayatItem, mode, show)

internal fun openRiwayatJasaAction(item: ProductionOrderEntity, riwayatItem: MutableState<ProductionOrderEntity?>, mode: MutableState<String>, show: MutableState<Boolean>) =
    RiwayatSisaJasaAction(item, riwayatItem, mode, show)

internal fun openRiwayatKlaimAction(item: ProductionOrderEntity, riwayatItem: MutableState<ProductionOrderEntity?>, mode: MutableState<String>, show: MutableState<Boolean>) =
    RiwayatKlaimAction(item, riwayatItem, mode, show)

/**
 * SPKScreen starts the mode at "SEMUA" until one of these buttons changes it.
 */
internal fun openRiwayatHistoryAction(item: ProductionOrderEntity, riwayatItem: MutableState<ProductionOrderEntity?>, mode: MutableState<String>, show: MutableState<Boolean>) =
    RiwayatSemuaAction(item, riwayatItem, mode, show)

/**
 * Uses the card's own expand flag and material list and loads through sumberProduksi in the given
 * scope.
 */
internal fun toggleBahanExpandAction(
    scope: CoroutineScope, bahanExpanded: MutableState<Boolean>,
    bahanItems: MutableState<List<ProductionMaterialUseEntity>>, item: ProductionOrderEntity,
    sumberProduksi: SumberDataProduksi,
) = BahanExpandAction(scope, bahanExpanded, bahanItems, item, sumberProduksi)

/**
 * Mirrors the material toggle, but for the card's displayed overhead items.
 */
internal fun toggleOverheadExpandAction(
    scope: CoroutineScope, overheadExpanded: MutableState<Boolean>, overheadDisplayItems: MutableState<List<OverheadItem>>,
    item: ProductionOrderEntity, sumberProduksi: SumberDataProduksi,
) = OverheadToggleAction(scope, overheadExpanded, overheadDisplayItems, item, sumberProduksi)

/**
 * Only flips a flag, with no data load and no scope.
 */
internal fun toggleRiwayatExpandAction(riwayatExpanded: MutableState<Boolean>) = ToggleRiwayatExpanded(riwayatExpanded)

// Muat data untuk kartu SPK.

internal fun bahanSpk(sumberProduksi: SumberDataProduksi, noSpk: String) = sumberProduksi.getMaterialUseByOrder(noSpk)

/**
 * A null data source gives an empty result instead of null.
 */
internal fun overheadSpk(sumberProduksi: SumberDataProduksi?, noSpk: String) = sumberProduksi?.overheadSpk(noSpk).orEmpty()

/**
 * Suspends, so callers must run it in a coroutine; it fills the given state instead of returning
 * the items.
 */
internal suspend fun loadOverheadDisplay(item: ProductionOrderEntity, sumberProduksi: SumberDataProduksi, overheadDisplayItems: MutableState<List<OverheadItem>>) =
    loadOverheadDisplayItems(item, sumberProduksi, overheadDisplayItems)

/**
 * Fills a map held in state, which the card reads to show partner names for stored ids.
 */
internal suspend fun loadRekananNames(rekananMap: MutableState<Map<String, String>>, sumberProduksi: SumberDataProduksi) =
    loadRekananMap(rekananMap, sumberProduksi)

/** Hapus bahan [m] dari SPK (stok/roll dikembalikan). */
internal fun hapusBahan(
    m: ProductionMaterialUseEntity, scope: CoroutineScope,
    materialItems: MutableState<List<ProductionMaterialUseEntity>>,
) = SPKMaterialRemoveClick(m, scope, materialItems).invoke()
