/*
 * Maps a list index to the content type of items[index]; an out-of-range index throws.
 */
package snr.keikopos.feature.produksi

private class RekananItemContentTypeAt(
    private val contentType: (RekananFull) -> Any?,
    private val items: List<RekananFull>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
