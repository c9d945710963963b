/*
 * Callable object that, when invoked, stores its warranty in a shared state holder as the item
 * selected for a claim.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.WarrantyEntity

/** Menandai [w] sebagai target klaim. */
internal class SetKlaimTargetAction(
    internal val w: WarrantyEntity,
    internal val klaimTarget: MutableState<WarrantyEntity?>
) : () -> Unit {
    override fun invoke() {
        klaimTarget.value = w
    }
}
