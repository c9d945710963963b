/*
 * Builds the keyboard-driven search palette for the desktop home screen. It merges menu catalog
 * entries, report entries, help topics and database rows (goods, customers, sales notes) into one
 * grouped result list. HostPaletPencarian holds the query, chip filter and selected index,
 * computes each result layer with remember, joins the layers in a fixed order, and filters them by
 * chip and permission. The list is shown in a Popup drawn by isiPalet and paletPencarianIsi. Each
 * HasilCari carries its own onKlik, so opening a result runs that lambda and then closes the
 * palette through onTerbuka. The open flag is owned either by the caller (HomeDesktopPencarian) or
 * by the global PencarianPintar state (PaletPencarianPintar, tanganiTombolPalet,
 * TombolCariBilahAtas).
 */
package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.help.HelpData
import snr.keikopos.feature.help.HelpRequest
import snr.keikopos.feature.sections.MenuRequest
import snr.keikopos.feature.sections.home_android.EntriAksiMenu
import snr.keikopos.feature.sections.home_android.KATALOG_MENU
import snr.keikopos.feature.sections.home_android.LAPORAN_SIDEBAR
import snr.keikopos.feature.sections.home_android.LaporanSidebarGrup
import snr.keikopos.feature.sections.home_android.LaporanSidebarItem
import snr.keikopos.feature.sections.home_android.MenuEntry
import snr.keikopos.feature.sections.home_android.RecentMenuStore
import snr.keikopos.feature.sections.home_android.cariMenu
import snr.keikopos.feature.sections.home_android.laporanItemTerlihat
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonFilterChip
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.desktop.PencarianPintar
import snr.keikopos.global.formatNumber
import snr.keikopos.theme.appPrimary
import snr.keikopos.theme.garisTegas
import snr.keikopos.theme.isianLembut
import snr.keikopos.theme.isianTegas
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

/**
 * Chip key that turns filtering off and is the saved default of the host's filter state. Its value
 * must equal the "semua" literal that filterCocok checks first.
 */
private const val FILTER_SEMUA = "semua"

/**
 * Group label for the up-to-five most-opened menus shown on an empty query. warnaGrup compares
 * against the same literal text, so both must change together.
 */
private const val GRUP_SERING = "SERING DIPAKAI"

/**
 * Group label for recently opened menus on an empty query. warnaGrup matches this exact text.
 */
private const val GRUP_TERAKHIR = "TERAKHIR DIBUKA"

/**
 * Report group label. grupMenu, filterCocok, cariLaporanHasil and warnaGrup each spell "MENU ·
 * LAPORAN" out literally, so every copy must stay identical for the "laporan" chip and the violet
 * marker to keep working.
 */
internal const val GRUP_LAPORAN = "MENU · LAPORAN"

/**
 * Help group label. cariBantuan, filterCocok and warnaGrup write "BANTUAN" literally, so they must
 * match this value.
 */
internal const val GRUP_BANTUAN = "BANTUAN"

/**
 * Icon for every report row built by cariLaporanHasil.
 */
private val IKON_LAPORAN: ImageVector = Icons.Default.Assessment

/** Chip filter palet: kunci filter dan labelnya; "semua" = tanpa filter. */
private val DAFTAR_FILTER: List<Pair<String, String>> = listOf(
    FILTER_SEMUA to "Semua",
    "menu" to "Menu",
    "laporan" to "Laporan",
    "bantuan" to "Bantuan",
    "barang" to "Barang",
    "customer" to "Customer",
    "nota" to "Nota",
)

/**
 * Host palet pencarian: membungkus [kotak] dan menampilkan palet sebagai Popup saat
 * [terbuka]. Mencari menu, laporan, bantuan, dan data; saat kata kosong menampilkan
 * menu yang sering dipakai dan yang terakhir dibuka. Ctrl+K membuka/menutup, Esc
 * menutup, ↑/↓/Tab memindah pilihan, Enter membuka hasil terpilih.
 *
 * @param hak hak akses aktif untuk menyaring menu, laporan, dan data.
 * @param terbuka menentukan apakah palet tampil.
 * @param onTerbuka callback untuk mengubah status [terbuka].
 * @param jarakAtas offset vertikal popup dari atas.
 * @param modifier modifier host.
 * @param kotak konten trigger yang menerima kata pencarian aktif; `null` bila tak ada.
 */
@Composable
private fun HostPaletPencarian(
    hak: HakAksesEntity?,
    terbuka: Boolean,
    onTerbuka: (Boolean) -> Unit,
    jarakAtas: Dp,
    modifier: Modifier = Modifier,
    kotak: @Composable ((query: String) -> Unit)? = null,
) {
    // Query and filter use rememberSaveable, so they survive saved-state recreation. pilihan uses
    // plain remember and starts again at 0 after that.
    var kata by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf(FILTER_SEMUA) }
    // Index into hasilMencocokkan. Arrow keys, Tab and row clicks change it, and the effect
    // further down clamps it.
    var pilihan by remember { mutableIntStateOf(0) }
    // Hasil data, diisi oleh pencarian ber-debounce di bawah.
    var hasilData by remember { mutableStateOf<List<HasilCari>>(emptyList()) }
    // akarFokus targets the host Box, so its onPreviewKeyEvent can see Ctrl+K while the palette is
    // closed. inputFokus targets the search field inside the popup.
    val akarFokus = remember { FocusRequester() }
    val inputFokus = remember { FocusRequester() }

    // Fokus awal ke akar agar pintasan keyboard tertangkap, hanya bila keyboard
    // hardware tersedia.
    LaunchedEffect(Unit) {
        if (!AppState.isHardwareKeyboardAvailable()) return@LaunchedEffect
        // Tunggu frame pertama supaya focusRequester sudah terpasang ke node-nya.
        withFrameNanos { }
        // requestFocus bisa throw; kegagalannya diabaikan.
        runCatching { akarFokus.requestFocus() }
    }
    // Saat palet terbuka, fokus pindah ke kotak cari.
    LaunchedEffect(terbuka) {
        // Runs on each change of terbuka. Closing does nothing here, and any exception from
        // requestFocus is swallowed, so focus then stays where it was.
        if (terbuka) {
            runCatching { inputFokus.requestFocus() }
        }
    }

    // Pencarian data di-debounce 200 ms; kurang dari 2 huruf tak dicari.
    LaunchedEffect(kata) {
        val q = kata.trim()
        // The length test uses the trimmed text, so "  a  " counts as one letter. Stale data rows
        // from an earlier, longer query are then cleared at once instead of after the delay.
        if (q.length < 2) { hasilData = emptyList(); return@LaunchedEffect }
        // LaunchedEffect(kata) restarts on every keystroke and cancels this coroutine while it
        // waits. Only a query that stays unchanged for 200 ms reaches cariData. For example, "ka"
        // then "kap" typed within 100 ms searches only "kap".
        delay(200)
        hasilData = cariData(q)
    }

    // Hasil tiap lapis di-cache, dihitung ulang hanya bila kata/hak berubah.
    val hasilMenu = remember(kata, hak) {
        (if (kata.isBlank()) KATALOG_MENU else cariMenu(kata))
            .asSequence()
            .filter { sesuaiHak(hak, it) }
            .filter { tampilkan(it) }
            .map { keHasil(it) }
            .toList()
    }
    // With a blank query, hasilMenu above lists the whole active, permitted KATALOG_MENU. Reports
    // and help add nothing until something is typed. Reports are keyed on hak as well, because
    // their visibility depends on it.
    val hasilLaporan = remember(kata, hak) {
        if (kata.isBlank()) emptyList() else cariLaporan(kata, hak)
    }
    // Keyed on kata only, since help topics are not permission-gated. cariBantuan also ignores
    // queries shorter than two letters after trimming.
    val hasilBantuan = remember(kata) {
        if (kata.isBlank()) emptyList() else cariBantuan(kata)
    }
    // Saat kata kosong palet menampilkan 5 menu paling sering dibuka, lalu menu
    // yang terakhir dibuka (tanpa yang sudah tampil di "sering").
    val hasilPintar = remember(kata, hak) {
        // Smart groups only fill the empty-query state. A menu listed here also appears again
        // under its catalog group from hasilMenu.
        if (kata.isNotBlank()) {
            emptyList()
        } else {
            // Counts are sorted descending, and the top five titles are taken before the catalog
            // lookup and permission check. For example, with counts A=9, B=4, C=4, D=1, E=1, F=1,
            // if A is not permitted only four rows remain and F is not promoted. Ties keep the
            // map's iteration order because sortedByDescending is stable.
            val sering = RecentMenuStore.hitungan().entries
                .sortedByDescending { it.value }
                .take(5)
                .mapNotNull { (judul, dibuka) ->
                    KATALOG_MENU.find { it.title == judul }
                        ?.takeIf { sesuaiHak(hak, it) && tampilkan(it) }?.let { item ->
                        hasilMenuDari(item, GRUP_SERING, "dibuka ${dibuka.toDouble().formatNumber()}×")
                    }
                }
            // Recent titles keep the store's order and are not capped here. Titles missing from
            // the catalog, inactive or not permitted are dropped, and any title already in the
            // frequent group is removed by the filterNot below.
            val terakhir = RecentMenuStore.terakhir()
                .mapNotNull { judul ->
                    KATALOG_MENU.find { it.title == judul }
                        ?.takeIf { sesuaiHak(hak, it) && tampilkan(it) }?.let { item ->
                        hasilMenuDari(item, GRUP_TERAKHIR, "terakhir dibuka")
                    }
                }
                .filterNot { item -> sering.any { it.judul == item.judul } }
            // The frequent group comes first, then the recent group. Together they precede every
            // other layer in hasilMencocokkan.
            sering + terakhir
        }
    }
    // Final order is smart groups, catalog menus, reports, help, then data rows. Data permission
    // is checked here rather than in cariData. The chip filter runs last, and filterCocok accepts
    // the smart groups only for "semua": with the "menu" chip, "SERING DIPAKAI" fails
    // startsWith("MENU") and disappears.
    val hasilMencocokkan = remember(hasilPintar, hasilMenu, hasilLaporan, hasilBantuan, hasilData, filter, hak) {
        // Data ditaruh sesudah lapis lokal, lalu semuanya disaring menurut chip filter.
        (hasilPintar + hasilMenu + hasilLaporan + hasilBantuan +
            hasilData.filter { izinDataLolos(it, hak) })
            .filter { filterCocok(filter, it.grup) }
    }

    // Jaga `pilihan` tetap dalam rentang hasil saat jumlah hasil berubah.
    LaunchedEffect(hasilMencocokkan.size) {
        // Keyed on the count only. Shrinking from 8 rows to 3 with pilihan 6 sets it to 2, and an
        // empty list gives lastIndex -1, which is raised to 0. If the rows change but their count
        // stays the same, the index is left as it was.
        if (pilihan > hasilMencocokkan.lastIndex) {
            pilihan = hasilMencocokkan.lastIndex.coerceAtLeast(0)
        }
    }

    // Captures kata and pilihan from the current composition and is rebuilt whenever they change.
    // The palette outlives the section it opens, so an opened result leaves it empty for next time.
    val buka: (HasilCari) -> Unit = { h -> bukaHasil(onTerbuka, kata, pilihan, h); kata = "" }

    // Ctrl+K membuka/menutup; saat palet tampil Esc menutup, panah/Tab memindah
    // pilihan, Enter membuka hasil terpilih.
    val tanganiTombol = remember(onTerbuka, terbuka, hasilMencocokkan, buka) {
        { e: KeyEvent ->
            when {
                // Only KeyDown is handled. KeyUp and other types return false and propagate.
                e.type != KeyEventType.KeyDown -> false
                // Checked before the closed test, so Ctrl+K toggles whether or not the palette is
                // open.
                e.isCtrlPressed && e.key == Key.K -> { onTerbuka(!terbuka); true }
                // While closed, every other key falls through to the trigger content and the rest
                // of the tree.
                !terbuka -> false
                e.key == Key.Escape -> { onTerbuka(false); true }
                // Tab is consumed here, so it moves the selection instead of moving focus out of
                // the field. The index wraps: with 3 rows, 2 goes to (2+1)%3 = 0.
                e.key == Key.DirectionDown || e.key == Key.Tab -> {
                    if (hasilMencocokkan.isNotEmpty())
                        pilihan = (pilihan + 1) % hasilMencocokkan.size
                    true
                }
                e.key == Key.DirectionUp -> {
                    if (hasilMencocokkan.isNotEmpty())
                        // Adding size first keeps the result non-negative, because Kotlin's %
                        // keeps the dividend's sign (-1 % 3 is -1). Worked example: 0 goes to
                        // (0-1+3)%3 = 2.
                        pilihan = (pilihan - 1 + hasilMencocokkan.size) % hasilMencocokkan.size
                    true
                }
                e.key == Key.Enter || e.key == Key.NumPadEnter -> {
                    // getOrNull makes Enter a no-op on an empty list or an out-of-range index. The
                    // key is still consumed.
                    hasilMencocokkan.getOrNull(pilihan)?.let(buka)
                    true
                }
                else -> false
            }
        }
    }

    // Host = Box yang bisa difokus dan menangkap tombol sebelum anak-anaknya.
    Box(
        modifier = modifier
            .focusRequester(akarFokus)
            .focusable()
            .onPreviewKeyEvent(tanganiTombol),
        contentAlignment = Alignment.TopStart,
    ) {
        // The trigger receives the live query. Esc leaves kata as it was, so the trigger keeps
        // showing it, while opening a result through buka clears it.
        kotak?.invoke(kata)

        // Palet = Popup ber-fokus: klik-luar menutup.
        if (terbuka) {
            // Popup offsets are integer pixels, so the Dp gap is converted with the current
            // density. For example, 108 dp at density 2 gives 216 px.
            val offsetPx = with(LocalDensity.current) { jarakAtas.roundToPx() }
            // The focusable Popup takes key input itself, so the same tanganiTombol is attached
            // again inside isiPalet. onDismissRequest, for example an outside click, closes
            // through onTerbuka.
            Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(0, offsetPx),
                onDismissRequest = remember(onTerbuka) { { onTerbuka(false) } },
                properties = PopupProperties(focusable = true),
            ) {
                // Receives the already filtered list, so row indices here are the same ones
                // pilihan and the key handler use.
                isiPalet(
                    tanganiTombol = tanganiTombol,
                    kata = kata,
                    filter = filter,
                    hasilMencocokkan = hasilMencocokkan,
                    buka = buka,
                    inputFokus = inputFokus,
                    pilihan = pilihan,
                    onKata = { kata = it }, onFilter = { filter = it }, onPilih = { pilihan = it },
                )
            }
        }
    }
}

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
    // Fixed-width trigger card. A click only reports the wish to open through onPaletBerubah. The
    // open state belongs to the caller, which must feed paletTerbuka back for the popup to appear.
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
                // Shows the host's current query as is. A blank query shows an empty label next to
                // the icon.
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
    // A null callback becomes a no-op, so the host always has one. In that case neither the card
    // nor Ctrl+K can open the palette. The popup sits 108 dp below the top of the host.
    HostPaletPencarian(hak, paletTerbuka, onPaletBerubah ?: {}, 108.dp, modifier, onPencarian)
}

/** Palet pencarian yang mengikuti status terbuka global [PencarianPintar]. */
@Composable
fun PaletPencarianPintar(hak: HakAksesEntity?, modifier: Modifier = Modifier) {
    // Reading the state delegate makes this composable recompose whenever the global flag changes.
    // No trigger content is passed, so the host Box shows only the popup.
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
    // Same Ctrl+K and Esc rules as the host handler, but applied to the global PencarianPintar
    // flag, with no access to the result list. Arrow keys and Enter are not handled here.
    if (event.type != KeyEventType.KeyDown) return false
    return when {
        event.isCtrlPressed && event.key == Key.K -> {
            PencarianPintar.terbuka = !PencarianPintar.terbuka
            true
        }
        // Esc is consumed only while the palette is open. Otherwise it returns false so other
        // handlers still get it.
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
    // Only ever sets the flag to true. Closing is left to Esc, Ctrl+K, an outside click or opening
    // a result.
    CustomIconButton(
        Icons.Default.Search,
        remember { { PencarianPintar.terbuka = true } },
        modifier,
        "Cari",
        MaterialTheme.colorScheme.onSurfaceVariant,
        tooltip = "Cari menu, laporan, bantuan, atau data (Ctrl + K)"
    )
}

/**
 * Simpler palette body with a query field, a second text field that edits the filter key directly,
 * and rows labelled by HasilCari.toString(). filterCocok treats any unknown key typed there as no
 * filter.
 */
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
    // Takes 92% of the available width but never more than 760 dp.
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
                            // Selects the row before opening it, so the highlight matches the row
                            // that was clicked.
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

// Group title row: a colored marker, the group name and the result count.
@Composable
private fun JudulGrup(grup: String, jumlah: Int) {
    // jumlah comes from the caller. paletPencarianIsi counts every row of the group in the whole
    // list, not just the adjacent run.
    Row(modifier = Modifier.fillMaxWidth().padding(start = CommonUiDimens.spacingSm, top = CommonUiDimens.spacingXs, end = CommonUiDimens.spacingSm, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // Small rounded marker whose color comes from warnaGrup, so it changes whenever a group
        // label changes.
        Box(Modifier.size(7.dp).clip(RoundedCornerShape(2.dp)).background(warnaGrup(grup)))
        Spacer(Modifier.width(6.dp))
        Text(grup, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsEyebrow, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The weighted spacer pushes the count to the end of the row.
        Spacer(Modifier.weight(1f))
        Text("$jumlah hasil", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsEyebrow, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Satu baris hasil pencarian. */
@Composable
private fun BarisHasil(
    hasil: HasilCari,
    terpilih: Boolean,
    onKlik: () -> Unit,
) {
    // The highlight is applied before clickable and padding, so the tint also covers the padded
    // area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (terpilih) Modifier.background(isianLembut(MaterialTheme.colorScheme.primary)) else Modifier)
            .clickable(onClick = onKlik)
            .padding(horizontal = CommonUiDimens.spacingSm, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Square badge with a soft fill of the result's own color, holding the icon tinted with
        // the full color.
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(isianLembut(hasil.warna)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(hasil.ikon, contentDescription = null, tint = hasil.warna,
                modifier = Modifier.size(15.dp))
        }
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
        Column(Modifier.weight(1f)) {
            Text(hasil.judul, fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank keterangan leaves a one-line row, without an empty second line.
            if (hasil.keterangan.isNotBlank()) {
                Text(hasil.keterangan, fontSize = DesktopMetrics.fsEyebrow,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The Enter hint appears only on the selected row, which is the row the key handler opens.
        Text(
            if (terpilih) "Enter ↵" else "", fontSize = DesktopMetrics.fsEyebrow,
            color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false, maxLines = 1
        )
    }
}

/** Pasangan tombol-keterangan pintasan keyboard, disusun horizontal. */
@Composable
private fun TeksPintasan(tombol: String, arti: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Key-cap look: clip, then background, then padding, so the fill includes the inner
        // padding.
        Text(text = tombol,
            modifier = Modifier.clip(RoundedCornerShape(5.dp))
                .background(isianTegas(MaterialTheme.colorScheme.surfaceVariant))
                .padding(horizontal = 5.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow)
        Spacer(Modifier.width(4.dp))
        Text(text = arti, color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow, softWrap = false, maxLines = 1)
    }
}

/** Kotak PENCARIAN utama di Beranda — kartu selebar penuh yang bisa diklik. */
@Composable
private fun KotakCariHome(
    onKlik: () -> Unit,
    kata: String
) {
    // Full-width clickable card whose content is drawn by kotakCariHomeIsi.
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = onKlik
    ) {
        kotakCariHomeIsi(kata = kata)
    }
}

/** Filter kategori pada layar pencarian: "MENU" mencakup semua bagian menu;
 *  filter yang tidak dikenal tidak menyaring. */
fun filterCocok(filter: String, grup: String): Boolean = when (filter) {
    "semua" -> true
    "menu" -> grup.startsWith("MENU")
    "laporan" -> grup == "MENU · LAPORAN"
    "customer" -> grup == "CUSTOMER"
    "barang" -> grup == "BARANG"
    "nota" -> grup == "NOTA"
    "bantuan" -> grup == "BANTUAN"
    else -> true
}

/** true bila item/aksi lolos gate izin pada [hak]. Item tanpa izin selalu
 *  lolos; selama hak belum termuat (null) item juga dibiarkan lolos. */
fun izinLolos(entry: MenuEntry, hak: HakAksesEntity?): Boolean {
    // An entry with no izin key passes regardless of hak. Only a loaded hak that lacks the key
    // rejects an entry.
    val izin = entry.izin ?: return true
    return hak == null || hasPermission(hak, izin)
}

/** Hasil data (nota / customer / barang) memakai izin menu induknya. */
private fun izinDataLolos(hasil: HasilCari, hak: HakAksesEntity?): Boolean {
    // Builds a throwaway MenuEntry just to reuse izinLolos. The group label selects the permission
    // key, so a "NOTA" row needs "Penjualan". Groups other than NOTA, CUSTOMER and BARANG get null
    // and always pass.
    val izin = when (hasil.grup) {
        "NOTA" -> MenuEntry(
            "Penjualan",
            NavigationItem.Transaksi,
            "Penjualan",
            izin = "Penjualan"
        )
        "CUSTOMER" -> MenuEntry(
            "Customer",
            NavigationItem.MasterData,
            "Customer",
            izin = "Customer"
        )
        "BARANG" -> MenuEntry(
            "Barang",
            NavigationItem.MasterData,
            "Barang",
            izin = "Barang"
        )
        else -> null
    } ?: return true
    return izinLolos(izin, hak)
}

/** Konversi MenuEntry → baris hasil pencarian. Klik hasil dijalankan lewat
 *  [bukaMenu]. */
private fun hasilMenuDari(
    entry: MenuEntry,
    grup: String = grupMenu(entry.bagian),
    keterangan: String = entry.badge?.takeIf { it.isNotBlank() }
        ?: keteranganBagian(entry.bagian)
): HasilCari =
    HasilCari(grup, entry.title, keterangan, entry.ikon, warnaBagian(entry.bagian)) {
        // Defaults: the group comes from grupMenu and the subtitle is a non-blank badge, otherwise
        // keteranganBagian. For example, a Tools entry with a blank badge becomes group "MENU ·
        // TOOLS" with subtitle "Alat & pengaturan".
        bukaMenu(entry)
    }

/** Eksekutor bersama: menu dengan aksi-langsung dijalankan lewat
 *  [EntriAksiMenu]; selainnya dicatat ke recents lalu dibuka lewat
 *  [MenuRequest]. */
private fun bukaMenu(entry: MenuEntry) {
    // When jalankan reports the entry as handled, the function returns early. Such entries are
    // neither recorded in recents nor opened through MenuRequest.
    if (EntriAksiMenu.jalankan(entry.bagian, entry.kunci)) return
    // Recording happens before opening. These counts and recents feed hasilPintar the next time
    // the query is empty.
    RecentMenuStore.catat(entry.title)
    MenuRequest.open(entry.bagian, entry.kunci)
}

/** Label grup untuk menu berdasar bagiannya. */
private fun grupMenu(bagian: NavigationItem): String = when (bagian) {
    // Every label starts with "MENU", so the "menu" chip keeps all of them. Any other section,
    // Dashboard included, gets plain "MENU".
    NavigationItem.Transaksi -> "MENU · TRANSAKSI"
    NavigationItem.MasterData -> "MENU · DATA"
    NavigationItem.Laporan -> "MENU · LAPORAN"
    NavigationItem.Tools -> "MENU · TOOLS"
    else -> "MENU"
}

/** Warna aksen per bagian menu. */
private fun warnaBagian(bagian: NavigationItem): Color = when (bagian) {
    // Sections not listed here fall back to appPrimary.
    NavigationItem.MasterData -> successSoft
    NavigationItem.Laporan -> violet
    NavigationItem.Tools -> orangeMaterial
    NavigationItem.Dashboard -> neonAqua
    else -> appPrimary
}

/** Sub-judul baris menu sesuai bagiannya. */
private fun keteranganBagian(bagian: NavigationItem): String = when (bagian) {
    // Anything that is not master data, reports or tools, Dashboard included, gets the "Transaksi"
    // subtitle.
    NavigationItem.MasterData -> "Data master"
    NavigationItem.Laporan -> "Laporan"
    NavigationItem.Tools -> "Alat & pengaturan"
    else -> "Transaksi"
}

/** Warna ikon grup hasil pencarian. */
private fun warnaGrup(grup: String): Color = when {
    // Smart groups are matched exactly and menu groups by prefix. "MENU · TRANSAKSI", plain "MENU"
    // and unknown labels fall to appPrimary.
    grup == "SERING DIPAKAI" -> appPrimary
    grup == "TERAKHIR DIBUKA" -> neonAqua
    grup.startsWith("MENU · DATA") -> successSoft
    grup.startsWith("MENU · LAPORAN") -> violet
    grup.startsWith("MENU · TOOLS") -> orangeMaterial
    grup == "CUSTOMER" -> neonAqua
    grup == "BARANG" -> successSoft
    grup == "NOTA" -> violet
    grup == "BANTUAN" -> orangeMaterial
    else -> appPrimary
}

/**
 * Cari "laporan" = daftar statis [LAPORAN_SIDEBAR], disaring hak akses user.
 * Cocokkan judul (tanpa beda huruf besar/kecil); judul dobel cuma muncul sekali.
 */
internal fun cariLaporan(kata: String, hak: HakAksesEntity?): List<HasilCari> {
    // The query is trimmed and lowercased once here. cariLaporanCocok lowercases only the title,
    // so matching ignores case and is a plain substring test.
    val q = kata.trim().lowercase()
    // A whitespace-only query has no reports.
    if (q.isBlank()) return emptyList()
    // The permission check is skipped when hak is null, so punya yields null and only an explicit
    // false hides a report.
    val punya = { kunci: String -> cariLaporanIzin(hak, kunci) }
    // Walks the sidebar groups in order. distinctBy keeps the first occurrence, so a report listed
    // in two groups yields one row from the earlier group.
    return LAPORAN_SIDEBAR.asSequence()
        .flatMap { grup -> cariLaporanBagian(punya, grup) }
        .filter { cariLaporanCocok(q, it) }
        .distinctBy { cariLaporanJudul(it) }
        .map { cariLaporanHasil(it) }
        .toList()
}

/**
 * Cari "bantuan" di [HelpData] (minimal 2 huruf). Klik = buka dialog bantuan
 * per-item ([HelpRequest.buka]).
 */
internal fun cariBantuan(kata: String): List<HasilCari> {
    // Trimmed but not lowercased. Case handling is left to searchHelp.
    val q = kata.trim()
    if (q.length < 2) return emptyList()
    // Only the first section for each help title is kept. The click opens the help dialog by
    // title, so duplicate titles would open the same entry anyway.
    return HelpData.searchHelp(q).distinctBy { it.second.title }.map { (seksi, item) ->
        HasilCari("BANTUAN", item.title, "Bantuan · ${seksi.title}", Icons.AutoMirrored.Filled.HelpOutline,
            warnaGrup("BANTUAN"), onKlik = { HelpRequest.buka(item.title) })
    }
}

/**
 * Cari "data" = DB lintas-tabel (barang/customer/nota), maksimal 5 baris per tabel.
 * Tiap baris membuka tab-nya masing-masing via [MenuRequest]; tabel yang gagal
 * dicari cukup di-log, tabel lain tetap jalan.
 */
internal suspend fun cariData(kata: String): List<HasilCari> {
    // Rows are appended in table order: goods, customers, then notes. Each table has its own
    // runCatching, so a failing table keeps the earlier rows and the later tables are still
    // queried.
    val hasil = ArrayList<HasilCari>()
    runCatching {
        // Page size 5 at offset 0. The caller passes the already trimmed query.
        DatabaseHelper.database.barangDao().selectFilteredPaged(kata, 5, 0).forEach { b ->
            val nama = b.nama ?: b.kode
            // The subtitle joins only the non-null parts. A blank code or a price of 0 or null is
            // left out, so code "B01" with price 0 gives just "B01".
            val subjudul = listOfNotNull(
                b.kode.takeIf { it.isNotBlank() },
                b.harga?.takeIf { it > 0 }?.let { "Rp ${formatNumber(it)}" },
            ).joinToString(" · ")
            // The click opens the goods tab, not the single item. It records "Barang" so that tab
            // counts toward the frequent menus.
            hasil += HasilCari("BARANG", nama, subjudul, Icons.Default.Search, successSoft, onKlik = {
                RecentMenuStore.catat("Barang")
                MenuRequest.open(NavigationItem.MasterData, "Barang")
            })
        }
    }.onFailure { println("[HomeDesktopPencarian] cari barang gagal: ${it.message}") }

    runCatching {
        // Same pattern for customers, with code and non-blank address in the subtitle.
        DatabaseHelper.database.customerDao().selectFilteredPaged(kata, 5, 0).forEach { c ->
            val subjudul = listOfNotNull(
                c.kode.takeIf { it.isNotBlank() },
                c.alamat?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            // Opens the customer tab and records "Customer", the same key izinDataLolos checks for
            // this group.
            hasil += HasilCari("CUSTOMER", c.nama, subjudul, Icons.Default.Search, neonAqua, onKlik = {
                RecentMenuStore.catat("Customer")
                MenuRequest.open(NavigationItem.MasterData, "Customer")
            })
        }
    }.onFailure { println("[HomeDesktopPencarian] cari customer gagal: ${it.message}") }

    // Deleted notes are filtered out after the 5-row page is fetched. A page holding deleted notes
    // therefore shows fewer than five rows.
    runCatching {
        // Header nota (tanpa detail), fixed-window 5 baris; nota terhapus dibuang.
        DatabaseHelper.database.jualDao().selectHeadPaged(kata, null, null, 5, 0)
            .filter { it.isDeleted == 0 }
            .forEach { h ->
                val jam = h.tanggal?.takeIf { it.length >= 16 }?.substring(11, 16).orEmpty()
                // The time is characters 11–15 of a timestamp with at least 16 characters, for
                // example "HH:mm" out of "yyyy-MM-dd HH:mm:ss". Shorter or null timestamps add
                // nothing, and a blank customer name shows "Umum".
                val subjudul = listOfNotNull(
                    h.namaCustomer?.takeIf { it.isNotBlank() } ?: "Umum",
                    "Rp ${formatNumber(h.total)}",
                    jam.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                // Opens the sales tab and records "Penjualan", the permission key izinDataLolos
                // uses for NOTA rows.
                hasil += HasilCari("NOTA", h.noTrx, subjudul, Icons.Default.Search, violet, onKlik = {
                    RecentMenuStore.catat("Penjualan")
                    MenuRequest.open(NavigationItem.Transaksi, "Penjualan")
                })
            }
    }.onFailure { println("[HomeDesktopPencarian] cari nota gagal: ${it.message}") }

    // Returned unfiltered. The permission check happens later, in the host's hasilMencocokkan.
    return hasil
}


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
            // Remembered against the list, the selection and onBuka, so the IME Done action always
            // opens the row that is currently selected.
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
            // Each chip's click lambda is remembered per key, so chips do not get new lambdas on
            // every recomposition.
            for ((kunci, label) in DAFTAR_FILTER) {
                val onClick = remember(onFilter, kunci) { { onFilter(kunci) } }
                CommonFilterChip(text = label, selected = filter == kunci, onClick = onClick)
            }
        }
        Spacer(Modifier.height(CommonUiDimens.spacingXs))
        HorizontalDivider(color = garisTegas(MaterialTheme.colorScheme.outlineVariant))

        // --- Daftar hasil ---
        if (semuaHasil.isEmpty()) {
            // With a blank query this appears only when nothing survives the filters. For example,
            // an empty query with the "nota" chip shows the "start typing" hint, not the
            // no-results text.
            Column(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingLg), horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Search, null, tint = MaterialTheme.colorScheme.outline)
                Spacer(Modifier.height(CommonUiDimens.spacingXs))
                Text(
                    if (kata.isBlank()) "Mulai mengetik untuk mencari menu, laporan, bantuan, atau data."
                    else "Tidak ada hasil untuk \"$kata\".",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                )
            }
        } else {
            // A scrolling Column, not a lazy list, so every row is composed. The height is capped
            // at 420 dp.
            Column(
                Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())
            ) {
                // A header is emitted whenever a row's group differs from the previous row's. A
                // group split into non-adjacent runs gets a header per run.
                var grupTerakhir: String? = null
                semuaHasil.forEachIndexed { i, h ->
                    if (h.grup != grupTerakhir) {
                        grupTerakhir = h.grup
                        // The count scans the whole list, so every header shows the group's total
                        // and not the length of its run.
                        JudulGrup(h.grup, jumlah = semuaHasil.count { it.grup == h.grup })
                    }
                    // Selects the row first and then opens it, like a keyboard Enter on that row.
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
            // Key hints matching the host handler: arrows move the selection, Enter opens, Esc
            // closes.
            TeksPintasan("↑ ↓", "pilih"); TeksPintasan("Enter", "buka"); TeksPintasan("Esc", "tutup")
            Spacer(Modifier.weight(1f))
            Text("Menu + laporan + barang + customer + nota + bantuan", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsEyebrow, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
        }
    }
}

// Isi kotak cari di beranda: ikon, kata kunci (atau placeholder) dan hint "Ctrl + K".
@Composable
internal fun kotakCariHomeIsi(kata: String) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = CommonUiDimens.spacingSm, vertical = CommonUiDimens.spacingSm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.Search,
            null,
            modifier = Modifier.size(17.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
        // The placeholder appears only when the query is blank or whitespace.
        Text(
            text = kata.ifBlank {
                "Cari menu, laporan, bantuan, barang, customer, atau nota…"
            },
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsLabel,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Hint tombol pintas.
        Text(
            text = "Ctrl + K",
            modifier = Modifier.clip(RoundedCornerShape(5.dp))
                .background(isianTegas(MaterialTheme.colorScheme.surfaceVariant))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow,
            maxLines = 1,
            softWrap = false,
        )
    }
}

// Pencarian laporan: cek izin, item laporan yang terlihat per grup,
// pencocokan judul dan pembuatan hasil pencarian.
private fun cariLaporanIzin(
    hak: HakAksesEntity?,
    kunci: String,
): Boolean? = hak?.hasPermission(kunci)

/**
 * Visibility is delegated to laporanItemTerlihat with the punya lookup built in cariLaporan.
 */
private fun cariLaporanBagian(
    punya: (String) -> Boolean?,
    grup: LaporanSidebarGrup,
): Sequence<LaporanSidebarItem> = laporanItemTerlihat(
    grup = grup,
    punya = punya,
).asSequence()

/**
 * q arrives already lowercased, so only the title needs lowercasing for a case-insensitive
 * substring match.
 */
private fun cariLaporanCocok(
    q: String,
    item: LaporanSidebarItem,
): Boolean = q in item.title.lowercase()

/**
 * Deduplication key for cariLaporan: only the title counts, not the group.
 */
private fun cariLaporanJudul(
    item: LaporanSidebarItem,
): String = item.title

/**
 * The click records the report title in recents. hasilPintar looks titles up in KATALOG_MENU, so a
 * report shows in the smart groups only if a catalog entry has the same title.
 */
private fun cariLaporanHasil(
    item: LaporanSidebarItem,
): HasilCari = HasilCari(
    grup = "MENU · LAPORAN",
    judul = item.title,
    keterangan = "Laporan",
    ikon = IKON_LAPORAN,
    warna = warnaGrup("MENU · LAPORAN"),
    onKlik = {
        RecentMenuStore.catat(item.title)
        MenuRequest.open(
            item = NavigationItem.Laporan,
            panelLaporan = item.title,
        )
    },
)

// ----------------------------------------------------------------------------
// Pelengkap yang dipanggil potongan di atas.
// ----------------------------------------------------------------------------

/** Menu lolos gerbang izin [hak] (lihat [izinLolos]). */
private fun sesuaiHak(hak: HakAksesEntity?, entry: MenuEntry): Boolean = izinLolos(entry, hak)

/** Menu katalog yang aktif saja yang ikut dicari. */
private fun tampilkan(entry: MenuEntry): Boolean = entry.aktif

/** Baris hasil untuk menu katalog. */
private fun keHasil(entry: MenuEntry): HasilCari = hasilMenuDari(entry)

/** Buka hasil terpilih lalu tutup palet. */
private fun bukaHasil(onTerbuka: (Boolean) -> Unit, kata: String, pilihan: Int, hasil: HasilCari) {
    // Runs the result's own action first, then asks the owner to close. The host's buka wrapper
    // clears the query afterwards.
    hasil.onKlik()
    onTerbuka(false)
}

/** Enter di kotak cari membuka hasil yang sedang terpilih. */
private fun aksiKeyboardPencarian(hasil: List<HasilCari>, pilihan: Int, onBuka: (HasilCari) -> Unit, scope: KeyboardActionScope) {
    // Opens nothing when the list is empty or the index is out of range.
    hasil.getOrNull(pilihan)?.let(onBuka)
}

/** Panel palet di dalam popup: kartu berisi [paletPencarianIsi], menerima tombol palet. */
@Composable
private fun isiPalet(
    tanganiTombol: (KeyEvent) -> Boolean,
    kata: String,
    filter: String,
    hasilMencocokkan: List<HasilCari>,
    buka: (HasilCari) -> Unit,
    inputFokus: FocusRequester,
    pilihan: Int,
    onKata: (String) -> Unit,
    onFilter: (String) -> Unit,
    onPilih: (Int) -> Unit,
) {
    // The key handler is attached on the card because the focusable popup receives keys itself.
    // The card is capped at 760 dp.
    CommonSurfaceCard(Modifier.widthIn(max = 760.dp).onPreviewKeyEvent(tanganiTombol)) {
        // Arguments are positional and must follow paletPencarianIsi's parameter order exactly.
        paletPencarianIsi(hasilMencocokkan, pilihan, onPilih, kata, onKata, inputFokus, filter, onFilter, buka)
    }
}
