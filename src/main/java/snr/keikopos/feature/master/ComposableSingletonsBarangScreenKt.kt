/*
 * Holds fixed, parameterless composable lambdas as shared values, created once when the object is
 * first used and passed wherever a slot needs them. The lambdas capture no state, so every call
 * site draws the same content: two search icon buttons, an empty-list placeholder, dash-framed
 * placeholder labels and a help button.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CustomIconButton

object `ComposableSingletons$BarangScreenKt` {
   // Search button with no action of its own
   internal val tombolCari: @Composable () -> Unit = {
      CustomIconButton(
         Icons.Default.Search,
         { },
         contentDescription = "Cari",
         size = 36.dp,
         iconPadding = 4.dp,
         tooltip = "Filter daftar barang"
      )
   }

   /**
    * Matches tombolCari field for field, so an edit to one button is not carried over to the
    * other.
    */
   internal val tombolCariKedua: @Composable () -> Unit = {
      CustomIconButton(
         Icons.Default.Search,
         { },
         contentDescription = "Cari",
         size = 36.dp,
         iconPadding = 4.dp,
         tooltip = "Filter daftar barang"
      )
   }

   // Placeholder shown when the list has no items
   internal val daftarKosong: @Composable LazyItemScope.() -> Unit = {
      Box(
         modifier = Modifier.fillMaxWidth().padding(32.dp),
         contentAlignment = Alignment.Center
      ) {
         // The colour is read from MaterialTheme when this composes, so the text follows whichever
         // colour scheme is active.
         Text(
            "Tidak ada data.",
            color = MaterialTheme.colorScheme.onSurfaceVariant
         )
      }
   }

   internal val teksDefault: @Composable () -> Unit = {
      Text("\u2014 Default")
   }

   /**
    * teksPilih, teksPilihKedua and teksPilihKetiga draw identical text, so each must be edited
    * separately.
    */
   internal val teksPilih: @Composable () -> Unit = {
      Text("\u2014 Pilih \u2014")
   }

   internal val teksPilihKedua: @Composable () -> Unit = {
      Text("\u2014 Pilih \u2014")
   }

   internal val teksPilihKetiga: @Composable () -> Unit = {
      Text("\u2014 Pilih \u2014")
   }

   /**
    * The RowScope receiver lets this run only where a Row-scoped slot invokes it.
    */
   internal val tombolBantuan: @Composable RowScope.() -> Unit = {
      HelpButton("Barang")
   }
}
