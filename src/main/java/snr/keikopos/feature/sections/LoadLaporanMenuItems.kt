/*
 * Suspending loader that reads the barangRepository property at call time and returns its
 * v_BarangModel list.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher

private suspend fun loadLaporanMenuItems(
    repositorySwitcher: RepositorySwitcher
): List<v_BarangModel> = repositorySwitcher.barangRepository.getVBarangList()
