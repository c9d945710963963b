package snr.keikopos.feature.tools

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.entities.LabelQueueEntity
import snr.keikopos.shared.repository.LabelQueueRepository

/**
 * Item daftar antrian harga yang sedang dikirim: menampilkan [AntrianHargaRow] untuk baris pada
 * [index] dengan tanda sedang dikirim, dan aksi per baris yang memakai [scope], [repo] dan
 * [antrian].
 */
@Composable
fun LazyItemScope.LabelHargaPrintItem11(scope: CoroutineScope, repo: LabelQueueRepository, items: List<LabelQueueEntity>, antrian: SnapshotStateList<LabelQueueEntity>, index: Int) {
    // Same lookup as the idle item; index must be valid for items or this throws.
    val baris = items[index]
    // Only sedangDikirim differs from LabelHargaPrintItem10; print and dismiss actions stay
    // enabled for this row.
    AntrianHargaRow(
        baris = baris,
        sedangDikirim = true,
        onCetak = { baris.LabelPrintActionB(scope, repo, antrian) },
        onHapus = { baris.LabelDismissActionB(scope, repo, antrian) },
    )
}
