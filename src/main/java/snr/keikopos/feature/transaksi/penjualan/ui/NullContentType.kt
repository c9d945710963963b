/*
 * Content-type function that ignores its argument and always returns null.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
