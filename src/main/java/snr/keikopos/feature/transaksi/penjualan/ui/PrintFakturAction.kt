/*
 * Zero-argument callback that forwards its bound order to the supplied faktur handler when
 * invoked.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.db.entities.JualOrderHeadEntity

internal class PrintFakturAction(
    private val onFakturOrder: (JualOrderHeadEntity) -> Unit,
    private val order: JualOrderHeadEntity,
) : () -> Unit {
    override fun invoke() { onFakturOrder(order) }
}
