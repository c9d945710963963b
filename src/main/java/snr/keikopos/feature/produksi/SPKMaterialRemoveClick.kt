/*
 * Click handler that starts SPKMaterialRemoveAction for the held row's id in a coroutine on the
 * given scope, so the click returns before the database work finishes.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.ProductionMaterialUseEntity

internal class SPKMaterialRemoveClick(
    private val m: ProductionMaterialUseEntity,
    private val scope: CoroutineScope,
    private val materialItems: MutableState<List<ProductionMaterialUseEntity>>
) : () -> Unit {
    override fun invoke() {
        val mId = m.id
        scope.launch {
            SPKMaterialRemoveAction(mId, materialItems).invoke()
        }
    }
}
