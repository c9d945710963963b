/*
 * Fetches the result records for one order's noSpk and stores them in a shared Compose state list.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.shared.laporan.SumberDataProduksi

internal suspend fun loadRiwayatHasil(
    item: ProductionOrderEntity,
    sumberProduksi: SumberDataProduksi,
    riwayatHasil: MutableState<List<ProductionResultEntity>>,
) {
    try {
        riwayatHasil.value = sumberProduksi.hasilSpk(item.noSpk)
    } catch (e: Exception) {
        println("[SPK] riwayat terima: ${e.message}")
    }
}
