/*
 * Delegates straight to resetBarcodeAfterSave with the given view model.
 */
package snr.keikopos.feature.transaksi.pembelian

internal fun pembelianResetBarcodeEffect(
    viewModel: PembelianViewModel
) {
    resetBarcodeAfterSave(viewModel)
}
