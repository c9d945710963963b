/*
 * Key function that returns null for every item, whatever the input.
 */
package snr.keikopos.feature.tools

object PerbaikiStokNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
