/*
 * Renders two fixed caption-and-amount blocks, each a padded Column with a small caption above a
 * bold amount. Both share the spacingSm padding and theme typography, so changing either moves
 * both blocks together.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonUiDimens

// Two composable blocks of the GaleriKomponenSheet: the total spending and the remaining debt.

internal object `ComposableSingletons$GaleriKomponenSheetKt` {
    /**
     * Private extension on the enclosing object that takes no parameters, so its amount is fixed
     * text and never reflects any state.
     */
    @Composable
    private fun `ComposableSingletons$GaleriKomponenSheetKt`.totalBelanjaContent() {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
            Text(text = "Total Belanja", style = MaterialTheme.typography.bodySmall)
            // The separate Bold fontWeight overrides whatever weight titleMedium carries.
            Text(text = "Rp 1.250.000", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }

    @Composable
    private fun `ComposableSingletons$GaleriKomponenSheetKt`.sisaHutangContent() {
        // Same layout as totalBelanjaContent; keep the two in step when restyling.
        Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
            Text(text = "Sisa hutang", style = MaterialTheme.typography.bodySmall)
            Text(text = "Rp 3.500.000", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}
