package snr.keikopos.feature.master

// Default content type for list items: none
object JenisListNullKey : Function1<Any?, Void?> {
    /**
     * Ignores the item and always returns null, so every row shares one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
