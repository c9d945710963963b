package snr.keikopos.feature.master

// Maps a list index to the content type of the item at that index
class JenisListContentTypeFunction(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Index must be a valid position in items; the result may be null, meaning no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
