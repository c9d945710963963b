package snr.keikopos.feature.produksi

/**
 * [androidx.compose.foundation.lazy.LazyListScope.items] key generator: key item berdasar
 * `items[index]`. Kelas biasa dengan properti — pengganti lambda capturing.
 */
class ItemsKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must be within items, otherwise an out-of-bounds exception is thrown.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
