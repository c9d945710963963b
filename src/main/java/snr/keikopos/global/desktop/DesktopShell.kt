package snr.keikopos.global.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.KeikoLogo
import snr.keikopos.global.LocalDesktopControlHeight

/** Isi baris kosong untuk shell desktop. */
internal val desktopShellEmptyRow: @Composable RowScope.() -> Unit = {}

/**
 * Chrome kerangka shell desktop: menu bar, toolbar dan status bar yang membungkus isi layar.
 *
 * Padding horizontal bilah memakai `DesktopMetrics.cellPadX`.
 */

/**
 * Menu bar atas: logo brand di kiri + slot [right] di kanan.
 *
 * Slot = RowScope agar pemanggil bisa memakai `Modifier.weight`. Default kosong.
 * [showDivider] menampilkan garis pemisah di bawah bilah.
 */
@Composable
fun DesktopMenuBar(
    brand: String,
    modifier: Modifier = Modifier,
    right: @Composable RowScope.() -> Unit = {},
    showDivider: Boolean = true,
) {
    Column(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(DesktopMetrics.menuBarH)
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = DesktopMetrics.cellPadX),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KeikoLogo(
                Modifier.padding(end = CommonUiDimens.spacingSm),
                DesktopMetrics.iconSm + 6.dp,
                MaterialTheme.typography.labelLarge.fontSize,
                brand = brand,
            )
            // The weighted spacer pushes the right slot to the right edge; this needs the RowScope
            // receiver on right.
            Spacer(Modifier.weight(1f))
            right()
        }
        if (showDivider) HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/**
 * Toolbar navigasi di bawah menu bar: breadcrumb [crumb] di kiri, `[content]` = slot kanan.
 */
@Composable
fun DesktopToolbar(
    crumb: List<String>,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth()) {
        // Kontrol di dalam toolbar memakai tinggi kecil (ctlHSm) agar baris tindakan ringkas.
        CompositionLocalProvider(LocalDesktopControlHeight provides DesktopMetrics.ctlHSm) {
            Row(
                modifier = Modifier.fillMaxWidth().height(DesktopMetrics.toolbarH)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = DesktopMetrics.cellPadX),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Breadcrumb: bagian dipisah " / ", bagian terakhir tebal.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // An empty list shows no breadcrumb; with one part that part is the last one,
                    // so it is bold with no separator.
                    crumb.forEachIndexed { i, s ->
                        if (i > 0) Text(" / ", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        val akhir = i == crumb.lastIndex
                        Text(
                            s,
                            color = if (akhir) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = if (akhir) FontWeight.Bold else FontWeight.Normal,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
                // Runs inside the CompositionLocalProvider, so controls in the slot read ctlHSm as
                // their height.
                content()
            }
        }
        // Unlike the menu bar, the toolbar divider is always shown.
        HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
}

/**
 * Status bar bawah.
 *  - tenant    : ditampilkan pertama, tebal tanpa label. Null/kosong → di-hide.
 *  - lokasi, terminal, user, level, masaAktif, mode, tarikTerakhir, kirimTerakhir: item berlabel
 *    di bagian yang bisa di-scroll horizontal.
 *  - infoBaris : teks ringkas satu baris (terpotong dengan elipsis).
 *  - pending   : >0 → "⚠ N pending (stok: K)" merah.
 *  - stokPending: K pada teks pending.
 *  - versi     : item berlabel di kanan, sebelum jam.
 *  - sumberData, peran, baca, serverSync: tidak ditampilkan.
 *  - tampilkanTanggal: true → label jam "dd-MM-yyyy HH:mm", false → "HH:mm". Diperbarui tiap 15 detik.
 */
@Composable
fun DesktopStatusBar(
    tenant: String?,
    lokasi: String?,
    mode: String?,
    sumberData: String?,
    modifier: Modifier = Modifier,
    infoBaris: String? = null,
    pending: Int = 0,
    stokPending: Int = 0,
    peran: String? = null,
    baca: String? = null,
    serverSync: String? = null,
    tarikTerakhir: String? = null,
    kirimTerakhir: String? = null,
    terminal: String? = null,
    user: String? = null,
    level: String? = null,
    masaAktif: String? = null,
    versi: String? = null,
    tampilkanTanggal: Boolean = false,
) {
    // The key-less remember keeps this initial value when tampilkanTanggal flips, so the format
    // only switches at the next 15-second tick.
    var jam by remember { mutableStateOf(if (tampilkanTanggal) tanggalJamSekarang() else jamSekarang()) }
    LaunchedEffect(tampilkanTanggal) {
        // The loop lives as long as the effect; a change to tampilkanTanggal cancels it and starts
        // a new one, so no old loop keeps writing the other format. Between ticks the label can
        // lag the real minute by up to 15 seconds.
        while (true) { delay(15_000); jam = if (tampilkanTanggal) tanggalJamSekarang() else jamSekarang() }
    }
    // Padding status bar: layout desktop → cellPadX; selain itu → spacingMd.
    val padX = if (CommonUiDimens.isDesktopLayoutActive) DesktopMetrics.cellPadX else CommonUiDimens.spacingMd
    Column(modifier.fillMaxWidth()) {
        // The divider sits above the bar, which is the reverse of the menu bar and toolbar.
        HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
        // Item kiri bisa di-scroll horizontal bila tidak muat; info, pending, versi dan jam tetap di kanan.
        Row(
            modifier = Modifier.fillMaxWidth().height(CommonUiDimens.statusBarHeight)
                .background(MaterialTheme.colorScheme.surface).padding(horizontal = padX),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) makes this row take only the space left over by the fixed right-hand
            // items, so the scroll absorbs overflow instead of pushing out the clock.
            Row(
                modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically,
            ) {
                ItemStatusBar(null, tenant)
                ItemStatusBar("Lokasi", lokasi)
                ItemStatusBar("TID", terminal)
                ItemStatusBar("User", user)
                ItemStatusBar("Level", level)
                ItemStatusBar("Masa aktif", masaAktif)
                ItemStatusBar("Mode", mode)
                ItemStatusBar("Tarik terakhir", tarikTerakhir)
                ItemStatusBar("Kirim terakhir", kirimTerakhir)
            }
            // Blank text is skipped just like null so no empty element adds an extra spacedBy gap.
            if (!infoBaris.isNullOrBlank())
                Text(
                    infoBaris, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            // Zero or negative values hide the warning; stokPending is shown only inside it.
            if (pending > 0)
                Text(
                    "⚠ $pending pending (stok: $stokPending)", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error, maxLines = 1,
                )
            // Goes through ItemStatusBar so a null or blank version is hidden.
            ItemStatusBar("Versi", versi)
            Text(jam, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
        }
    }
}

@Composable
private fun ItemStatusBar(label: String?, nilai: String?) {
    // Null or blank values hide the whole item, label included, so empty fields leave no gap in
    // the spacedBy row.
    if (nilai.isNullOrBlank()) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (label != null) {
            Text(label, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            Spacer(Modifier.width(4.dp))
        }
        // An item without a label, i.e. the tenant, is the only one with a bold value.
        Text(nilai, style = MaterialTheme.typography.labelSmall, fontWeight = if (label == null) FontWeight.Bold else FontWeight.Normal, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
    }
}

private fun jamSekarang(): String {
    val d = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
    // Pads to two digits so the width stays fixed, e.g. 9:05 becomes "09:05".
    return "${d.hour.toString().padStart(2, '0')}:${d.minute.toString().padStart(2, '0')}"
}

private fun tanggalJamSekarang(): String {
    val d = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
    val tanggal = d.date
    // Day and month are padded but the year is not, e.g. 3 March 2025 gives "03-03-2025".
    val tgl = "${tanggal.day.toString().padStart(2, '0')}-${tanggal.month.number.toString().padStart(2, '0')}-${tanggal.year}"
    // jamSekarang reads the clock a second time, so near midnight the date and time can come from
    // different moments, e.g. a date of 31-12 with a time of 00:00.
    return "$tgl ${jamSekarang()}"
}
