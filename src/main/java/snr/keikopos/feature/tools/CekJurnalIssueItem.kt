/*
 * Shows one journal-check issue, picked by index, as a full-width clickable card in a lazy list.
 * The class holds the scope, database, snackbar host and the mutable states for account codes,
 * detail head, detail lines, detail visibility and toast level, and hands them all to the click
 * handler. A tap can then fill those states for a detail view kept outside this card. The card
 * body is built separately from the issue and its balance flag.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.shared.repository.JurnalChecker

class CekJurnalIssueItem(
    private val items: List<JurnalChecker.JurnalIssue>,
    private val scope: CoroutineScope,
    private val db: KeikoDatabase,
    private val snackbarHostState: SnackbarHostState,
    private val allAkunKodes: MutableState<List<String>>,
    private val detailHead: MutableState<JurnalCard?>,
    private val detailDetails: MutableState<List<JurnalCard>>,
    private val showDetail: MutableState<Boolean>,
    private val toastLevel: MutableState<String?>
) {
    @Composable
    operator fun invoke(itemScope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // The index must fall within items, or this line throws.
        val issue = items[index]
        // Only the exact type string NOT_BALANCE sets the flag; any other type, including other
        // casing, leaves it false.
        val isBalanceIssue = issue.issueType == "NOT_BALANCE"

        CommonSurfaceCard(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(scope, db, issue) {
                        CekJurnalIssueOnClick(
                            issue = issue,
                            scope = scope,
                            db = db,
                            snackbarHostState = snackbarHostState,
                            allAkunKodes = allAkunKodes,
                            detailHead = detailHead,
                            detailDetails = detailDetails,
                            showDetail = showDetail,
                            toastLevel = toastLevel
                        )
                    }
                ),
            content = CekJurnalIssueCardContent(issue = issue, isBalanceIssue = isBalanceIssue)
        )
    }
}
