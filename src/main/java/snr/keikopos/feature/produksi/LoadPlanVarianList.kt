/*
 * Fills pVarianList with the variants sumberStok returns for the code in pk, skipping the lookup
 * when the code is blank.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.shared.laporan.SumberDataStok

internal suspend fun loadPlanVarianList(
    sumberStok: SumberDataStok,
    pk: MutableState<String>,
    pVarianList: MutableState<List<BarangVarianEntity>>,
) {
    if (pk.value.isNotBlank()) {
        // A failed lookup is swallowed and keeps the previous list.
        try { pVarianList.value = sumberStok.varianBarang(pk.value) } catch (_: Exception) {}
    }
}
