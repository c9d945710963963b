/*
 * A function object that ignores its argument and always returns null.
 */
package snr.keikopos.feature.master

object EDCListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
