package snr.keikopos

import androidx.compose.runtime.Composable
import snr.keikopos.theme.KeekoPOSTheme

/** Memasang tema program di sekitar [content] (dipakai jendela yang punya komposisi sendiri). */
@Composable
fun ProvideKeikoPOSTheme(content: @Composable () -> Unit) = KeekoPOSTheme(content = content)
