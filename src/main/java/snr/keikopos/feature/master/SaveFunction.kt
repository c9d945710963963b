/*
 * Zero-argument callback that calls save on the captured view model.
 */
package snr.keikopos.feature.master

class SaveFunction(private val viewModel: MekanikViewModel) : Function0<Unit> {
    override fun invoke() { viewModel.save() }
}
