/*
 * Suspending loader that returns the v_BarangModel list from the barangRepository exposed by
 * RepositorySwitcher, read anew on every call.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher

internal class VBarangListLoader2(
    private val repositorySwitcher: RepositorySwitcher
) {
    suspend operator fun invoke(): List<v_BarangModel> =
        repositorySwitcher.barangRepository.getVBarangList()
}
