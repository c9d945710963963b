/*
 * Maps a list index to the key computed from that item.
 */
package snr.keikopos.feature.master

class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
