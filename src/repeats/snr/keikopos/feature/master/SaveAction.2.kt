/*
 * Callable object that triggers the view model's save when invoked.
 */
package snr.keikopos.feature.master

/** Referensi ke [WarrantyViewModel.save]. */
internal class SaveAction(private val viewModel: WarrantyViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
