/*
 * Zero-argument callback that calls closeForm on the captured MekanikViewModel.
 */
package snr.keikopos.feature.master

class CloseFormFunction(private val viewModel: MekanikViewModel) : Function0<Unit> {
    override fun invoke() { viewModel.closeForm() }
}
