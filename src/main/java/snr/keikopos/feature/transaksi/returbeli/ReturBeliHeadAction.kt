/*
 * Lists the history-sheet actions as a sealed hierarchy, so a when over them can cover every case.
 * Each subclass carries just the values that action needs.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

/** Aksi lembar riwayat retur beli yang diteruskan ke [ReturBeliViewModel.onAction]. */
sealed class ReturBeliHeadAction {
    class SelectHead(val head: ReturBeliHeadModel) : ReturBeliHeadAction()
    class SelectHeadOnMobileOnly(val head: ReturBeliHeadModel) : ReturBeliHeadAction()
    class ApplyDateFilter(val filter: String) : ReturBeliHeadAction()
    class UpdateHistoryStartDate(val date: String) : ReturBeliHeadAction()
    class UpdateHistoryEndDate(val date: String) : ReturBeliHeadAction()
    class ApplyCustomDateRange(val start: String, val end: String) : ReturBeliHeadAction()
    class UpdateSearchTerm(val term: String) : ReturBeliHeadAction()
    class ToggleExpand(val noTrx: String) : ReturBeliHeadAction()
    /**
     * Page numbers and sizes are passed as given, with no range check here.
     */
    class ChangeHistoryPage(val page: Int) : ReturBeliHeadAction()
    class ChangeHistoryPageSize(val size: Int) : ReturBeliHeadAction()
}
