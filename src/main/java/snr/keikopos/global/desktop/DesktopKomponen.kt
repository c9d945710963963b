/*
 * Supplies small desktop building blocks shared by screens: a tab bar, empty state, text fields,
 * filter bar and chips, paging meta bar, page title, sidebar and a status-bar adapter. It also
 * holds a global open flag for the search palette. Apart from the fields' local selection, each
 * composable takes its data and callbacks from the caller and keeps no state. Many accept alias
 * parameters resolved left to right through ?:, so the first non-null one wins. DesktopMetaBar is
 * the paging bar DesktopDataGrid uses: the bar only disables its buttons at the ends, and the grid
 * clamps the pages it receives.
 */
package snr.keikopos.global.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.KotakIsian
import snr.keikopos.global.DenganTooltip

/** Status palet pencarian pintar (Ctrl+K) yang dibagi header dan halaman beranda. */
object PencarianPintar {
    /**
     * A single global state: reading it in composition subscribes to changes, so setting it from
     * any handler recomposes every reader.
     */
    val terbukaState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Plain property view over terbukaState for non-composable code; both paths read and write the
     * same value.
     */
    var terbuka: Boolean
        get() = terbukaState.value
        set(v) { terbukaState.value = v }
}

/** Label sumbu grafik yang boleh melebar melewati selnya, tetap di tengah sel. */
fun Modifier.labelSumbuTerpusat(): Modifier = wrapContentWidth(Alignment.CenterHorizontally, unbounded = true)

/** Satu tab dokumen: [id], [judul], dan [isEditing] bila dokumen punya perubahan belum disimpan. */
data class DesktopDocTabItem(val id: String, val judul: String, val isEditing: Boolean = false)

/** Deret tab dokumen; klik tab memanggil [onTabChange], tombol "+" memanggil [onNewTab]. */
@Composable
fun DesktopDocTabBar(
    tabs: List<DesktopDocTabItem>,
    activeId: String,
    onTabChange: (String) -> Unit,
    onNewTab: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        // Bottom alignment keeps the tabs and the new-tab button sitting on the divider line.
        Row(Modifier.height(DesktopMetrics.tabH).background(MaterialTheme.colorScheme.surface), verticalAlignment = Alignment.Bottom) {
            // An activeId that matches no tab leaves every tab unhighlighted.
            tabs.forEach { t ->
                val aktif = t.id == activeId
                // The active tab takes the background colour of the content below, while inactive
                // tabs keep the bar's surface colour.
                Row(
                    Modifier.height(DesktopMetrics.tabH)
                        .background(if (aktif) MaterialTheme.colorScheme.background else MaterialTheme.colorScheme.surface)
                        .clickable { onTabChange(t.id) }
                        .padding(horizontal = DesktopMetrics.cellPadX),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A small dot marks unsaved changes.
                    if (t.isEditing) Box(Modifier.size(6.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary))
                    Text(t.judul, fontSize = DesktopMetrics.fsUi, fontWeight = if (aktif) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
                }
            }
            CustomIconButton(Icons.Default.Add, onNewTab, contentDescription = "Tab baru", size = DesktopMetrics.tabH)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/** Keadaan kosong: ikon, [judul] dan [saran]. */
@Composable
fun DesktopEmptyState(judul: String, modifier: Modifier = Modifier, saran: String? = null) {
    // Icon, title and hint are stacked and centred horizontally, 6 dp apart, inside 16 dp of
    // padding.
    Column(modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(Icons.Default.Inbox, null, Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(judul, fontSize = DesktopMetrics.fsHead, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        // The hint line is left out for null or blank text.
        if (!saran.isNullOrBlank()) Text(saran, fontSize = DesktopMetrics.fsUi, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

/** Isian ringkas desktop; [isSearch] menambah ikon cari, [isError] dan [errorText] menandai galat. */
@Composable
fun DesktopField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    isSearch: Boolean = false,
    isError: Boolean = false,
    errorText: String? = null,
) {
    // The field keeps its own selection while its text is the caller's value, as CustomInput does.
    var isian by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    // While the caller's value matches the local text, the local selection is kept. When the
    // caller changes the value, for example by clearing it, the field shows the new text with the
    // cursor at its end.
    val tampil = if (isian.text == value) isian else TextFieldValue(value, TextRange(value.length))
    Column(modifier) {
        // Each edit updates the local value before notifying the caller, so the selection survives
        // the round trip. In search mode the label moves into the placeholder unless a placeholder
        // is given, and a search icon leads.
        KotakIsian(
            tampil, { isian = it; onValueChange(it.text) }, Modifier.fillMaxWidth(),
            label = if (isSearch) null else label, placeholder = placeholder ?: if (isSearch) label else null, compact = true,
            leadingIcon = if (isSearch) ({ Icon(Icons.Default.Search, null, Modifier.size(DesktopMetrics.iconSm)) }) else null,
        )
        // Error text shows only when isError is true and a text is given.
        if (isError && errorText != null) Text(errorText, color = MaterialTheme.colorScheme.error, fontSize = DesktopMetrics.fsLabel)
    }
}

/** Isian berlabel di atas (label kecil) dengan teks bantuan [asistif] di bawah. */
@Composable
fun DesktopInputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String? = null,
    asistif: String? = null,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, fontSize = DesktopMetrics.fsEyebrow, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Same selection handling as DesktopField: the local value is kept while its text equals
        // value, otherwise it is rebuilt with the cursor at the end.
        var isian by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
        val tampil = if (isian.text == value) isian else TextFieldValue(value, TextRange(value.length))
        KotakIsian(tampil, { isian = it; onValueChange(it.text) }, Modifier.fillMaxWidth(), null, placeholder, compact = true)
        // Helper text is left out when null or blank.
        if (!asistif.isNullOrBlank()) Text(asistif, fontSize = DesktopMetrics.fsLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Bilah saring: kotak cari di kiri, chip saringan ([content]) dan kontrol [trailing] di kanan. */
@Composable
fun DesktopFilterBar(
    search: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = DesktopMetrics.cellPadX, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(DesktopMetrics.chkGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        search()
        content?.invoke(this)
        // The weighted spacer pushes the trailing controls to the right edge; with no trailing
        // content, it just fills the gap.
        Spacer(Modifier.weight(1f))
        trailing?.invoke(this)
    }
}

/**
 * Chip saringan desktop. Aktif bila [selected] (isActive, active, terpilih, aktif);
 * [badgeCount] (countBadge) menampilkan angka; [tooltip] (catatan) sebagai tooltip.
 */
@Composable
fun DesktopFilterChip(
    label: String,
    onClick: () -> Unit,
    selected: Boolean? = null,
    icon: ImageVector? = null,
    badgeCount: Int? = null,
    enabled: Boolean = true,
    tooltip: String? = null,
    isActive: Boolean? = null,
    active: Boolean? = null,
    terpilih: Boolean? = null,
    aktif: Boolean? = null,
    countBadge: Int? = null,
    catatan: String? = null,
) {
    // A badge count of 0 is still shown; only null hides it.
    val jumlah = badgeCount ?: countBadge
    DenganTooltip(tooltip ?: catatan) {
        // Selection resolves through selected, isActive, active, terpilih and aktif, defaulting to
        // not selected.
        FilterChip(
            selected = selected ?: isActive ?: active ?: terpilih ?: aktif ?: false,
            onClick = onClick,
            enabled = enabled,
            label = {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(label, fontSize = DesktopMetrics.fsUi, maxLines = 1)
                    if (jumlah != null) BadgeBox(jumlah.toString(), fontSize = DesktopMetrics.fsEyebrow)
                }
            },
            leadingIcon = icon?.let { { Icon(it, null, Modifier.size(FilterChipDefaults.IconSize)) } },
            modifier = Modifier.height(DesktopMetrics.ctlH),
        )
    }
}

/**
 * Bilah keterangan halaman: "dari–sampai dari total", tombol halaman sebelum/berikut dan pilihan
 * baris per halaman. Nama lain: mulaiItem, akhirItem, totalItem, currentHalaman, onHalamanChange,
 * pilihanPerHalaman.
 */
@Composable
fun DesktopMetaBar(
    from: Int? = null,
    to: Int? = null,
    total: Int? = null,
    page: Int? = null,
    perHalaman: Int = 50,
    onPageChange: ((Int) -> Unit)? = null,
    onPerHalamanChange: ((Int) -> Unit)? = null,
    perHalamanOptions: List<Int>? = null,
    modifier: Modifier = Modifier,
    mulaiItem: Int? = null,
    akhirItem: Int? = null,
    totalItem: Int? = null,
    currentHalaman: Int? = null,
    onHalamanChange: ((Int) -> Unit)? = null,
    pilihanPerHalaman: List<Int>? = null,
) {
    // A missing total counts as 0 rows, and a missing page as page 1.
    val jumlah = total ?: totalItem ?: 0
    val hal = page ?: currentHalaman ?: 1
    // The last page is at least 1: 0 rows at 50 per page gives 1, and 101 rows gives 3.
    val akhirHal = totalHalaman(jumlah, perHalaman)
    val pindah = onPageChange ?: onHalamanChange
    // Page-size choices default to the shared list; the shown value is perHalaman even when it is
    // not among them.
    val pilihan = perHalamanOptions ?: pilihanPerHalaman ?: PILIHAN_PER_HALAMAN
    Row(
        modifier.fillMaxWidth().height(DesktopMetrics.statusH + 8.dp).padding(horizontal = DesktopMetrics.cellPadX),
        horizontalArrangement = Arrangement.spacedBy(DesktopMetrics.chkGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The range label uses from and to as given, falling back to 0, so callers compute them;
        // DesktopDataGrid passes 101 and 120 for page 3 of 120 rows.
        Text("${from ?: mulaiItem ?: 0}–${to ?: akhirItem ?: 0} dari $jumlah", fontSize = DesktopMetrics.fsUi,
            color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
        // A chosen size that does not parse as an integer is ignored.
        CustomExposedDropdown(perHalaman.toString(), "", pilihan.map { it.toString() }, { v -> v.toIntOrNull()?.let { onPerHalamanChange?.invoke(it) } },
            Modifier.width(96.dp))
        // The buttons request hal - 1 or hal + 1 without clamping, and the receiver decides the
        // final page. Previous is disabled on page 1.
        CustomIconButton(Icons.AutoMirrored.Filled.KeyboardArrowLeft, { pindah?.invoke(hal - 1) }, contentDescription = "Halaman sebelumnya",
            enabled = hal > 1, size = DesktopMetrics.ctlHSm)
        Text("$hal / $akhirHal", fontSize = DesktopMetrics.fsUi)
        // Next is disabled on the last page, so a single page disables both buttons.
        CustomIconButton(Icons.AutoMirrored.Filled.KeyboardArrowRight, { pindah?.invoke(hal + 1) }, contentDescription = "Halaman berikutnya",
            enabled = hal < akhirHal, size = DesktopMetrics.ctlHSm)
    }
}

/** Judul halaman desktop: jejak [tabs] (breadcrumbs), judul, keterangan [subjudul] (meta), dan [aksi] di kanan. */
@Composable
fun DesktopPageTitle(
    judul: String? = null,
    subjudul: String? = null,
    tabs: List<String>? = null,
    aksi: (@Composable RowScope.() -> Unit)? = null,
    modifier: Modifier = Modifier,
    title: String? = null,
    meta: String? = null,
    breadcrumbs: List<String>? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier.fillMaxWidth().padding(horizontal = DesktopMetrics.cellPadX, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DesktopMetrics.chkGap),
    ) {
        // Breadcrumbs, joined with " / ", show only for a non-empty list. The title falls back to
        // empty text, and the meta line shows only when given.
        Column(Modifier.weight(1f)) {
            (tabs ?: breadcrumbs)?.takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString(" / "), fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(judul ?: title ?: "", fontSize = DesktopMetrics.fsHead, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            (subjudul ?: meta)?.let { Text(it, fontSize = DesktopMetrics.fsUi, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        (aksi ?: actions)?.invoke(this)
    }
}

/**
 * Bilah samping desktop: tiap grup (judul ke daftar butir) dengan butir [currentRoute] disorot.
 * [collapsed] hanya menampilkan huruf awal butir.
 */
@Composable
fun DesktopSidebar(grupList: List<Pair<String, List<String>>>, currentRoute: String?, collapsed: Boolean = false, modifier: Modifier = Modifier) {
    // The collapsed width is 48 dp against 200 dp expanded; collapsing also hides group headings
    // and shows only each item's first character.
    Column(modifier.width(if (collapsed) 48.dp else 200.dp).padding(vertical = 4.dp)) {
        grupList.forEach { (judul, butir) ->
            if (!collapsed) Text(judul.uppercase(), Modifier.padding(horizontal = DesktopMetrics.cellPadX, vertical = 4.dp),
                fontSize = DesktopMetrics.fsEyebrow, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant)
            butir.forEach { b ->
                val aktif = b == currentRoute
                // An item is highlighted only when its text equals currentRoute exactly, so a null
                // route highlights nothing.
                Box(
                    Modifier.fillMaxWidth().height(DesktopMetrics.sidebarItemH).padding(horizontal = 4.dp)
                        .clip(RoundedCornerShape(DesktopMetrics.rCtl))
                        .background(if (aktif) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface)
                        .padding(horizontal = DesktopMetrics.cellPadX),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(if (collapsed) b.take(1) else b, fontSize = DesktopMetrics.fsUi, maxLines = 1,
                        fontWeight = if (aktif) FontWeight.SemiBold else FontWeight.Normal,
                        color = if (aktif) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                }
            }
        }
    }
}

/**
 * Status bar jendela penjualan: nama-nama argumen layar penjualan dipetakan ke
 * [DesktopStatusBar] — perusahaan sebagai tenant, [modeKoneksi] sebagai mode, [labelKoneksi]
 * sebagai sumber data, [unsyncedCount] sebagai pending, [terminalId], [userSesi], [appVersion]
 * sebagai versi. [isDesktop] diterima dari layar; padding mengikuti tata letak yang berlaku.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun DesktopStatusBar(
    namaPerusahaan: String?,
    lokasi: String?,
    modeKoneksi: String?,
    labelKoneksi: String?,
    modifier: Modifier = Modifier,
    infoBaris: String? = null,
    unsyncedCount: Int = 0,
    terminalId: String? = null,
    userSesi: String? = null,
    level: String? = null,
    masaAktif: String? = null,
    appVersion: String? = null,
    isDesktop: Boolean = true,
) = DesktopStatusBar(
    tenant = namaPerusahaan, lokasi = lokasi, mode = modeKoneksi, sumberData = labelKoneksi, modifier = modifier,
    infoBaris = infoBaris, pending = unsyncedCount, terminal = terminalId, user = userSesi, level = level,
    masaAktif = masaAktif, versi = appVersion,
)
