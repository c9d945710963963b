/*
 * Forwards each search text unchanged to the view model's onSearch.
 */
package snr.keikopos.feature.master

class OnSearchFunction(private val viewModel: MekanikViewModel) : Function1<String, Unit> {
    override fun invoke(value: String) { viewModel.onSearch(value) }
}
