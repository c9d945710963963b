/*
 * Key function that gives null for every item, so no item has a key.
 */
package snr.keikopos.feature.master

object LokasiListNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
