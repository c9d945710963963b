package snr.keikopos.feature.master

import snr.keikopos.models.JenisModel

/**
 * Orders by nama ignoring case; a null nama counts as "" and sorts before every named Jenis.
 */
class JenisNamaComparator : Comparator<JenisModel> {
    // Jenis without a name sort as an empty string
    override fun compare(a: JenisModel, b: JenisModel): Int = compareValues(
        a.nama?.lowercase() ?: "",
        b.nama?.lowercase() ?: ""
    )
}
