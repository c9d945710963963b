/*
 * Builds a floating search palette for the desktop home screen and top bar, fed by the permitted
 * menu entries plus a separate list of data results. HostPaletPencarian owns the query, filter and
 * highlighted index, and draws whatever box it is given under a popup that opens only while
 * terbuka is true. Open and closed state always belongs to the caller: HomeDesktopPencarian passes
 * a flag and callback, while TombolCariBilahAtas and PaletPencarianPintar use
 * PencarianPintar.terbuka. Arrow keys move the highlight, Escape closes, and choosing a result
 * runs its action, closes the palette and clears the query.
 */
package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.sections.home_android.MenuEntry
import snr.keikopos.feature.sections.home_android.daftarMenu
import snr.keikopos.global.desktop.PencarianPintar

// Palet pencarian pintar global: panel mengambang di atas layar.
// Hasil terdiri dari menu (sesuai izin) + data.
@Composable
fun HostPaletPencarian(
    hak: HakAksesEntity?,
    terbuka: Boolean,
    onTerbuka: (Boolean) -> Unit,
    jarakAtas: Dp,
    modifier: Modifier = Modifier,
    kotak: @Composable (String) -> Unit
) {
    var kata by remember { mutableStateOf("") }
    // The filter is kept as the enum's label string rather than the enum itself, so it starts as
    // "Semua".
    var filter by remember { mutableStateOf(FilterPencarian.SEMUA.label) }
    // Index of the highlighted row in semuaHasil; keyboard handling keeps it between 0 and the
    // last index.
    var pilihan by remember { mutableIntStateOf(0) }
    var hasilData by remember { mutableStateOf(emptyList<HasilCari>()) }
    val inputFokus = remember { FocusRequester() }

    // Menu hanya tampil bila lolos izin; Home dan Dashboard tak ikut dicari.
    val hasilMenu = remember(hak) {
        // Recomputed only when hak changes, not on every keystroke, because it is remembered with
        // hak as its key.
        daftarMenu().asSequence()
            .filter { izinLolos(it, hak) }
            .filter { it.bagian != NavigationItem.Home && it.bagian != NavigationItem.Dashboard }
            .map { entry -> hasilMenuDari(entry) }
            .toList()
    }
    // Menu results always come before data results, so an index in pilihan counts through the menu
    // rows first.
    val semuaHasil = hasilMenu + hasilData

    // Membuka hasil lalu menutup palet dan mengosongkan kata.
    val buka: (HasilCari) -> Unit = { hasil ->
        hasil.aksi()
        onTerbuka(false)
        kata = ""
        pilihan = 0
    }

    // Only KeyDown events are handled, so each key press moves the highlight once instead of again
    // on release.
    val tanganiTombol: (KeyEvent) -> Boolean = { event ->
        if (event.type != KeyEventType.KeyDown) {
            false
        } else when (event.key) {
            Key.Escape -> {
                onTerbuka(false)
                true
            }
            Key.DirectionDown -> {
                // Clamps at the last row, and coerceAtLeast(0) keeps an empty list at 0 instead of
                // -1. With three results and pilihan at 2, Down gives minOf(3, 2) = 2.
                pilihan = minOf(pilihan + 1, semuaHasil.lastIndex.coerceAtLeast(0))
                true
            }
            Key.DirectionUp -> {
                // Up from row 0 stays at 0 instead of going negative.
                pilihan = maxOf(pilihan - 1, 0)
                true
            }
            else -> false
        }
    }

    Box(modifier = modifier) {
        kotak(kata)
        if (terbuka) {
            // Popup offsets are in pixels, so the Dp gap is converted with the current density.
            val geserAtas = with(LocalDensity.current) { jarakAtas.roundToPx() }
            // A focusable popup receives key input, and onDismissRequest, for example an outside
            // click, closes it through the caller's callback.
            Popup(
                alignment = Alignment.TopCenter,
                offset = IntOffset(0, geserAtas),
                onDismissRequest = { onTerbuka(false) },
                properties = PopupProperties(focusable = true)
            ) {
                // A preview handler sees key events before its descendants, and returning true
                // stops arrows and Escape from reaching the palette's own controls.
                Box(modifier = Modifier.onPreviewKeyEvent(tanganiTombol)) {
                    PaletPencarian(
                        kata,
                        {
                            kata = it
                            // Resetting the highlight whenever the query or filter changes keeps
                            // it from pointing past a list that may have shrunk.
                            pilihan = 0
                        },
                        filter,
                        {
                            filter = it
                            pilihan = 0
                        },
                        semuaHasil,
                        pilihan,
                        { pilihan = it },
                        buka,
                        inputFokus
                    )
                }
            }
        }
    }
}

// Kotak "Cari" di bilah atas; klik membuka palet pencarian pintar.
@Composable
fun TombolCariBilahAtas(modifier: Modifier = Modifier) {
    Box(modifier = modifier) {
        // Opens the palette only by setting the shared PencarianPintar flag, and passes an empty
        // query so the box shows its placeholder.
        KotakCariHome(
            onKlik = { PencarianPintar.terbuka = true },
            kata = ""
        )
    }
}

/**
 * Without overrides, kelompok comes from the entry's section and perintah is the lowercased title,
 * so a title of "Sales Report" gives "sales report".
 */
private fun hasilMenuDari(entry: MenuEntry, kelompok: String? = null, perintah: String? = null): HasilCari =
    HasilCari(
        judul = entry.title,
        deskripsi = entry.description,
        ikon = entry.icon,
        aksi = { entry.jalan(null) },
        kelompok = kelompok ?: if (entry.bagian == NavigationItem.Setting) "Page Pengaturan" else "Page Utama",
        perintah = perintah ?: entry.title.lowercase(),
    )


@Composable
private fun KotakCariHome(
    onKlik: () -> Unit,
    kata: String
) {
    // The whole card is clickable, and the text inside it only displays the query.
    OutlinedCard(
        onClick = { onKlik() },
        modifier = Modifier
            .fillMaxWidth()
            .height(Grid.u7),
        shape = RoundedCornerShape(Grid.xl),
        colors = CardDefaults.outlinedCardColors(containerColor = Dasar.lapisAtas),
        border = BorderStroke(Grid.bingkai, Dasar.garis)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = Grid.u4),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.Search,
                contentDescription = null,
                tint = Dasar.teksLunak
            )
            Spacer(Modifier.width(Grid.u3))
            // ifBlank also treats a query of only spaces as empty, so it shows the placeholder in
            // the soft color.
            Text(
                kata.ifBlank { "Cari menu, data, perintah..." },
                style = MaterialTheme.typography.bodyLarge,
                color = if (kata.isBlank()) Dasar.teksLunak else Dasar.teks,
                maxLines = 1
            )
        }
    }
}

@Composable
fun HomeDesktopPencarian(
    hak: HakAksesEntity?,
    modifier: Modifier = Modifier,
    paletTerbuka: Boolean,
    onPaletBerubah: (Boolean) -> Unit = {},
) {
    // The search box shows the palette's current query, and a click asks the caller to open the
    // palette. With the default no-op callback nothing opens unless the caller changes
    // paletTerbuka.
    HostPaletPencarian(
        hak = hak,
        terbuka = paletTerbuka,
        onTerbuka = onPaletBerubah,
        jarakAtas = 0.dp,
        modifier = modifier.fillMaxSize()
    ) { teks ->
        KotakCariHome(onKlik = { onPaletBerubah(true) }, kata = teks)
    }
}

// Palet global yang status terbukanya disimpan di PencarianPintar.
@Composable
fun PaletPencarianPintar(
    hak: HakAksesEntity?,
    modifier: Modifier = Modifier,
) {
    // Reads PencarianPintar.terbuka during composition and passes it on as the open flag. Closing
    // the palette writes false back to that same field.
    val terbuka by rememberUpdatedState(PencarianPintar.terbuka)

    HostPaletPencarian(
        hak = hak,
        terbuka = terbuka,
        onTerbuka = { PencarianPintar.terbuka = it },
        jarakAtas = 0.dp,
        modifier = modifier
    ) { }
}

/**
 * Each filter pairs a display label with a predicate over a result's perintah text.
 */
private enum class FilterPencarian(
    val label: String,
    val cocok: (HasilCari) -> Boolean
) {
    SEMUA("Semua", {true}),
    /**
     * Menu and DATA split results on whether perintah starts with "/", so every result matches
     * exactly one of the two.
     */
    MENU("Menu", { it.perintah.startsWith("/") }),
    DATA("DATA", { !it.perintah.startsWith("/") })

}
