/*
 * Fetches the materials recorded for one production order by its noSpk and stores them in the
 * shared state list that the expand action reads.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.shared.laporan.SumberDataProduksi

// ── BAHAN SPK EXPANDABLE ───────────────────────────────────────────────────

suspend fun loadBahanItems(
    item: ProductionOrderEntity,
    sumberProduksi: SumberDataProduksi,
    bahanItems: MutableState<List<ProductionMaterialUseEntity>>
) {
    // Any exception is swallowed, so the state keeps its earlier value and the caller sees no
    // error.
    try {
        val list = bahanSpk(sumberProduksi, item.noSpk)
        setBahanItems(bahanItems, list)
    } catch (_: Exception) { /* biarkan kosong */ }
}
