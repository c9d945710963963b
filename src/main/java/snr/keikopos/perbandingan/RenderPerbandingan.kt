/*
 * Renders a set of Compose UI pieces off-screen into PNG files, then writes one HTML page that
 * places each PNG beside the matching slice of a hand-written mockup. main runs everything in a
 * fixed order. Every render goes through tulis, which sets the global style and layout state,
 * composes the content inside the dark theme, saves the PNG, appends its name to a shared report
 * list and passes the image to an optional callback. Those callbacks measure pixels with profil,
 * laporkanGaris and laporkanTepiKartu, and the divider counts of two chrome renders are checked
 * against each other. bangunHtml runs last and reads the report list, so it only embeds images
 * rendered in the same run.
 */
package snr.keikopos.perbandingan

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.Base64
import kotlin.math.roundToInt
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import snr.keikopos.global.CommonInputField
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.DesktopDensity
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.SrDropdown
import snr.keikopos.global.SrInputDropdown
import snr.keikopos.global.desktop.DataGridAlign
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.global.desktop.DataGridNilai
import snr.keikopos.global.desktop.DataGridState
import snr.keikopos.global.desktop.DataGridTipe
import snr.keikopos.global.desktop.DesktopDataGrid
import snr.keikopos.global.desktop.DesktopDocTabBar
import snr.keikopos.global.desktop.DesktopDocTabItem
import snr.keikopos.global.desktop.DesktopInputField
import snr.keikopos.global.desktop.DesktopMenuBar
import snr.keikopos.global.desktop.DesktopStatusBar
import snr.keikopos.global.desktop.DesktopToolbar
import snr.keikopos.global.style.AppLayoutState
import snr.keikopos.global.style.AppStyleState
import snr.keikopos.global.style.LayoutMode
import snr.keikopos.global.style.LocalLayoutMode
import snr.keikopos.global.style.LocalStyleVariant
import snr.keikopos.global.style.StyleVariant
import snr.keikopos.theme.KeekoPOSTheme
import snr.keikopos.theme.KeikoTheme

/**
 * Menghasilkan DUA macam berkas di mesin lokal (luring & mandiri). Bukan web.
 *   - berkas-berkas PNG di sketches/desktop-ui/render/
 *   - SATU halaman  sketches/desktop-ui/perbandingan.html  yang berisi mockup
 *     (ditanam langsung, jadi tidak butuh berkas index.html tetangga) DAN
 *     gambar-gambarnya (dibenamkan sebagai base64). Buka halaman itu — itu saja.
 *
 * Cara menjalankan:
 *   mvn -B -q compile exec:java -Dexec.mainClass=snr.keikopos.perbandingan.RenderPerbandinganKt
 */
fun main() {
    // Resolved first because both the PNG folder and the HTML page are placed relative to it. When
    // no ancestor of the working directory holds the mockup, the run stops here before anything is
    // written.
    val akar = cariAkarRepo()
    // mkdirs creates any missing parent folders and leaves an existing folder in place, so a rerun
    // overwrites PNGs that have the same name.
    val keluaran = File(akar, "sketches/desktop-ui/render").apply { mkdirs() }

    // Default pembanding: Desktop + gaya Material + kerapatan Rapat.
    AppLayoutState.current = LayoutMode.Desktop
    // tulis sets the style variant and layout mode again on every call, so these two assignments
    // only matter to code that reads them before the first render.
    AppStyleState.currentVariant = StyleVariant.Material
    // tulis does not set density, so this value stays global and applies to every render until
    // main changes it. The datagrid pair below switches it for one render and then restores it.
    DesktopDensity.nilai = "rapat"

    // tulis fills this with (file name, file) pairs in render order. bangunHtml later looks up
    // each section here by name, and a name missing from the list shows as a placeholder.
    val laporan = mutableListOf<Pair<String, File>>()
    // Width in pixels for the full-width renders. At the default density of 1 this is also 1440 dp
    // of layout width.
    val lebar = 1440

    // §1 — chrome. Tinggi mengikuti token DesktopMetrics.
    tulis(keluaran, laporan, "01-menu-bar.png", lebar,
        barPx(DesktopMetrics.menuBarH + DesktopMetrics.tabH),
        isi = { SusunanChrome(garisMenuBar = true) })

    tulis(keluaran, laporan, "02-toolbar.png", lebar, barPx(DesktopMetrics.toolbarH),
        isi = { DesktopToolbar(crumb = listOf("Riwayat Pembelian"), content = {
            Button(onClick = {}) { Text("Nota Baru") }
            OutlinedButton(onClick = {}) { Text("Muat Ulang") }
        }) })

    tulis(keluaran, laporan, "03-status-bar.png", lebar, barPx(DesktopMetrics.statusH),
        isi = { DesktopStatusBar(
            tenant = "CV Sinar Abadi",
            lokasi = "Toko Kecil",
            mode = "STAND_ALONE",
            sumberData = "lokal",
            infoBaris = "Dipilih 2 · 12 baris · 7.242 nota",
        ) })

    // §2 — datagrid, dua kerapatan.
    val contoh = barisContoh()
    // The DataGridState is built inside the content lambda, so each render gets a fresh state.
    // Here no row is checked.
    tulis(keluaran, laporan, "04-datagrid-rapat.png", lebar, 420, isi = {
        val state = stateContoh()
        DesktopDataGrid(
            state = state,
            baris = contoh,
            modifier = Modifier.fillMaxWidth().fillMaxSize().padding(12.dp),
            enableSort = true,
            footerKeys = listOf("total"),
            contoh = { row, key -> SelContoh(row, key) },
        )
    })

    // Only image 05 uses the roomier density. It uses the same sample rows and column setup as 04,
    // so the two images differ by density alone.
    DesktopDensity.nilai = "nyaman"
    tulis(keluaran, laporan, "05-datagrid-nyaman.png", lebar, 420, isi = {
        val state = stateContoh()
        DesktopDataGrid(
            state = state,
            baris = contoh,
            modifier = Modifier.fillMaxWidth().fillMaxSize().padding(12.dp),
            enableSort = true,
            footerKeys = listOf("total"),
            contoh = { row, key -> SelContoh(row, key) },
        )
    })
    // Restored before the remaining renders, so every later image uses the compact density again.
    DesktopDensity.nilai = "rapat"

    // §2 — baris terpilih: kotak centang muncul dan baris diberi aksen.
    tulis(keluaran, laporan, "08-datagrid-terpilih.png", lebar, 420, isi = {
        val state = stateContoh(listOf("PB-2610080013", "PB-2610040007"))
        DesktopDataGrid(
            state = state,
            baris = contoh,
            modifier = Modifier.fillMaxWidth().fillMaxSize().padding(12.dp),
            enableSort = true,
            footerKeys = listOf("total"),
            emptyTitle = "Belum ada nota pembelian",
            emptySubtitle = "Nota yang disimpan dari Pembelian akan muncul di sini.",
            contoh = { row, key -> SelContoh(row, key) },
        )
    })

    // §5 — kerangka halaman, jejak lokasi & keadaan kosong.
    tulis(keluaran, laporan, "09-kerangka-halaman.png", lebar, 560, isi = {
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            LocalHeaderSection("Riwayat Pembelian", "0 nota", {})
            // The row list is empty, so the grid shows its empty-state title and subtitle.
            // weight(1f) lets the grid take the height left under the header inside the 560 px
            // scene.
            DesktopDataGrid(
                state = stateContoh(),
                baris = emptyList(),
                modifier = Modifier.fillMaxWidth().weight(1f),
                emptyTitle = "Belum ada nota pembelian",
                emptySubtitle = "Nota yang disimpan dari Pembelian akan muncul di sini.",
                contoh = { row, key -> SelContoh(row, key) },
            )
        }
    })

    // §5 — label field: kosong (penjelas di tengah) vs terisi (label naik) vs ringkas.
    tulis(keluaran, laporan, "10-label-mengambang.png", 1240, 120, isi = {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The three fields differ only in value and floatingLabel: empty with a floating
            // label, filled, and empty with floatingLabel turned off. weight(1f) gives each field
            // an equal third of the row.
            CommonInputField(value = "", onValueChange = {},
                modifier = Modifier.weight(1f), placeholder = "No. HP / WA")
            CommonInputField(value = "0800-0000-0000", onValueChange = {},
                modifier = Modifier.weight(1f), placeholder = "No. HP / WA")
            CommonInputField(value = "", onValueChange = {},
                modifier = Modifier.weight(1f), placeholder = "No. HP / WA",
                floatingLabel = false)
        }
    })

    // §5 — field Desktop (label di atas), pengganti field M3.
    tulis(keluaran, laporan, "06-field-desktop.png", 1240, 96, isi = {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            DesktopInputField(value = "kasir_contoh", onValueChange = {},
                label = "N A M A   P E N G G U N A")
            DesktopInputField(value = "", onValueChange = {},
                label = "L O K A S I   B I S N I S",
                placeholder = "Pilih lokasi", asistif = "Toko Kecil")
        }
    })

    // §5 — input, dropdown & dropdown-saran dalam satu tinggi.
    tulis(keluaran, laporan, "07-dropdown-desktop.png", 1240, 96, isi = {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Both controls sit in one vertically centred row, so their heights can be compared in
            // the 96 px tall image. Only the suggestion dropdown takes the remaining width.
            SrDropdown(selected = "Toko Kecil", options = listOf("Toko Kecil", "Gudang"),
                onSelected = {}, label = "Lokasi", width = 220.dp)
            SrInputDropdown(value = "PT Sinar Kain", onValueChange = {},
                onOptionSelected = {},
                options = listOf("PT Sinar Kain", "PT Kancing Nusantara"),
                label = "Supplier", modifier = Modifier.weight(1f))
        }
    })

    // §1 — susunan pita chrome. Berkas pertama: menu bar dan strip tab MASING-MASING
    // bergaris (dua garis berdempet). Berkas kedua: menu bar menyerahkan garisnya ke
    // strip tab. Garis pemisah di kedua gambar dihitung lalu dibandingkan.
    val tinggiChrome = barPx(DesktopMetrics.menuBarH) +
        barPx(DesktopMetrics.tabH) +
        barPx(DesktopMetrics.toolbarH) + 170 + barPx(DesktopMetrics.statusH)

    // Collects (label, divider count) pairs from the two callbacks below. The check reads index 0
    // as the double-line render and index 1 as the single-line one, so these two tulis calls must
    // stay in this order.
    val ukurGaris = mutableListOf<Pair<String, Int>>()
    // The scene height adds the menu, tab, toolbar and status heights from barPx plus 170 px for
    // the header and filler. Both chrome renders use the same height, so their counts are
    // comparable.
    tulis(keluaran, laporan, "11-pita-garis-dobel.png", lebar, tinggiChrome,
        sesudah = {
            ukurGaris += "11 (menu bar + strip bergaris sendiri)" to
                laporkanGaris("11 (menu bar + strip bergaris sendiri)", it)
        },
        isi = { SusunanChrome(garisMenuBar = true) })
    tulis(keluaran, laporan, "12-pita-garis-tunggal.png", lebar, tinggiChrome,
        sesudah = {
            ukurGaris += "12 (garis diserahkan ke strip)" to
                laporkanGaris("12 (garis diserahkan ke strip)", it)
        },
        isi = { SusunanChrome(garisMenuBar = false) })

    // 11 harus punya TEPAT SATU garis lebih banyak dari 12.
    val (namaDobel, jumlahDobel) = ukurGaris[0]
    val (namaTunggal, jumlahTunggal) = ukurGaris[1]
    // check throws IllegalStateException with the message below when the counts differ by anything
    // other than exactly 1. That ends main before perbandingan.html is written.
    check(jumlahDobel == jumlahTunggal + 1) {
        "susunan pita chrome tidak seperti yang dijanjikan: " +
            "$namaDobel = $jumlahDobel garis, $namaTunggal = $jumlahTunggal garis " +
            "(harusnya selisih tepat 1)."
    }
    println("    OK: $namaDobel = $jumlahDobel garis, $namaTunggal = $jumlahTunggal garis " +
        "(selisih 1 -> garis menu bar benar-benar diserahkan ke strip tab)")

    // Tepi kartu per gaya: warna garis tepi dibaca dari tema saat komposisi, lalu
    // profil piksel di keempat sisi kartu dicetak.
    for (gaya in StyleVariant.entries) {
        // A one-slot array used as a mutable box. The content lambda stores the theme's border
        // colour during composition, and the callback, which tulis calls only after render, reads
        // it back to know which pixels belong to the border.
        val warnaTepi = IntArray(1)
        // Produces one image per StyleVariant entry, named by the lowercased variant name. gaya is
        // passed to tulis, so the global state and the theme both use that variant.
        tulis(keluaran, laporan, "13-kartu-tepi-${gaya.name.lowercase()}.png",
            lebar = 400, tinggi = 200, gaya = gaya,
            sesudah = { laporkanTepiKartu(gaya.name, it, warnaTepi[0], yBaris = 100) },
            isi = {
                warnaTepi[0] = KeikoTheme.extraColors.surfaceBorder.toArgb()
                Box(Modifier.fillMaxSize()) {
                    // At density 1 the card spans x 40 to 340 px and starts at y 40. The left
                    // window x 25..70 and the right window x 330..375 therefore cross the side
                    // edges, and y 30..60 crosses the top edge.
                    CommonSurfaceCard(
                        modifier = Modifier.padding(start = 40.dp, top = 40.dp).width(300.dp),
                    ) { Text("kartu") }
                }
            })
    }

    // Tepi kartu pada kepadatan 1,25: kartu sekarang dibandingkan dengan kotak
    // kontrol bergaris tanpa bayangan, diukur pada satu baris piksel.
    val warnaTepi125 = IntArray(1)
    // Density 1.25 scales every dp by 1.25. The 40 dp start padding puts the card's left edge at
    // 50 px, and the 240 dp the card occupies in the Row ends at 300 px, so the control box starts
    // at 300 + 50 = 350 px. The sample windows 30..90 and 330..390 each cross one of those edges.
    tulis(keluaran, laporan, "14-tepi-kartu-125.png", lebar = 640, tinggi = 260,
        kepadatan = 1.25f,
        sesudah = { gambar ->
            fun cetak(nama: String, dari: Int) {
                // Samples the pixel row at y 130. Both boxes start 50 px down, so this row passes
                // through both of them.
                val deret = profil(gambar, arahX = true, tetap = 130, dari = dari, sampai = dari + 60)
                // Sums run lengths, so the figure is the number of pixels whose colour exactly
                // equals the border colour. Anti-aliased edge pixels of a slightly different
                // colour are not counted.
                val garis = deret.filter { it.first == warnaTepi125[0] }.sumOf { it.second }
                // Each run prints as #AARRGGBB×length. toUInt keeps a negative ARGB Int from
                // printing with a minus sign, so 0xFF102030 prints as ff102030.
                val teks = deret.joinToString(" ") { (w, n) ->
                    "#${w.toUInt().toString(16).padStart(8, '0')}×$n"
                }
                println("    [125%] $nama: $teks  -> garis = $garis px")
            }
            cetak("kartu sekarang (CommonSurfaceCard Desktop)", 30)
            cetak("kontrol rantai lama, TANPA bayangan", 330)
        },
        isi = {
            warnaTepi125[0] = KeikoTheme.extraColors.surfaceBorder.toArgb()
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                // Kiri: kartu sekarang — bayangan + tepi, seperti di aplikasi.
                CommonSurfaceCard(
                    modifier = Modifier.padding(start = 40.dp, top = 40.dp).width(200.dp),
                ) { Text("kartu") }
                // Kanan: kotak kontrol — surface + tepi, TANPA bayangan.
                Box(
                    modifier = Modifier
                        .padding(start = 40.dp, top = 40.dp).width(200.dp)
                        .clip(RoundedCornerShape(DesktopMetrics.rCard))
                        .background(MaterialTheme.colorScheme.surface)
                        .border(1.dp, KeikoTheme.extraColors.surfaceBorder,
                            RoundedCornerShape(DesktopMetrics.rCard))
                        .padding(DesktopMetrics.padCard),
                ) { Text("kontrol", modifier = Modifier.padding(24.dp)) }
            }
        },
    )

    // Berkas perbandingannya sendiri. Halaman ini menanam CSS mockup dan memotong HTML
    // tiap bagian lewat srcdoc, jadi sisi mockup selalu diambil dari index.html yang ada.
    AppStyleState.currentVariant = StyleVariant.Material
    // Resets the global state to Material and Desktop, the values main starts with, before the
    // page is built.
    AppLayoutState.current = LayoutMode.Desktop
    val html = File(akar, "sketches/desktop-ui/perbandingan.html")
    // bangunHtml reads every PNG back from disk through the report list, so this call must come
    // after all tulis calls.
    html.writeText(bangunHtml(laporan, akar))

    println()
    println("Perbandingan: ${html.absolutePath}")
    println("PNG: ${keluaran.absolutePath}")
}

/** Tinggi piksel sebuah pita dari token Dp: dibulatkan lalu ditambah 1 px, minimal 1. */
private fun barPx(token: Dp): Int = (token.value.roundToInt() + 1).coerceAtLeast(1)

/**
 * Hitung garis pemisah horizontal: baris yang warnanya seragam DAN beda dari baris di
 * atasnya DAN bawahnya, dengan warna rata terdekat di atas berbeda dari yang di bawah.
 * Tidak sempurna — garis lurus lain di dalam gambar ikut terhitung — tapi cukup tegas
 * untuk membedakan 1 garis dari 2.
 */
private fun laporkanGaris(nama: String, gambar: Image): Int {
    // The image is converted to a bitmap once, so every getColor call below reads the same decoded
    // pixels.
    val bitmap = Bitmap.makeFromImage(gambar)
    val garis = mutableListOf<String>()
    // Starts at 1 and stops one row short of the bottom, so y - 1 and y + 1 always exist. The
    // first and last rows are never counted as dividers.
    for (y in 1 until bitmap.height - 1) {
        val warna = warnaSeragam(bitmap, y) ?: continue
        // A candidate must be a band one row thick. If the row above or below has the same uniform
        // colour, the band is at least two rows thick and is skipped, so a 2 px line never counts.
        if (warnaSeragam(bitmap, y - 1) == warna) continue
        if (warnaSeragam(bitmap, y + 1) == warna) continue
        // Both searches skip rows in the candidate's own colour and return the first other uniform
        // colour they reach.
        val atas = rataTerdekat(bitmap, y, -1, warna)
        val bawah = rataTerdekat(bitmap, y, +1, warna)
        // A row counts as a divider only if the nearest uniform colours above and below both exist
        // and differ. A thin line between two regions of the same colour is not counted, nor is
        // one with no uniform band within 40 rows.
        if (atas != null && bawah != null && atas != bawah) {
            // takeLast(6) drops the alpha byte, so only RRGGBB is printed.
            garis += "y=$y #${warna.toUInt().toString(16).padStart(8, '0').takeLast(6)}"
        }
    }
    println("    garis pemisah di $nama: ${garis.size} -> ${garis.joinToString(", ")}")
    // main's check uses this count. The printed list of positions only goes to the run log.
    return garis.size
}

/**
 * Cetak profil warna di keempat sisi kartu, beserta berapa piksel yang berwarna
 * [garis] di tiap sisi.
 */
private fun laporkanTepiKartu(gaya: String, gambar: Image, garis: Int, yBaris: Int,
                              dariX: Int = 25, sampaiX: Int = 70) {
    // Each entry is one run-length profile crossing an edge. The left and right profiles run along
    // the row yBaris, and the top and bottom ones run down the column x 200.
    val sisi = listOf(
        "kiri (x)" to profil(gambar, arahX = true, tetap = yBaris, dari = dariX, sampai = sampaiX),
        "atas (y)" to profil(gambar, arahX = false, tetap = 200, dari = 30, sampai = 60),
        "bawah (y)" to profil(gambar, arahX = false, tetap = 200, dari = 120, sampai = 180),
        "kanan (x)" to profil(gambar, arahX = true, tetap = yBaris, dari = 330, sampai = 375),
    )
    // garis is the border colour read from the theme. Only its RRGGBB part is printed here, while
    // the profiles below print all eight hex digits.
    println("  [$gaya] tepi kartu — garis #${garis.toUInt().toString(16).padStart(8, '0').takeLast(6)}")
    for ((nama, deret) in sisi) {
        val teks = deret.joinToString(" ") { (warna, jml) ->
            "#${warna.toUInt().toString(16).padStart(8, '0')}×$jml"
        }
        println("      $nama: $teks   -> garis = ${deret.count { it.first == garis }} px")
    }
}

/** Profil run-length sepanjang satu garis piksel — (warna, jumlah piksel berurutan). */
private fun profil(gambar: Image, arahX: Boolean, tetap: Int, dari: Int, sampai: Int):
    List<Pair<Int, Int>> {
    // A new bitmap is made for every profile, so laporkanTepiKartu builds four bitmaps from one
    // image.
    val bitmap = Bitmap.makeFromImage(gambar)
    val deret = mutableListOf<Pair<Int, Int>>()
    // dari is inclusive and sampai is exclusive, so dari >= sampai gives an empty list.
    // Coordinates are passed to getColor without being checked against the bitmap size.
    for (i in dari until sampai) {
        val warna = if (arahX) bitmap.getColor(i, tetap) else bitmap.getColor(tetap, i)
        val akhir = deret.lastOrNull()
        // When the colour repeats, the last run is extended; Pair is immutable, so the last
        // element is replaced. Otherwise a new run of 1 starts. Colours A, A, B give [(A, 2), (B,
        // 1)].
        if (akhir != null && akhir.first == warna) {
            deret[deret.size - 1] = warna to akhir.second + 1
        } else {
            deret += warna to 1
        }
    }
    return deret
}

/** Pita chrome dengan konfigurasi garis yang bisa dipilih — dipakai bersandingan. */
@Composable
private fun SusunanChrome(garisMenuBar: Boolean) {
    // fillMaxSize, together with the weighted inner column, pushes the status bar to the bottom of
    // the scene, so its top edge stays a fixed distance from the bottom of the image.
    Column(Modifier.fillMaxSize()) {
        // showDivider is the only input that differs between the two chrome renders. The divider
        // comparison in main relies on this.
        DesktopMenuBar(
            brand = "KeikoPOS",
            right = { Text("Profil") },
            showDivider = garisMenuBar,
        )
        // Three tabs, with id 2 active and one tab marked as editing. The callbacks do nothing
        // because a still render has no interaction.
        DesktopDocTabBar(
            tabs = listOf(
                DesktopDocTabItem("1", "Master Barang"),
                DesktopDocTabItem("2", "Riwayat Pembelian"),
                DesktopDocTabItem("3", "SPK-2610090012", isEditing = true),
            ),
            activeId = "2",
            onTabChange = {},
            onNewTab = {},
            modifier = Modifier.fillMaxWidth(),
        )
        LocalHeaderSection("Riwayat Pembelian", "12 nota", {})
        // Isi kerja seadanya — yang diuji cuma transisi chrome-nya.
        Column(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text("Isi kerja", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            listOf(
                "PB-2610090001 · PT Sinar Kain · Rp 4.250.000",
                "PB-2610080014 · CV Batik Jaya · Rp 1.180.000",
                "PB-2610080013 · UD Tekstil Makmur · Rp 7.940.000",
            ).forEach { Text(it, Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodyMedium) }
        }
        DesktopStatusBar(
            tenant = "CV Sinar Abadi",
            lokasi = "Toko Kecil",
            mode = "STAND_ALONE",
            sumberData = "lokal",
            infoBaris = "Baris 12 dari 7.242",
        )
    }
}

/**
 * Rows are keyed by nota. The grid keeps one selected row, so the last id in dicentang ends up
 * selected.
 */
private fun stateContoh(dicentang: List<String> = emptyList()) =
    DataGridState<BarisContoh>(
        listOf(
            DataGridColumn("nota", "No. Nota", fillWeight = 1.6f),
            DataGridColumn("tanggal", "Tanggal", fillWeight = 1f, tipe = DataGridTipe.TANGGAL),
            DataGridColumn("supplier", "Supplier", fillWeight = 1.8f),
            DataGridColumn("item", "Item", fillWeight = 0.6f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
            DataGridColumn("qty", "Qty", fillWeight = 0.8f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
            DataGridColumn("total", "Total", fillWeight = 1.4f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
            DataGridColumn("lokasi", "Lok", fillWeight = 0.5f, align = DataGridAlign.TENGAH),
        ),
        { it.nota },
        { row, key ->
            when (key) {
                "nota" -> DataGridNilai(row.nota)
                "tanggal" -> DataGridNilai(row.tanggal)
                "supplier" -> DataGridNilai(row.supplier)
                "item" -> DataGridNilai(row.item.toString(), row.item.toDouble())
                "qty" -> DataGridNilai(row.qty.toString(), row.qty.toDouble())
                "total" -> DataGridNilai(rupiah(row.total), row.total)
                else -> DataGridNilai(row.lokasi)
            }
        },
    ).apply { dicentang.forEach { terpilih = it } }

/** Sel datagrid contoh: teks per kolom, rata kanan untuk angka dan tengah untuk lokasi. */
@Composable
private fun SelContoh(row: BarisContoh, key: String) {
    // The key-to-text mapping matches the value function in stateContoh, so a cell shows the same
    // text that the state gives its column. Keys that are not listed fall through to lokasi.
    Text(
        text = when (key) {
            "nota" -> row.nota
            "tanggal" -> row.tanggal
            "supplier" -> row.supplier
            "item" -> row.item.toString()
            "qty" -> row.qty.toString()
            "total" -> rupiah(row.total)
            else -> row.lokasi
        },
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodySmall,
        textAlign = when (key) {
            "item", "qty", "total" -> TextAlign.End
            "lokasi" -> TextAlign.Center
            else -> TextAlign.Start
        },
    )
}

/**
 * Returns the row's colour when the row is uniform enough, and null otherwise. The reference is
 * the pixel at x 0, so a row whose first pixel differs from the rest is never uniform.
 */
private fun warnaSeragam(bitmap: Bitmap, y: Int): Int? {
    // Baris dianggap seragam bila sedikitnya 95% pikselnya sama dengan piksel pertama.
    val pertama = bitmap.getColor(0, y)
    val sama = (0 until bitmap.width).count { bitmap.getColor(it, y) == pertama }
    // Uses integer arithmetic: at width 1440 the threshold is 1440 * 95 / 100 = 1368 matching
    // pixels.
    return pertama.takeIf { sama >= bitmap.width * 95 / 100 }
}

/**
 * Calls warnaSeragam at each step, so a single call can read up to 40 full rows of pixels.
 */
private fun rataTerdekat(bitmap: Bitmap, y: Int, arah: Int, selain: Int): Int? {
    // Warna baris seragam terdekat ke arah [arah] (paling jauh 40 baris) yang bukan [selain].
    var j = y + arah
    var langkah = 1
    // Searches at most 40 rows, past a whole tab strip of non-uniform rows, and never leaves the
    // bitmap. It returns null when nothing qualifies, and the caller then drops the candidate line.
    while (j in 0 until bitmap.height && langkah <= 40) {
        val c = warnaSeragam(bitmap, j)
        // Rows that are not uniform, or that have the line's own colour, are passed over and do
        // not end the search.
        if (c != null && c != selain) return c
        j += arah
        langkah++
    }
    return null
}

/**
 * Twelve sample rows. Both ids that the selection render passes to stateContoh are among them.
 */
private fun barisContoh(): List<BarisContoh> = listOf(
    BarisContoh("PB-2610090001", "2026-10-09", "PT Sinar Kain", 12, 48.0, 4_250_000.0, "TK"),
    BarisContoh("PB-2610080014", "2026-10-08", "CV Batik Jaya", 5, 12.0, 1_180_000.0, "TK"),
    BarisContoh("PB-2610080013", "2026-10-08", "UD Tekstil Makmur", 21, 96.5, 7_940_000.0, "GD"),
    BarisContoh("PB-2610070009", "2026-10-07", "PT Sinar Kain", 3, 9.0, 640_000.0, "TK"),
    BarisContoh("PB-2610060022", "2026-10-06", "Toko Benang Sari", 8, 24.0, 1_020_000.0, "TK"),
    BarisContoh("PB-2610050011", "2026-10-05", "CV Batik Jaya", 14, 63.0, 5_310_000.0, "GD"),
    BarisContoh("PB-2610040007", "2026-10-04", "PT Kancing Nusantara", 2, 4.0, 96_000.0, "TK"),
    BarisContoh("PB-2610030019", "2026-10-03", "UD Tekstil Makmur", 17, 41.5, 2_875_000.0, "GD"),
    BarisContoh("PB-2610020005", "2026-10-02", "Toko Benang Sari", 6, 18.0, 720_000.0, "TK"),
    BarisContoh("PB-2610010021", "2026-10-01", "PT Sinar Kain", 30, 120.0, 11_400_000.0, "GD"),
    BarisContoh("PB-2609300008", "2026-09-30", "CV Batik Jaya", 4, 8.5, 425_000.0, "TK"),
    BarisContoh("PB-2609290016", "2026-09-29", "PT Kancing Nusantara", 11, 33.0, 1_650_000.0, "TK"),
)

private fun rupiah(nilai: Double): String {
    // roundToInt rounds to the nearest whole number, so the amount is shown without decimals.
    val utuh = nilai.roundToInt().toString()
    // Groups digits in threes from the right. 4_250_000.0 gives "4250000", reversed "0000524",
    // chunks "000", "052", "4", joined "000.052.4", reversed "4.250.000", and the result is "Rp
    // 4.250.000".
    val bersih = utuh.reversed().chunked(3).joinToString(".").reversed()
    return "Rp $bersih"
}

// ---------------------------------------------------------------------------
// Perakit berkas perbandingan
// ---------------------------------------------------------------------------

private fun bangunHtml(laporan: List<Pair<String, File>>, akar: File): String {
    // nama PNG -> (judul bagian, anchor mockup); urutan tampil di halaman mengikuti
    // daftar ini, bukan nomor berkas.
    val bagian = listOf(
        "01-menu-bar.png" to ("§1 · Menu bar" to "s1"),
        "02-toolbar.png" to ("§1 · Toolbar layar" to "s1"),
        "03-status-bar.png" to ("§1 · Status bar" to "s1"),
        "04-datagrid-rapat.png" to ("§2 · Datagrid (Rapat)" to "s2"),
        "05-datagrid-nyaman.png" to ("§2 · Datagrid (Nyaman)" to "s2"),
        "08-datagrid-terpilih.png" to
            ("§2 · Datagrid — baris hover/terpilih (latar + batang aksen + kotak centang)" to "s2"),
        "09-kerangka-halaman.png" to ("§5 · Kerangka halaman, jejak lokasi & keadaan kosong" to "s5"),
        "10-label-mengambang.png" to
            ("§5 · Label field: kosong (penjelas di tengah) vs terisi (label naik) vs ringkas" to "s5"),
        "06-field-desktop.png" to ("§5 · Field Desktop (label di atas) — ganti M3" to "s5"),
        "07-dropdown-desktop.png" to ("§5 · Input, dropdown & dropdown-saran — satu tinggi" to "s5"),
        "11-pita-garis-dobel.png" to
            ("§1 · Susunan pita chrome — menu bar + strip tab MASING-MASING bergaris (dua garis berdempet)" to "s1"),
        "12-pita-garis-tunggal.png" to
            ("§1 · Susunan pita chrome — SATU garis (menu bar menyerahkan garisnya ke strip tab)" to "s1"),
    )

    // associateBy keeps the last pair when a name is repeated.
    val ada = laporan.associateBy { it.first }

    // CSS mockup, ditarik dari index.html di disk.
    val mockup = File(akar, "sketches/desktop-ui/index.html")
    // A missing mockup file gives an empty string. That makes the CSS and every slice empty, so
    // every section falls back to the message box.
    val htmlMockup = if (mockup.isFile) mockup.readText() else ""
    // The styles are embedded again into each iframe, because a srcdoc iframe is a separate
    // document and does not inherit the outer page's styles.
    val cssMockup = ambilGaya(htmlMockup)

    val html = buildString {
        appendLine("<!doctype html><html lang=\"id\"><head><meta charset=\"utf-8\">")
        appendLine("<title>Perbandingan — mockup vs tampilan Kotlin</title>")
        appendLine("""<style>
  :root { color-scheme: dark; }
  body { margin:0; background:#141A33; color:#E6E9F5;
         font:13px/1.5 "Segoe UI",system-ui,sans-serif; }
  header { padding:16px 20px; border-bottom:1px solid #2A3048; }
  h1 { margin:0 0 4px; font-size:16px; }
  p.kecil { margin:0; color:#9AA3C0; }
  section { padding:16px 20px; border-bottom:1px solid #2A3048; }
  h2 { margin:0 0 10px; font-size:13px; color:#8AD8F5;
       text-transform:uppercase; letter-spacing:.06em; }
  .dua { display:grid; grid-template-columns:1fr 1fr; gap:16px; align-items:start; }
  .kotak { border:1px solid #2A3048; border-radius:8px; overflow:hidden; background:#11162B; }
  .kotak h3 { margin:0; padding:6px 10px; font-size:11px; font-weight:600;
              color:#9AA3C0; border-bottom:1px solid #2A3048; }
  iframe { width:100%; height:420px; border:0; background:#0E1226; display:block; }
  img { width:100%; display:block; }
  code { background:#222948; padding:1px 5px; border-radius:4px; }
</style>""")
        appendLine("</head><body>")
        appendLine("<header><h1>Mockup vs tampilan Kotlin — berdampingan</h1>")
        appendLine("<p class=\"kecil\">Kiri = potongan mockup <code>sketches/desktop-ui/index.html</code> (ditanam langsung ke halaman ini, jadi tidak butuh berkas tetangga). Kanan = gambar dari composable SUNGGUHAN (<code>ImageComposeScene</code>, zoom 1×) yang dihasilkan <code>gradlew :composeApp:renderPerbandingan</code>. Tidak ada aplikasi yang dijalankan, dan halaman ini bisa dibuka langsung dari cakram.</p></header>")

        // The page follows the order of bagian. The card-edge PNGs 13 and 14 are not listed there,
        // so they are only written to disk.
        for ((png, judulDanAnchor) in bagian) {
            val (judul, anchor) = judulDanAnchor
            val gambar = ada[png]
            appendLine("<section><h2>$judul</h2><div class=\"dua\">")

            appendLine("<div class=\"kotak\"><h3>MOCKUP (§${anchor.removePrefix("s")})</h3>")
            // Several sections share an anchor such as s1, so the same mockup slice appears in
            // each of them.
            val potongan = potonganMockup(htmlMockup, anchor)
            if (potongan.isNotBlank() && cssMockup.isNotBlank()) {
                val isi = "<!doctype html><meta charset=\"utf-8\"><style>$cssMockup</style>" +
                    "<body style=\"margin:0;background:#0E1226\">$potongan</body>"
                // The whole snippet goes into one double-quoted attribute. eskapAtribut replaces &
                // before quotes, so the & it adds in &quot; is not escaped a second time.
                appendLine("<iframe srcdoc=\"${eskapAtribut(isi)}\" loading=\"lazy\"></iframe>")
            } else {
                appendLine("<div style=\"padding:20px;color:#E58\">Mockup tidak terbaca: sketches/desktop-ui/index.html tidak ditemukan atau bagian §${anchor} tidak ada.</div>")
            }
            appendLine("</div>")

            appendLine("<div class=\"kotak\"><h3>KOTLIN</h3>")
            if (gambar == null) {
                appendLine("<div style=\"padding:20px;color:#E58\">Belum ada — jalankan renderPerbandingan.</div>")
            } else {
                // The PNG is read back from the file that tulis wrote and inlined as a data URI.
                // That is why the page needs no image files beside it.
                val b64 = Base64.getEncoder().encodeToString(gambar.second.readBytes())
                appendLine("<img src=\"data:image/png;base64,$b64\" alt=\"$png\">")
            }
            appendLine("</div></div></section>")
        }

        appendLine("<section><h2>Catatan</h2><p class=\"kecil\">")
        appendLine("Tinggi baris/panjang kontrol pada gambar adalah nilai token yang sedang berlaku (<code>DesktopMetrics</code>), termasuk pilihan kerapatan Rapat/Nyaman dari Pengaturan. Mockup di kiri memakai blok <code>§0</code> sebagai kontrak angkanya.")
        appendLine("</p></section></body></html>")
    }
    return html
}

/** Ambil isi semua <style>…</style> dari html mockup. */
private fun ambilGaya(html: String): String =
    Regex("""<style[^>]*>(.*?)</style>""", RegexOption.DOT_MATCHES_ALL)
        .findAll(html).joinToString("\n") { it.groupValues[1] }.trim()

/** Potongan body mockup untuk satu §anchor, sampai h2 berikutnya. */
private fun potonganMockup(html: String, anchor: String): String {
    // Matches the opening of an h2 whose id is exactly the anchor followed by a quote, so s1 does
    // not match s10.
    val mulai = html.indexOf("<h2 id=\"$anchor\"")
    if (mulai < 0) return ""
    // Searching from mulai + 1 skips the h2 just found. When no later h2 exists, the slice runs to
    // the end of the document, closing tags included.
    val berikutnya = html.indexOf("<h2 id=\"", mulai + 1)
    val akhir = if (berikutnya > mulai) berikutnya else html.length
    return html.substring(mulai, akhir).trim()
}

/** Eskap isi html supaya aman sebagai nilai atribut srcdoc="…". */
private fun eskapAtribut(teks: String): String =
    teks.replace("&", "&amp;").replace("\"", "&quot;")

/** Cari folder akar repo (yang berisi sketches/desktop-ui/index.html) dari cwd. */
private fun cariAkarRepo(): File {
    // File("").absoluteFile is the working directory. Above the filesystem root parentFile returns
    // null, which ends the loop.
    var dir: File? = File("").absoluteFile
    while (dir != null) {
        if (File(dir, "sketches/desktop-ui/index.html").isFile) return dir
        dir = dir.parentFile
    }
    error("tidak menemukan akar repo (sketches/desktop-ui/index.html) dari ${File("").absolutePath}")
}

/**
 * Render [isi] ke PNG [nama] di [keluaran] dengan gaya, mode dan kepadatan yang diminta,
 * catat berkasnya ke [laporan], lalu panggil [sesudah] dengan gambar hasil render.
 */
private fun tulis(
    keluaran: File,
    laporan: MutableList<Pair<String, File>>,
    nama: String,
    lebar: Int,
    tinggi: Int,
    gaya: StyleVariant = StyleVariant.Material,
    mode: LayoutMode = LayoutMode.Desktop,
    kepadatan: Float = 1f,
    sesudah: (Image) -> Unit = {},
    isi: @Composable () -> Unit,
) {
    // The variant and mode are set as global state before composition and are also provided as
    // composition locals below, so code reading either source gets the same values.
    AppStyleState.currentVariant = gaya
    AppLayoutState.current = mode
    val berkas = File(keluaran, nama)
    // width and height are in pixels, and density converts dp to pixels. At 1.25, a 40 dp padding
    // becomes 50 px.
    val scene = ImageComposeScene(
        width = lebar,
        height = tinggi,
        density = Density(kepadatan),
        content = {
            CompositionLocalProvider(
                LocalStyleVariant provides gaya,
                LocalLayoutMode provides mode,
            ) {
                // Always uses the dark theme. The Box paints the theme background over the whole
                // scene, so areas the content leaves empty are not transparent in the PNG.
                KeekoPOSTheme(useDarkTheme = true, variant = gaya, layoutMode = mode) {
                    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) { isi() }
                }
            }
        },
    )
    // try/finally closes the scene even when rendering, encoding, writing or the callback throws.
    try {
        val gambar = scene.render()
        val data = gambar.encodeToData(EncodedImageFormat.PNG)
            ?: error("gagal meng-encode PNG untuk $nama")
        berkas.writeBytes(data.bytes)
        // The name is added only after the bytes are written, so a render that throws is never
        // added to the report.
        laporan += nama to berkas
        // KB uses integer division, so a 900-byte file prints as 0 KB.
        println("OK  $nama  (${data.bytes.size / 1024} KB, ${lebar}×${tinggi} px)")
        // Runs while the scene is still open and after the file exists, so measuring callbacks see
        // the same image that was saved.
        sesudah(gambar)
    } finally {
        scene.close()
    }
}
