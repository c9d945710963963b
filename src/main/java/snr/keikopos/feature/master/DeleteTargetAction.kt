/*
 * Callable object that, when invoked, stores its warranty in a shared state holder as the item
 * marked for deletion.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.WarrantyEntity

/** Menandai [w] sebagai target hapus. */
internal class DeleteTargetAction(
    internal val w: WarrantyEntity,
    internal val deleteTarget: MutableState<WarrantyEntity?>
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = w
    }
}
