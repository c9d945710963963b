/*
 * Turns a per-entity key function into an index-based key lookup over items for the lazy list.
 */
package snr.keikopos.feature.akuntansi.jurnal

import snr.keikopos.db.entities.JurnalHeadEntity

internal class JurnalHistoryKeyLambda(
    private val key: (JurnalHeadEntity) -> Any,
    private val items: List<JurnalHeadEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
