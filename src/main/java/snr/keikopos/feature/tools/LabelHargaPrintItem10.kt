package snr.keikopos.feature.tools

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.entities.LabelQueueEntity
import snr.keikopos.shared.repository.LabelQueueRepository

/**
 * Item daftar antrian harga yang tidak sedang dikirim: menampilkan [AntrianHargaRow] untuk baris
 * pada [index], dengan aksi per baris yang memakai [scope], [repo] dan [antrian].
 */
@Composable
fun LazyItemScope.LabelHargaPrintItem10(scope: CoroutineScope, repo: LabelQueueRepository, items: List<LabelQueueEntity>, antrian: SnapshotStateList<LabelQueueEntity>, index: Int) {
    // Index must be within items; an out-of-range index throws, so the caller must pass the same
    // list it counts.
    val baris = items[index]
    // Both actions act on this captured row and update antrian, the shared state list backing the
    // queue.
    AntrianHargaRow(
        baris = baris,
        sedangDikirim = false,
        onCetak = { baris.LabelPrintActionB(scope, repo, antrian) },
        onHapus = { baris.LabelDismissActionB(scope, repo, antrian) },
    )
}
