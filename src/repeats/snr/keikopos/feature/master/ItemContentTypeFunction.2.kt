package snr.keikopos.feature.master

/** Content type item pada posisi [index], diambil lewat [contentType]. */
class ItemContentTypeFunction(
    internal val contentType: (Any?) -> Any?,
    internal val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws if index is outside items, like the key lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
