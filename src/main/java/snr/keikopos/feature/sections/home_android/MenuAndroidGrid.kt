/*
 * Builds the phone menu grid, plus the rules that decide which entries appear and which are
 * highlighted. `tampilMenu` looks the title up in `KATALOG_MENU` for its section, matching
 * production menus through `ProductionLabels`. It hides inactive entries, and hides Transfer when
 * there is a single location. `sorotanSering` picks up to three titles by open counts in
 * `RecentMenuStore`. `MenuAndroidGrid` records each click there before calling `onClick`, so
 * highlights follow usage over time.
 */
package snr.keikopos.feature.sections.home_android

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens

/** Satu kartu grid menu ponsel: judul, keterangan, ikon, warna ikon; [enabled] false = tak bisa diklik. */
data class MenuEntriAndroid(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val color: Color,
    val enabled: Boolean = true,
)

/** Konteks usaha yang menentukan menu mana yang tampil: jenis usaha dan jumlah lokasi. */
data class KonteksMenu(val tipeUsaha: String?, val lokasiCount: Int = 1)

/**
 * true bila menu [title] di [bagian] pantas tampil: entri katalognya (dicocokkan dengan judul atau
 * sebutan produksi dari [labels]) tidak nonaktif, dan Transfer hanya bila lokasi lebih dari satu.
 * Judul yang tak ada di katalog selalu tampil.
 */
fun tampilMenu(bagian: NavigationItem, title: String, labels: ProductionLabels, konteks: KonteksMenu): Boolean {
    /**
     * Takes the first catalogue entry in the same section that matches. Production entries match
     * the label `ProductionLabels` gives them, and all others match by literal title. No match
     * returns true.
     */
    val entri = KATALOG_MENU.firstOrNull { m ->
        m.bagian == bagian && when (m.labelProduksi) {
            // Compares against the current production menu label, so a renamed label still finds
            // its catalogue entry.
            LabelProduksi.MENU_PRODUKSI -> title == labels.menuProduksi
            LabelProduksi.BOM -> title == labels.bom
            null -> title == m.title
        }
    } ?: return true
    /**
     * Inactive catalogue entries are hidden regardless of the context.
     */
    if (!entri.aktif) return false
    /**
     * Only Transfer depends on the context: it is hidden with `lokasiCount` 1 and shown with 2 or
     * more.
     */
    return entri.title != "Transfer" || konteks.lokasiCount > 1
}

/** Judul di [judul] yang paling sering dibuka (paling banyak tiga), untuk disorot di grid. */
fun sorotanSering(judul: List<String>): Set<String> {
    // Open counts per title; titles never opened are absent from the map.
    val hitung = RecentMenuStore.hitungan()
    // Keeps titles opened at least once, puts the most opened first, and takes at most three.
    // Example: counts A=5, B=0, C=2, D=9, E=1 give {D, A, C}.
    return judul.filter { (hitung[it] ?: 0) > 0 }.sortedByDescending { hitung[it] }.take(3).toSet()
}

/** Grid menu untuk layar ponsel; kartu yang judulnya ada di [sorotan] (atau [set], nama di menu Transaksi) diberi bingkai. */
@Composable
fun MenuAndroidGrid(
    items: List<MenuEntriAndroid>,
    onClick: (String) -> Unit,
    modifier: Modifier = Modifier,
    sorotan: Set<String> = emptySet(),
    set: Set<String> = emptySet(),
) {
    // Always three fixed columns, whatever the width.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
    ) {
        // Keyed by title, so titles must be unique within `items`. A title found in `sorotan` or
        // `set` gets a 2 dp border in the entry's own colour.
        items(items, key = { it.title }) { m ->
            val bingkai = if (m.title in sorotan || m.title in set) Modifier.border(2.dp, m.color, RoundedCornerShape(CommonUiDimens.cornerMd)) else Modifier
            // Disabled entries get a null `onClick`. For enabled ones, the click is recorded in
            // `RecentMenuStore` before `onClick` runs, so the counts already include it.
            CommonSurfaceCard(
                modifier = Modifier.fillMaxWidth().then(bingkai),
                onClick = if (m.enabled) ({ RecentMenuStore.catat(m.title); onClick(m.title) }) else null,
            ) {
                Column(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon is tinted with the entry colour at 28 dp; the title takes one line
                    // and the description up to two.
                    Icon(m.icon, contentDescription = null, tint = m.color, modifier = Modifier.size(28.dp))
                    Text(m.title, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
                    Text(
                        m.description, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
