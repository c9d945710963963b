/*
 * Key function that ignores its argument and always returns null.
 */
package snr.keikopos.feature.master

object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? = null
}
