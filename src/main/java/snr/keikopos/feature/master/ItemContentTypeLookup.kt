/*
 * Maps a list index to a content type by applying the given function to the item at that index; an
 * out-of-range index throws.
 */
package snr.keikopos.feature.master

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
