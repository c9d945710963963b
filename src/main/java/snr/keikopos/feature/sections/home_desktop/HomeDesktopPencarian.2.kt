package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.desktop.PencarianPintar

/**
 * Pemicu pencarian desktop beserta palet pencariannya lewat [HostPaletPencarian].
 */
@Composable
fun HomeDesktopPencarian(
    hak: HakAksesEntity?,
    modifier: Modifier = Modifier,
    paletTerbuka: Boolean = false,
    onPaletBerubah: ((Boolean) -> Unit)? = remember { { _: Boolean -> } }
) {
    // With a null onPaletBerubah, clicking the trigger card does nothing.
    val onPencarian: @Composable (String) -> Unit = { teks ->
        OutlinedCard(
            onClick = { onPaletBerubah?.invoke(true) },
            modifier = Modifier.width(108.dp),
            colors = CardDefaults.outlinedCardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(0.3f)
            )
        ) {
            Row(
                modifier = Modifier.padding(
                    horizontal = 8.dp,
                    vertical = 10.dp
                ), verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = "",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = teks,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    ),
                    modifier = Modifier.Companion.padding(
                        horizontal = 4.dp,
                        vertical = 0.dp
                    )
                )
            }
        }
    }
    // The same 108dp as the trigger card width is handed to the host.
    HostPaletPencarian(hak, paletTerbuka, onPaletBerubah, 108.dp, modifier, onPencarian)
}

/** Palet pencarian yang mengikuti status terbuka global [PencarianPintar]. */
@Composable
fun PaletPencarianPintar(hak: HakAksesEntity?, modifier: Modifier = Modifier) {
    // Reading through the state delegate recomposes this palette whenever PencarianPintar.terbuka
    // changes, including from Ctrl + K or the top-bar button.
    val terbuka by PencarianPintar.terbukaState
    HostPaletPencarian(
        hak,
        terbuka,
        remember { { it: Boolean -> PencarianPintar.terbuka = it } },
        8.dp,
        modifier
    )
}

/**
 * Ctrl + K membuka atau menutup palet, Escape menutup palet yang terbuka.
 * Mengembalikan true bila tombol ditangani.
 */
fun tanganiTombolPalet(event: KeyEvent): Boolean {
    // Only key-down counts; otherwise the key-up of the same Ctrl + K press would flip the palette
    // state back.
    if (event.type != KeyEventType.KeyDown) return false
    return when {
        // Ctrl + K toggles, so the same shortcut both opens and closes the palette.
        event.isCtrlPressed && event.key == Key.K -> {
            PencarianPintar.terbuka = !PencarianPintar.terbuka
            true
        }
        // Escape is consumed only while the palette is open, so when closed it returns false and
        // stays available to other handlers.
        PencarianPintar.terbuka && event.key == Key.Escape -> {
            PencarianPintar.terbuka = false
            true
        }
        else -> false
    }
}

/** Tombol cari di bilah atas yang membuka palet pencarian. */
@Composable
fun TombolCariBilahAtas(modifier: Modifier = Modifier) {
    CustomIconButton(
        Icons.Default.Search,
        remember { { PencarianPintar.terbuka = true } },
        modifier,
        "Cari",
        MaterialTheme.colorScheme.onSurfaceVariant,
        tooltip = "Cari menu, laporan, bantuan, atau data (Ctrl + K)"
    )
}

@Composable
private fun PaletPencarian(
    kata: String,
    onKata: (String) -> Unit,
    filter: String,
    onFilter: (String) -> Unit,
    semuaHasil: List<HasilCari>,
    pilihan: Int,
    onPilih: (Int) -> Unit,
    onBuka: (HasilCari) -> Unit,
    inputFokus: FocusRequester,
) {
    // Width is 92% of the available space, capped at 760dp: 600dp gives 552dp, 1000dp gives 760dp.
    CommonSurfaceCard(Modifier.fillMaxWidth(0.92f).widthIn(max = 760.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            OutlinedTextField(
                value = kata,
                onValueChange = onKata,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(inputFokus),
                singleLine = true,
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
            )
            OutlinedTextField(
                value = filter,
                onValueChange = onFilter,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            LazyColumn {
                itemsIndexed(semuaHasil) { indeks, hasil ->
                    ListItem(
                        headlineContent = { Text(hasil.toString()) },
                        modifier = Modifier.clickable {
                            // The row is marked as selected before it is opened, so the selection
                            // already points at the opened result.
                            onPilih(indeks)
                            onBuka(hasil)
                        },
                        // Baris yang sedang dipilih disorot
                        colors = if (indeks == pilihan) {
                            ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                        } else {
                            ListItemDefaults.colors()
                        }
                    )
                }
            }
        }
    }
}
