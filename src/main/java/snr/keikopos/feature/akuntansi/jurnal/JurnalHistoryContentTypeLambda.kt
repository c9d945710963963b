/*
 * Adapts a per-entity content-type function into an index-based one by looking up the entity in
 * items.
 */
package snr.keikopos.feature.akuntansi.jurnal

import snr.keikopos.db.entities.JurnalHeadEntity

internal class JurnalHistoryContentTypeLambda(
    private val contentType: (JurnalHeadEntity) -> Any?,
    private val items: List<JurnalHeadEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
