/*
 * Renders one row of a MekanikEntity list as a full-width card with vertical padding. The row
 * index picks the entity, a click opens its edit form through the view model, and the card body
 * receives the same view model and the shared deleteTarget state.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import snr.keikopos.db.entities.MekanikEntity
import snr.keikopos.global.CommonSurfaceCard

class MekanikItemContent(private val items: List<MekanikEntity>, private val viewModel: MekanikViewModel, private val deleteTarget: MutableState<MekanikEntity?>) {
    /**
     * index must be a valid position in items, or the lookup throws.
     */
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int
    ) { val m = items[index]
                    // The click action is remembered and keyed on both the view model and the
                    // entity, so a new OpenEditAction is built only when one of them changes.
                    CommonSurfaceCard(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), onClick = remember(viewModel, m) { OpenEditAction(viewModel, m) }) {
                        MekanikCardContent(
                            mekanik = m,
                            viewModel = viewModel,
                            deleteTarget = deleteTarget
                        )
                    }
    }
}
