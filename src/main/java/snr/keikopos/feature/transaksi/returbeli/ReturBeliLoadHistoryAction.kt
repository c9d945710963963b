/*
 * Wraps the view model's loadHistory as a suspend function value that takes a CoroutineScope.
 */
package snr.keikopos.feature.transaksi.returbeli

import kotlinx.coroutines.CoroutineScope

/** Aksi `viewModel::loadHistory`. */
internal class ReturBeliLoadHistoryAction(
    private val viewModel: ReturBeliViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until loadHistory returns.
        viewModel.loadHistory()
    }
}
