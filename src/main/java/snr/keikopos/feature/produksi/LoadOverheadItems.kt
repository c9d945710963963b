/*
 * Fetches the existing overhead rows of a production order by its noSpk, turns each into an
 * editable OverheadItem, then marks that order as the one being edited, flips the add-overhead
 * panel and closes the add-material panel so only one of the two is open.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.shared.laporan.SumberDataProduksi

/**
 * Muat OH existing SPK ke [overheadItemsDelegate], set [editOverheadItemDelegate] = item,
 * toggle [showAddOverheadDelegate], dan tutup panel add-bahan ([showAddBahanDelegate] = false).
 */
internal suspend fun loadOverheadItems(
    item: ProductionOrderEntity,
    sumberProduksi: SumberDataProduksi,
    overheadItemsDelegate: MutableState<List<OverheadItem>>,
    editOverheadItemDelegate: MutableState<ProductionOrderEntity?>,
    showAddOverheadDelegate: MutableState<Boolean>,
    showAddBahanDelegate: MutableState<Boolean>,
) {
    val existing = sumberProduksi.overheadSpk(item.noSpk)
    setOverheadItems(
        overheadItemsDelegate,
        existing.map {
            // biaya is kept as text formatted by formatThousandSeparator, not as the raw number.
            OverheadItem(
                id = it.id,
                nama = it.nama,
                biaya = formatThousandSeparator(it.biaya),
                akun = it.kodeAkunBayar,
            )
        },
    )
    setEditOverheadItem(editOverheadItemDelegate, item)
    // This flips the flag rather than setting it: a second call for the same order closes the
    // panel again, although the list is still reloaded on each call.
    setShowAddOverhead(showAddOverheadDelegate, !getShowAddOverhead(showAddOverheadDelegate))
    setShowAddBahan(showAddBahanDelegate, false)
}
