/*
 * Looks up the rekanan name for a production order being received and stores it in a Compose
 * MutableState.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.shared.laporan.SumberDataProduksi

private suspend fun loadRekananNamaSheet(
    rekananNamaSheet: MutableState<String?>,
    terimaSpk: ProductionOrderEntity,
    sumberProduksi: SumberDataProduksi
) {
    // Becomes null when rekananId is null, the id is missing from the namaRekananPerId map, or the
    // lookup throws.
    rekananNamaSheet.value = try {
        terimaSpk.rekananId
            ?.let { rid -> sumberProduksi.namaRekananPerId()[rid] }
    } catch (e: Exception) {
        null
    }
}
