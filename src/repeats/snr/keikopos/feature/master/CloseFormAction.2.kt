/*
 * Callable object that closes the form through the given view model when invoked.
 */
package snr.keikopos.feature.master

/** Referensi ke [WarrantyViewModel.closeForm]. */
internal class CloseFormAction(private val viewModel: WarrantyViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeForm()
    }
}
