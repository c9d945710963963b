package snr.keikopos.feature.produksi

/**
 * [androidx.compose.foundation.lazy.LazyListScope.items] content-type generator: tipe konten
 * item berdasar `items[index]`. Kelas biasa dengan properti — pengganti lambda capturing.
 */
class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index rule as the key lookup: an index outside items throws, and null elements are
     * passed through to contentType.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
