package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.feature.sections.home_android.KATALOG_MENU
import snr.keikopos.feature.sections.home_android.RecentMenuStore
import snr.keikopos.feature.sections.home_android.cariMenu
import snr.keikopos.global.AppState
import snr.keikopos.global.formatNumber

private const val FILTER_SEMUA = "semua"

private const val GRUP_SERING = "SERING DIPAKAI"

private const val GRUP_TERAKHIR = "TERAKHIR DIBUKA"

internal const val GRUP_LAPORAN = "MENU · LAPORAN"

internal const val GRUP_BANTUAN = "BANTUAN"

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
    hak: HakAksesEntity,
    terbuka: Boolean,
    onTerbuka: (Boolean) -> Unit,
    jarakAtas: Dp,
    modifier: Modifier = Modifier,
    kotak: @Composable ((query: String) -> Unit)? = null,
) {
    // kata and filter survive recreation through rememberSaveable; pilihan does not and restarts
    // at 0.
    var kata by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf(FILTER_SEMUA) }
    var pilihan by remember { mutableIntStateOf(0) }
    // Hasil data, diisi oleh pencarian ber-debounce di bawah.
    var hasilData by remember { mutableStateOf<List<HasilCari>>(emptyList()) }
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
        if (terbuka) {
            runCatching { inputFokus.requestFocus() }
        }
    }

    // Pencarian data di-debounce 200 ms; kurang dari 2 huruf tak dicari.
    LaunchedEffect(kata) {
        val q = kata.trim()
        // Results are cleared at once below 2 characters. Each change to kata restarts this effect
        // and cancels a pending delay, so only the last keystroke's text is searched.
        if (q.length < 2) { hasilData = emptyList(); return@LaunchedEffect }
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
    val hasilLaporan = remember(kata, hak) {
        if (kata.isBlank()) emptyList() else cariLaporan(kata, hak)
    }
    val hasilBantuan = remember(kata) {
        if (kata.isBlank()) emptyList() else cariBantuan(kata)
    }
    // Saat kata kosong palet menampilkan 5 menu paling sering dibuka, lalu menu
    // yang terakhir dibuka (tanpa yang sudah tampil di "sering").
    val hasilPintar = remember(kata) {
        if (kata.isNotBlank()) {
            emptyList()
        } else {
            // Only the 5 highest counts are kept. Titles no longer in KATALOG_MENU are dropped by
            // mapNotNull.
            val sering = RecentMenuStore.hitungan().entries
                .sortedByDescending { it.value }
                .take(5)
                .mapNotNull { (judul, dibuka) ->
                    KATALOG_MENU.find { it.title == judul }?.let { item ->
                        hasilMenuDari(item, GRUP_SERING, "dibuka ${dibuka.toDouble().formatNumber()}×")
                    }
                }
            val terakhir = RecentMenuStore.terakhir()
                .mapNotNull { judul ->
                    KATALOG_MENU.find { it.title == judul }?.let { item ->
                        hasilMenuDari(item, GRUP_TERAKHIR, "terakhir dibuka")
                    }
                }
                .filterNot { item -> sering.any { it.judul == item.judul } }
            // Frequent items come before recent ones, and each title appears once.
            sering + terakhir
        }
    }
    // hak is a key because izinDataLolos filters the data results by it.
    val hasilMencocokkan = remember(hasilPintar, hasilMenu, hasilLaporan, hasilBantuan, hasilData, filter, hak) {
        // Data ditaruh sesudah lapis lokal, lalu semuanya disaring menurut chip filter.
        (hasilPintar + hasilMenu + hasilLaporan + hasilBantuan +
            hasilData.filter { izinDataLolos(it, hak) })
            .filter { filterCocok(filter, it.grup) }
    }

    // Jaga `pilihan` tetap dalam rentang hasil saat jumlah hasil berubah.
    LaunchedEffect(hasilMencocokkan.size) {
        // An empty result list has lastIndex -1, so the selection is clamped to 0, never to a
        // negative index.
        if (pilihan > hasilMencocokkan.lastIndex) {
            pilihan = hasilMencocokkan.lastIndex.coerceAtLeast(0)
        }
    }

    // Captures kata and pilihan from the current composition and is rebuilt whenever they change.
    val buka: (HasilCari) -> Unit = { h -> bukaHasil(onTerbuka, kata, pilihan, h) }

    // Ctrl+K membuka/menutup; saat palet tampil Esc menutup, panah/Tab memindah
    // pilihan, Enter membuka hasil terpilih.
    val tanganiTombol = remember(onTerbuka, terbuka, hasilMencocokkan, buka) {
        { e: KeyEvent ->
            when {
                // Only KeyDown is handled, so the matching KeyUp cannot toggle or move the
                // selection a second time.
                e.type != KeyEventType.KeyDown -> false
                // Checked before the open test, so Ctrl+K also opens a closed palette.
                e.isCtrlPressed && e.key == Key.K -> { onTerbuka(!terbuka); true }
                // While the palette is closed, every key except Ctrl+K falls through to the
                // children.
                !terbuka -> false
                e.key == Key.Escape -> { onTerbuka(false); true }
                e.key == Key.DirectionDown || e.key == Key.Tab -> {
                    if (hasilMencocokkan.isNotEmpty())
                        // Wraps past the end, so with 3 results Down or Tab from index 2 returns
                        // to 0. With no results the selection stays as it is, but the key is still
                        // consumed.
                        pilihan = (pilihan + 1) % hasilMencocokkan.size
                    true
                }
                e.key == Key.DirectionUp -> {
                    if (hasilMencocokkan.isNotEmpty())
                        // Adding the size before the modulo keeps the value non-negative: with 3
                        // results, Up from 0 gives (0 - 1 + 3) % 3 = 2.
                        pilihan = (pilihan - 1 + hasilMencocokkan.size) % hasilMencocokkan.size
                    true
                }
                e.key == Key.Enter || e.key == Key.NumPadEnter -> {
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
        kotak?.invoke(kata)

        // Palet = Popup ber-fokus: klik-luar menutup.
        if (terbuka) {
            // Converts the Dp offset with the current density, because IntOffset takes pixels.
            val offsetPx = with(LocalDensity.current) { jarakAtas.roundToPx() }
            Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(0, offsetPx),
                onDismissRequest = remember(onTerbuka) { { onTerbuka(false) } },
                properties = PopupProperties(focusable = true),
            ) {
                // The Popup is focusable, so keys reach it rather than the host Box. Passing the
                // same handler keeps the shortcuts working while the palette is open.
                isiPalet(
                    tanganiTombol = tanganiTombol,
                    kata = kata,
                    filter = filter,
                    hasilMencocokkan = hasilMencocokkan,
                    buka = buka,
                    inputFokus = inputFokus,
                    pilihan = pilihan,
                )
            }
        }
    }
}
