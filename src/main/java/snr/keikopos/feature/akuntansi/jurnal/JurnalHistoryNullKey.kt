/*
 * Function object that ignores its argument and always returns null.
 */
package snr.keikopos.feature.akuntansi.jurnal

internal object JurnalHistoryNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
