/*
 * Exposes the repository's v_BarangModel list fetch as a suspending call that callers invoke like
 * a function.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository

private class LaporanItemsLoader(private val barangRepo2: BarangRepository) {
    suspend operator fun invoke(): List<v_BarangModel> = barangRepo2.getVBarangList()
}
