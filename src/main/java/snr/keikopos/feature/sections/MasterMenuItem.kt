/*
 * Holds the data for one Master Data menu entry and draws a standalone vertical card for a menu.
 * `MasterMenuItem` only carries values, and `VerticalFeatureCard` takes its fields one by one. The
 * card hands its click straight to `CommonSurfaceCard` and never reads `hasAccess`. Any permission
 * check must therefore happen before a card is shown or its click is wired.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.isianTegas

/**
 * Satu menu di grid Master Data: [title] juga kunci rutenya, [badges] label singkat, [color] warna
 * kartu, [hasAccess] hasil cek izin user.
 */
data class MasterMenuItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val badges: List<String>,
    val color: Color,
    val hasAccess: Boolean,
)

/** Kartu menu tegak: ikon berwarna di atas judul dan keterangan; klik membuka menunya. */
@Composable
fun VerticalFeatureCard(
    title: String,
    description: String,
    icon: ImageVector,
    iconColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /**
     * The whole card is the click target. `onClick` is passed through unchanged, with no enabled
     * or access check at this level.
     */
    CommonSurfaceCard(modifier, onClick = onClick) {
        // Centred inside the card, this column stacks the icon tile, title and description with
        // `spacingSm` between them.
        androidx.compose.foundation.layout.Column(
            Modifier.align(Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 44 dp rounded tile sits behind the icon. It is filled with `isianTegas` applied to
            // the icon colour, so the tile follows each menu's own colour.
            Box(Modifier.size(44.dp).clip(RoundedCornerShape(CommonUiDimens.cornerMd)).background(isianTegas(iconColor)), contentAlignment = Alignment.Center) {
                // No content description is given here. The readable label of the card is the
                // title text below.
                Icon(icon, null, tint = iconColor)
            }
            // The title is cut to one line with an ellipsis, so a long name cannot push the
            // description further down.
            Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
            // The description gets at most two lines, in the muted `onSurfaceVariant` colour.
            Text(
                description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
            )
        }
    }
}
