package snr.keikopos.feature.master

// Maps a list index to the key of the item at that index
class JenisListKeyFunction(
    private val key: Function1<Any, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * Index must lie within items, otherwise the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
