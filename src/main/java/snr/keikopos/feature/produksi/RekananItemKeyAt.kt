/*
 * Returns key(items[index]) for an index, which must lie within items.
 */
package snr.keikopos.feature.produksi

private class RekananItemKeyAt(
    private val key: (RekananFull) -> Any?,
    private val items: List<RekananFull>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
