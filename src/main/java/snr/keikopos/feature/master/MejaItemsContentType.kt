package snr.keikopos.feature.master

// Maps an item index to the content type of the item at that index
class MejaItemsContentType(private val contentType: (Any?)->Any?, private val items: List<Any?>) : (Int)->Any? {
    /**
     * The index must be within items; equal results let the grid reuse compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
