package snr.keikopos.feature.master

/** Key item pada posisi [index], diambil lewat [key]. */
class ItemKeyFunction(
    internal val key: (Any?) -> Any,
    internal val items: List<Any?>
) : (Int) -> Any {
    /**
     * Throws if index is outside items; key must return distinct values.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
