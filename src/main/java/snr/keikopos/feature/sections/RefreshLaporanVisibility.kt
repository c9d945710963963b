/*
 * Recomputes the two report-section flags from LaporanSectionVisibility and stores them in the
 * given states.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.feature.laporan.LaporanSectionVisibility

/**
 * Runs the checks one after another, so adaUnit is updated before adaProduksi is checked.
 */
suspend fun refreshLaporanVisibility(
    adaUnit: MutableState<Boolean>,
    adaProduksi: MutableState<Boolean>
) {
    adaUnit.value = LaporanSectionVisibility.adaDataBarangUnit()
    adaProduksi.value = LaporanSectionVisibility.adaDataProduksi()
}
