/*
 * Recomputes SisaTutupSpk for a production order and writes it into a Compose MutableState,
 * replacing the previous value.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

private suspend fun hitungSisaTutupState(
    tSpk: ProductionOrderEntity,
    sisaTutupState: MutableState<SisaTutupSpk>
) {
    sisaTutupState.value = hitungSisaTutupSpk(tSpk)
}
