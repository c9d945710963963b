/*
 * Renders one master menu grid cell as a MenuCard, copying the item's title, description, icon,
 * badges and color onto the card.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import snr.keikopos.global.MenuCard

@Composable
private fun LazyGridItemScope.MasterMenuGridItemContent(
    items: List<MasterMenuItem>,
    index: Int,
    onNavigate: (MasterMenuItem) -> Unit
) {
    // Indexes the list directly, so index must lie within items or this throws.
    val item: MasterMenuItem = items[index]
    MenuCard(
        title = item.title,
        description = item.description,
        iconVector = item.icon,
        badges = item.badges,
        accentColor = item.color,
        onClick = { onNavigate(item) }
    )
}
