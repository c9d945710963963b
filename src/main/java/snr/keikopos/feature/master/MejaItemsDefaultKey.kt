package snr.keikopos.feature.master

// Default item key selector: no key
object MejaItemsDefaultKey : (Any?)->Any? {
    /**
     * A null key lets the grid fall back to position-based identity.
     */
    override fun invoke(item: Any?): Any? = null
}
