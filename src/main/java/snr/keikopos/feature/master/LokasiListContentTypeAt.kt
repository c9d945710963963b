/*
 * Maps a list index to its item's content type; the index must be in range.
 */
package snr.keikopos.feature.master

class LokasiListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
