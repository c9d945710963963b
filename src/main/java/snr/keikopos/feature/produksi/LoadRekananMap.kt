/*
 * Replaces the rekanan map state with the result of namaRekananPerId from the production data
 * source.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.shared.laporan.SumberDataProduksi

// ── LOGIKA LOAD REKANAN MAP ──────────────────────────────────────────────────

internal suspend fun loadRekananMap(
    rekananMap: MutableState<Map<String, String>>,
    sumberProduksi: SumberDataProduksi
) {
    // On any exception the map keeps its previous contents and is not cleared.
    try {
        rekananMap.value = sumberProduksi.namaRekananPerId()
    } catch (_: Exception) { /* abaikan, nilai lama tetap */ }
}
