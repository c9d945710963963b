package snr.keikopos.global.desktop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Isi baris kosong untuk shell desktop. */
internal val desktopShellEmptyRow: @Composable RowScope.() -> Unit = {}
