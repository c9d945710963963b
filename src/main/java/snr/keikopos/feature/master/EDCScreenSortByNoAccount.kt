/*
 * Orders EDCModel items by noAccount without regard to case, so "ab" sorts before "B".
 */
package snr.keikopos.feature.master

import snr.keikopos.models.EDCModel

class EDCScreenSortByNoAccount<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int = compareValues(
        (a as EDCModel).noAccount.lowercase(),
        (b as EDCModel).noAccount.lowercase()
    )
}
