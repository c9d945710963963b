package snr.keikopos.feature.laporan.stock.ui

/** Adapter: (String, String) -> Unit yang memanggil receiver.onEditOrder */
private class OnEditOrderFunction(private val receiver: StokPerSupplierViewModel) : (String, String) -> Unit {
    /**
     * Forwards both string arguments unchanged, in order, to onEditOrder.
     */
    override fun invoke(p1: String, p2: String) = receiver.onEditOrder(p1, p2)
}
