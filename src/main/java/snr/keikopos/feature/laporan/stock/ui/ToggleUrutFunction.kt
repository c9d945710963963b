package snr.keikopos.feature.laporan.stock.ui

/** Adapter: (StokUrut) -> Unit yang memanggil receiver.toggleUrut */
private class ToggleUrutFunction(private val receiver: StokPerSupplierViewModel) : (StokUrut) -> Unit {
    /**
     * Forwards the chosen sort column straight to the view model's toggleUrut.
     */
    override fun invoke(p1: StokUrut) = receiver.toggleUrut(p1)
}
