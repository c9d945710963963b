/*
 * Maps a list index to its item's content type; bad indexes throw.
 */
package snr.keikopos.feature.tools

class PerbaikiStokItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
