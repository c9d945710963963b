package snr.keikopos.feature.master

/** Content type default untuk item list: selalu null. */
object NullContentTypeFunction : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
