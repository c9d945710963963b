/*
 * Orders Jenis models by kode, ignoring letter case.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.JenisModel

class JenisKodeComparator : Comparator<JenisModel> {
    /**
     * Returns 0 for codes such as "AB" and "ab".
     */
    override fun compare(a: JenisModel, b: JenisModel): Int = compareValues(
        a.kode.lowercase(),
        b.kode.lowercase()
    )
}
