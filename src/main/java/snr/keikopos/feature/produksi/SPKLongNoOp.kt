/*
 * Shared (Long) -> Unit callback that ignores its argument and does nothing.
 */
package snr.keikopos.feature.produksi

internal object SPKLongNoOp : (Long) -> Unit {
    override fun invoke(it: Long) {}
}
