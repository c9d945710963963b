/*
 * Orders EDCModel items by bank without regard to case. A null bank compares as an empty string,
 * so it sorts first.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.EDCModel

class EDCScreenSortByBank<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues(
        (a as EDCModel).bank?.lowercase().orEmpty(),
        (b as EDCModel).bank?.lowercase().orEmpty()
    )
}
