/*
 * Holds fixed composable lambdas as single shared instances: one lazy-list item message shown when
 * no unit matches, and four search icons. Because they live in one object, the same lambda
 * instance is reused on every recomposition.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$ReportFilterDialogKt` {
  /**
   * Its receiver is LazyItemScope, so it can only be emitted as an item of a lazy list.
   */
  internal val lambda1118607607: @Composable() (LazyItemScope.() -> Unit) = {
      Text(text = "Tidak ada unit yang cocok",
          modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
          style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * The null contentDescription makes accessibility services treat this icon as decorative.
   */
  internal val lambda1169357564: @Composable() (() -> Unit) = {
      Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }

  internal val lambda2130432931: @Composable() (() -> Unit) = {
      Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }

  internal val lambda1135256130: @Composable() (() -> Unit) = {
      Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }

  /**
   * Draws the same icon as the three lambdas above, but as its own separate instance.
   */
  internal val lambda140079329: @Composable() (() -> Unit) = {
      Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }
}
