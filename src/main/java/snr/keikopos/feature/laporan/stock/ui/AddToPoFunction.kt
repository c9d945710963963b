/*
 * Wraps a view model so that a row can be passed to addToPo wherever a plain one-argument function
 * value is expected.
 */
package snr.keikopos.feature.laporan.stock.ui

import snr.keikopos.feature.laporan.stock.StokPerSupplierBaris

/** Adapter: (StokPerSupplierBaris) -> Unit yang memanggil receiver.addToPo */
private class AddToPoFunction(private val receiver: StokPerSupplierViewModel) : (StokPerSupplierBaris) -> Unit {
    override fun invoke(p1: StokPerSupplierBaris) = receiver.addToPo(p1)
}
