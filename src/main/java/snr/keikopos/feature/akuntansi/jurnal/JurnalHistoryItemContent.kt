/*
 * Renders one journal-history row in a lazy list by reading the head at the given index and giving
 * JurnalHistoryItem four action objects for detail, edit, delete and post. The delete action gets
 * the shared delete-target and confirmation states instead of acting directly.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import snr.keikopos.db.entities.JurnalHeadEntity

internal class JurnalHistoryItemContent(
    private val items: List<JurnalHeadEntity>,
    private val onDetailRequest: (JurnalHeadEntity) -> Unit,
    private val viewModel: JurnalUmumViewModel,
    private val jurnalToDeleteHead: MutableState<JurnalHeadEntity?>,
    private val showDeleteJurnalConfirm: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so items must be the same list the lazy list counts.
        val head = items[index]
        // Each action is remembered against its keys, so recompositions reuse the same instance
        // until one of those keys changes.
        val onDetail = remember(onDetailRequest, head) {
            DetailRequestAction(onDetailRequest, head)
        }
        val onEdit = remember(viewModel, head) {
            EditRequestAction(viewModel, head)
        }
        val onDelete = remember(head) {
            DeleteRequestAction(head, jurnalToDeleteHead, showDeleteJurnalConfirm)
        }
        val onPost = remember(viewModel, head) {
            PostRequestAction(viewModel, head)
        }
        JurnalHistoryItem(
            head = head,
            onDetailRequest = onDetail,
            onEditRequest = onEdit,
            onDeleteRequest = onDelete,
            onPostRequest = onPost
        )
    }
}
