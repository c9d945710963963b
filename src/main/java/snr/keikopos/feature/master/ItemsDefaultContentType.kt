/*
 * Default content-type function that returns null for any item, whatever its value.
 */
package snr.keikopos.feature.master

object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
