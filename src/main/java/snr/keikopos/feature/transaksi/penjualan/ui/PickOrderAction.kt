/*
 * Zero-argument callback that passes its bound order to the given pick handler each time it runs.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.db.entities.JualOrderHeadEntity

// Aksi per-baris pada daftar Sales Order
internal class PickOrderAction(
    private val onPickOrder: (JualOrderHeadEntity) -> Unit,
    private val order: JualOrderHeadEntity,
) : () -> Unit {
    override fun invoke() { onPickOrder(order) }
}
