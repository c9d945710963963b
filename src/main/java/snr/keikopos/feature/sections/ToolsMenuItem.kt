/*
 * Defines a Tools menu entry and the grid page that shows a section's entries.
 * `ActivityDesignScreen` lays out a title and an adaptive `LazyVerticalGrid` of `MenuCard`s in a
 * column. The snackbar host is overlaid at the bottom centre of the same `Box`. A click on an
 * enabled card runs the item's own `onClick` first and then the screen-wide `onItemClick`;
 * disabled cards are drawn at half opacity and ignore clicks. `hasAccess` is not read here, so
 * permission filtering must happen before items reach the grid.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.MenuCard
import snr.keikopos.global.menuColumns
import snr.keikopos.global.menuVerticalSpacing

/**
 * Satu menu di grid Tools: [tags] label singkat, [color] warna kartu, [hasAccess] hasil cek izin;
 * [isDisabled] menampilkan kartu redup yang tidak bisa diklik.
 */
data class ToolsMenuItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val tags: List<String>,
    val color: Color,
    val hasAccess: Boolean,
    val isDisabled: Boolean = false,
    val onClick: () -> Unit,
)

/**
 * Halaman menu sebuah bagian: judul, grid kartu [items] (klik menjalankan onClick item lalu
 * [onItemClick]) dan [snackbarHost] di bawah tengah.
 */
@Composable
fun ActivityDesignScreen(
    title: String,
    items: List<ToolsMenuItem>,
    snackbarHost: @Composable () -> Unit,
    onItemClick: (ToolsMenuItem) -> Unit,
) {
    /**
     * The `Box` lets the snackbar host float over the grid instead of taking a row in the column.
     */
    Box(Modifier.fillMaxSize()) {
        // Only horizontal padding is applied here; the grid's own `contentPadding` adds the small
        // vertical margin.
        Column(Modifier.fillMaxSize().padding(horizontal = CommonUiDimens.spacingMd)) {
            // The section title sits above the grid and scrolls away with nothing, since only the
            // grid itself is lazy and scrollable.
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = CommonUiDimens.spacingSm))
            // The minimum column width is 240 dp on wide screens and 160 dp otherwise.
            // `menuColumns` receives that adaptive setting and returns the grid's final column
            // rule.
            LazyVerticalGrid(
                columns = menuColumns(GridCells.Adaptive(if (CommonUiDimens.isWideScreen) 240.dp else 160.dp)),
                contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
                verticalArrangement = Arrangement.spacedBy(menuVerticalSpacing(CommonUiDimens.spacingMd)),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
            ) {
                // Items are keyed by title, and a lazy grid rejects duplicate keys, so titles must
                // be unique within one list.
                items(items, key = { it.title }) { item ->
                    Box(Modifier.alpha(if (item.isDisabled) 0.5f else 1f)) {
                        // Each card's `tags` are shown as its badges, and a disabled card still
                        // renders fully but dimmed by the surrounding alpha.
                        MenuCard(
                            title = item.title,
                            description = item.description,
                            badges = item.tags,
                            icon = item.icon,
                            color = item.color,
                            onClick = {
                                if (!item.isDisabled) {
                                    // The item's own action runs before `onItemClick`, so the
                                    // caller's handler sees any state the item has just changed.
                                    item.onClick()
                                    // Called only for enabled items, so disabled entries never
                                    // reach the screen-wide handler.
                                    onItemClick(item)
                                }
                            },
                        )
                    }
                }
            }
        }
        // Declared after the column, so the snackbar is drawn on top of the grid.
        Box(Modifier.align(Alignment.BottomCenter)) { snackbarHost() }
    }
}
