package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CommonFilterChip
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.theme.garisTegas

/**
 * Each pair is (key, label). The key is passed to onFilter and compared with filter to mark the
 * chip as selected.
 */
private val DAFTAR_FILTER = emptyList<Pair<String, String>>()

// Isi palet pencarian: input, chip filter, daftar hasil per grup, dan petunjuk keyboard.
@Composable
private fun paletPencarianIsi(
    semuaHasil: List<HasilCari>, pilihan: Int, onPilih: (Int) -> Unit,
    kata: String, onKata: (String) -> Unit, inputFokus: FocusRequester,
    filter: String, onFilter: (String) -> Unit, onBuka: (HasilCari) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // --- Input cari ---
        Box(Modifier.padding(CommonUiDimens.spacingSm)) {
            // Keyed on the list, the selection and onBuka so Enter always acts on the current row;
            // without these keys it would keep using an old list or index.
            val onDoneAction: KeyboardActionScope.() -> Unit = remember(semuaHasil, pilihan, onBuka) {
                { aksiKeyboardPencarian(semuaHasil, pilihan, onBuka, this) }
            }
            CustomInput(
                value = kata, onValueChange = onKata,
                placeholder = "Cari menu, laporan, bantuan, barang, customer, atau nota…",
                modifier = Modifier.fillMaxWidth(),
                keyboardActions = KeyboardActions(onDone = onDoneAction),
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true, focusRequester = inputFokus,
            )
        }
        // --- Chip filter ---
        Row(
            Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingSm),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for ((kunci, label) in DAFTAR_FILTER) {
                // A separate remember for each key gives every chip its own stable click lambda.
                val onClick = remember(onFilter, kunci) { { onFilter(kunci) } }
                CommonFilterChip(text = label, selected = filter == kunci, onClick = onClick)
            }
        }
        Spacer(Modifier.height(CommonUiDimens.spacingXs))
        HorizontalDivider(color = garisTegas(MaterialTheme.colorScheme.outlineVariant))

        // --- Daftar hasil ---
        if (semuaHasil.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingLg), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Search, null, tint = MaterialTheme.colorScheme.outline)
                Spacer(Modifier.height(CommonUiDimens.spacingXs))
                // A blank query shows a prompt to start typing, not a no-results message.
                Text(
                    if (kata.isBlank()) "Mulai mengetik untuk mencari menu, laporan, bantuan, atau data."
                    else "Tidak ada hasil untuk \"$kata\".",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                )
            }
        } else {
            // Capped at 420 dp; longer result lists scroll inside this box.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())
            ) {
                // Headers assume results of one group are next to each other. Groups A, A, B give
                // headers A (2) and B (1), but A, B, A would show A twice, each time with the full
                // count 2.
                var grupTerakhir: String? = null
                semuaHasil.forEachIndexed { i, h ->
                    if (h.grup != grupTerakhir) {
                        grupTerakhir = h.grup
                        // The count covers the whole list, not just this run of rows.
                        JudulGrup(h.grup, jumlah = semuaHasil.count { it.grup == h.grup })
                    }
                    // Selection is set before opening, so the highlighted row matches the opened
                    // result. The keys include i and h so a reused row never reports an old index
                    // or item.
                    val onClick = remember(onPilih, i, onBuka, h) { { onPilih(i); onBuka(h) } }
                    BarisHasil(h, terpilih = i == pilihan, onKlik = onClick)
                }
            }
        }
        HorizontalDivider(color = garisTegas(MaterialTheme.colorScheme.outlineVariant))
        // --- Petunjuk keyboard ---
        Row(
            Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TeksPintasan("↑ ↓", "pilih"); TeksPintasan("Enter", "buka"); TeksPintasan("Esc", "tutup")
            // Pushes the scope text to the far end of the row.
            Spacer(Modifier.weight(1f))
            Text("Menu + laporan + barang + customer + nota + bantuan", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsEyebrow, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
    }
}
