/*
 * Renders a production order's overhead costs as Compose UI from a shared state list. Callers
 * place content() inside their own layout. An empty list shows a placeholder message; otherwise
 * each item becomes one row of two badges.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import snr.keikopos.global.BadgeBox

internal class SpkOverheadContent(
    private val overheadDisplayItems: MutableState<List<OverheadItem>>,
) {
    @Composable
    fun content() {
        // The start inset is 8 + 14 = 22 dp, so the rows sit indented from the surrounding
        // content, and the end padding is zero.
        Column(
            modifier = Modifier
                .padding(start = (8 + 14).dp, top = 2.dp, end = 0.dp, bottom = 4.dp),
        ) {
            // Reading value inside the composable subscribes it to the state, so assigning a new
            // list redraws this section.
            if (overheadDisplayItems.value.isEmpty()) {
                Text(
                    "Belum ada biaya overhead.",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Items render in list order with no key, as one full-width row each, with the
                // badges spaced 4 dp apart.
                overheadDisplayItems.value.forEach { ovh ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 1.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BadgeBox(
                            ovh.nama,
                            MaterialTheme.colorScheme.outline,
                            fontSize = 11.sp,
                        )
                        // The cost badge uses the tertiary color and bold weight to set it apart
                        // from the outline-colored name badge.
                        BadgeBox(
                            ovh.biaya,
                            MaterialTheme.colorScheme.tertiary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
