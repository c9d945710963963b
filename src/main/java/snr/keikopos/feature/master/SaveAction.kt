package snr.keikopos.feature.master

/**
 * A no-argument callback that forwards to viewModel.save() of the device or warranty screen;
 * each invocation calls save once, with no guard against repeats.
 */
internal class SaveAction private constructor(private val save: () -> Unit) : () -> Unit {
    constructor(viewModel: DeviceViewModel) : this({ viewModel.save() })

    /** Referensi ke [WarrantyViewModel.save]. Holds only the view model, so one instance can be reused. */
    constructor(viewModel: WarrantyViewModel) : this({ viewModel.save() })

    override fun invoke() = save()
}
