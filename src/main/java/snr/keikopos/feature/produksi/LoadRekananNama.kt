/*
 * Stores the partner name for the return SPK in state, or null when the SPK has no rekananId, the
 * id has no entry, or the lookup throws.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.shared.laporan.SumberDataProduksi

/** Muat nama rekanan SPK untuk tampil di detail retur. */
internal suspend fun loadRekananNama(
    rekananNamaRetur: MutableState<String?>,
    returSpk: ProductionOrderEntity,
    sumberProduksi: SumberDataProduksi,
) {
    rekananNamaRetur.value =
        try {
            // The returned table is indexed by this single id.
            returSpk.rekananId?.let { id -> sumberProduksi.namaRekananPerId()[id] }
        } catch (e: Exception) {
            null
        }
}
