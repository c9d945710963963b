/*
 * Lays out a master list's search field and sort control after resolving several alias parameters
 * into one set of values. The search slot and the sort control are both built as composables that
 * take a Modifier. This lets the same pieces get different sizes in the wide Row and the narrow
 * Column.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.RiwayatSortControl

/**
 * Baris cari dan urut daftar master: kolom cari dari [cari] (menerima modifier lebarnya) lalu
 * pilihan kolom urut [kolomUrut] (kunci ke label) dan arah urutnya; [trailingContent] = nama lain [cari]. Layar lebar menaruhnya
 * sebaris, layar sempit bertumpuk. Nama lain argumen (columnSort, itemsUrut, urutkanBerdasar, ...) diterima.
 */
@Composable
fun BarisCariUrut(
    isWideScreen: Boolean,
    kolomUrut: List<Pair<String, String>>? = null,
    urutKey: String? = null,
    onUrutKeyChange: ((String) -> Unit)? = null,
    urutNaik: Boolean? = null,
    onUrutNaikChange: ((Boolean) -> Unit)? = null,
    columnSort: List<Pair<String, String>>? = null,
    urutkanBerdasar: String? = null,
    onUrutberdasar: ((String) -> Unit)? = null,
    isNaik: Boolean? = null,
    onNaik: ((Boolean) -> Unit)? = null,
    itemsUrut: List<Pair<String, String>>? = null,
    trailingContent: (@Composable (Modifier) -> Unit)? = null,
    cari: (@Composable (Modifier) -> Unit)? = null,
) {
    // Prefers cari over trailingContent. With neither, the slot draws nothing but still takes its
    // place in the layout.
    val kolomCari: @Composable (Modifier) -> Unit = cari ?: trailingContent ?: {}
    // In each alias group the first non-null value wins. Options default to an empty list, and
    // ascending defaults to true when no direction is given.
    val urutan = @Composable { mod: Modifier ->
        RiwayatSortControl(
            options = kolomUrut ?: columnSort ?: itemsUrut ?: emptyList(),
            selected = urutKey ?: urutkanBerdasar,
            onSelected = onUrutKeyChange ?: onUrutberdasar,
            ascending = urutNaik ?: isNaik ?: true,
            onAscendingChange = onUrutNaikChange ?: onNaik,
            modifier = mod,
        )
    }
    if (isWideScreen) {
        // Wide layout: the search field takes all the width left after the sort control's fixed
        // 240 dp.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
            kolomCari(Modifier.weight(1f))
            urutan(Modifier.width(240.dp))
        }
    } else {
        // Narrow layout: both stretch to full width, with search above sort.
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            kolomCari(Modifier.fillMaxWidth())
            urutan(Modifier.fillMaxWidth())
        }
    }
}
