/*
 * A no-argument callback that closes the form of its device view model.
 */
package snr.keikopos.feature.master

internal class CloseFormAction(private val viewModel: DeviceViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeForm()
}
