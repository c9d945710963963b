/*
 * Zero-argument callback that forwards its bound order to the supplied pick handler when invoked.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.db.entities.JualOrderHeadEntity

internal class PickOrderSecondAction(
    private val onPickOrder: (JualOrderHeadEntity) -> Unit,
    private val order: JualOrderHeadEntity,
) : () -> Unit {
    override fun invoke() { onPickOrder(order) }
}
