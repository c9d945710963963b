/*
 * Holds one small search icon composable as a shared val, so the same lambda instance is reused
 * wherever it is referenced.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A null contentDescription means accessibility services skip the icon, leaving any label to the
 * surrounding search field.
 */
object ComposableSingletonsJurnalTransaksiScreenKt {
   // Ikon pencarian kecil untuk kolom search
   internal val searchIcon: @Composable () -> Unit = {
      Icon(
         Icons.Default.Search,
         contentDescription = null,
         modifier = Modifier.size(18.dp)
      )
   }
}
