package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import snr.keikopos.feature.help.HelpButton

/**
 * Holds the top bar action as a single object, so the same lambda is reused across recompositions.
 */
object ComposableSingletonsProsesJurnalScreenKt {
   // Aksi top app bar: tombol bantuan Proses Jurnal
   internal val helpAction: @Composable RowScope.() -> Unit = {
      HelpButton("Proses Jurnal")
   }
}
