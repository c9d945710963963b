/*
 * Reloads the overhead list of one SPK, turning each stored entry into a display item whose cost
 * is formatted with thousand separators.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.shared.laporan.SumberDataProduksi

/** Isi ulang daftar overhead untuk tampilan dari data tersimpan; kesalahan diabaikan. */
internal suspend fun loadOverheadDisplayItems(
    item: ProductionOrderEntity,
    sumberProduksi: SumberDataProduksi,
    overheadDisplayItems: MutableState<List<OverheadItem>>
) {
    try {
        // The state is assigned only after overheadSpk and the mapping both succeed, so on failure
        // the previously shown list stays as it was.
        overheadDisplayItems.setOverheadDisplayItems(overheadSpk(sumberProduksi, item.noSpk).map {
            OverheadItem(it.id, it.nama, it.biaya.formatThousandSeparator(), it.kodeAkunBayar)
        })
    } catch (e: Exception) {
    }
}
