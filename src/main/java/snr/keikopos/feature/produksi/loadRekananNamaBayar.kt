/*
 * Looks up the rekanan name for a production order being paid and stores it in a Compose
 * MutableState.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.shared.laporan.SumberDataProduksi

private suspend fun loadRekananNamaBayar(
    rekananNamaSheet: MutableState<String?>,
    bayarSpk: ProductionOrderEntity,
    sumberProduksi: SumberDataProduksi
) {
    // Becomes null when rekananId is null, the id is missing from the namaRekananPerId map, or the
    // lookup throws.
    rekananNamaSheet.value = try {
        bayarSpk.rekananId
            ?.let { rid -> sumberProduksi.namaRekananPerId()[rid] }
    } catch (e: Exception) {
        null
    }
}
