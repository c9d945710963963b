package snr.keikopos.feature.master

/**
 * Implements the function type () -> Unit, so an instance can be passed wherever a no-argument
 * callback is expected. It closes the form of the view model it was built with (device or
 * warranty screen).
 */
internal class CloseFormAction private constructor(private val closeForm: () -> Unit) : () -> Unit {
    constructor(viewModel: DeviceViewModel) : this({ viewModel.closeForm() })

    /** Referensi ke [WarrantyViewModel.closeForm]. Holds only the view model, so one instance can be reused. */
    constructor(viewModel: WarrantyViewModel) : this({ viewModel.closeForm() })

    override fun invoke() = closeForm()
}
