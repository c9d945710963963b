/*
 * Renders one menu card per lazy grid cell, looking up the item by index and wiring its click to
 * navigate to that item's route.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.global.MenuCard

class TransaksiMenuGridItem(
    private val items: List<TransaksiMenuItem>,
    private val onNavigate: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, since an out-of-range index throws.
        val item = items[index]
        MenuCard(
            title = item.title, description = item.description, icon = item.icon,
            badges = item.badges, color = item.color,
            // The click handler is cached until the navigation callback or the item changes
            onClick = remember(onNavigate, item) { { onNavigate(item.route) } }
        )
    }
}
