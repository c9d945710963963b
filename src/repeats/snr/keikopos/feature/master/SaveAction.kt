/*
 * A no-argument callback that calls save on its device view model each time it runs.
 */
package snr.keikopos.feature.master

internal class SaveAction(private val viewModel: DeviceViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
