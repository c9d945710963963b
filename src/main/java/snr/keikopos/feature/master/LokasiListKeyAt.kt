/*
 * Maps a list index to the key its item yields; an out-of-range index throws.
 */
package snr.keikopos.feature.master

class LokasiListKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
