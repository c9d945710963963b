/*
 * Holds fixed composable lambdas that draw sample screens with hard-coded text: a menu and
 * document-tab header, a toolbar, a status bar, an empty filtered list page, rows of field states,
 * input widgets, chrome variants and card bodies. Every callback passed in is an empty lambda, so
 * clicking or typing changes nothing and each lambda always draws the same output. Some lambdas
 * use others as slot content, for example the header uses the sync-status row as its trailing
 * slot. These references sit inside lambda bodies, so they are read when the lambda runs, not when
 * the object is set up, and the order of the properties does not matter.
 */
package snr.keikopos.perbandingan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomSuggestAppendDropdown
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.global.desktop.DesktopDocTabBar
import snr.keikopos.global.desktop.DesktopDocTabItem
import snr.keikopos.global.desktop.DesktopEmptyState
import snr.keikopos.global.desktop.DesktopField
import snr.keikopos.global.desktop.DesktopFilterBar
import snr.keikopos.global.desktop.DesktopFilterChip
import snr.keikopos.global.desktop.DesktopMenuBar
import snr.keikopos.global.desktop.DesktopMetaBar
import snr.keikopos.global.desktop.DesktopPageTitle
import snr.keikopos.global.desktop.DesktopStatusBar
import snr.keikopos.global.desktop.DesktopToolbar
import snr.keikopos.global.desktop.PILIHAN_PER_HALAMAN

// Lambda komposabel statis (tanpa nilai tertangkap) yang dipakai RenderPerbandingan.kt.
internal object `ComposableSingletons$RenderPerbandinganKt` {

    /**
     * The RowScope receiver lets this be passed as a row slot; the primary colour sets the sync
     * status apart from the onSurfaceVariant account line.
     */
    internal val `lambda$-1201726607`: @Composable RowScope.() -> Unit = {
        Text(
            "\u25cf Tersinkron 22:31",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            "kasir \u00b7 CV Maju Bersama",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    internal val `lambda$2019028278`: @Composable () -> Unit = {
        Column {
            // The sync-status row above is placed in the menu bar's trailing slot.
            DesktopMenuBar("KeikoPOS", trailing = `lambda$-1201726607`)
            // Only the third tab passes true as its extra flag. The "2" that follows matches the
            // id of the second tab, and the two empty lambdas make tab events do nothing.
            DesktopDocTabBar(
                listOf(
                    DesktopDocTabItem("1", "Master Barang"),
                    DesktopDocTabItem("2", "Riwayat Pembelian"),
                    DesktopDocTabItem("3", "SPK-2610090012", true),
                ),
                "2",
                {},
                {},
                Modifier.fillMaxWidth(),
            )
        }
    }

    /**
     * Modifier.weight needs the RowScope receiver; it makes the search input take the width left
     * over between the range button and the filter icon.
     */
    internal val `lambda$-365947209`: @Composable RowScope.() -> Unit = {
        CustomOutlinedButton("Pilih range", {}, accessibilityLabel = "Pilih rentang tanggal")
        CustomInput(
            "",
            {},
            label = "Cari No. Trx / Supplier...",
            modifier = Modifier.weight(1f),
            accessibilityLabel = "Cari No. Trx / Supplier\u2026",
            compact = true,
        )
        CustomIconButton(Icons.Default.FilterList, {}, testTag = "FILTER", contentDescription = "Filter data")
    }

    /**
     * The toolbar gets two tab labels and uses the row lambda above as its content.
     */
    internal val `lambda$721082605`: @Composable () -> Unit = {
        DesktopToolbar(listOf("Pembelian", "Riwayat"), content = `lambda$-365947209`)
    }

    /**
     * All values are fixed strings and counts, so the status bar shows the same text each time it
     * is drawn.
     */
    internal val `lambda$-234438674`: @Composable () -> Unit = {
        DesktopStatusBar(
            "CV Maju Bersama",
            "Toko Kecil",
            "STAND_ALONE",
            "lokal",
            keterangan = "Baris 12 dari 7.242 \u00b7 3 dicentang",
            antrean = 2,
        )
    }

    /**
     * This lambda and the two below are identical; each passes the row and the column's key to
     * SelContoh, so that function decides what each cell shows from the key.
     */
    internal val `lambda$-1060983725`: @Composable (BarisContoh, DataGridColumn) -> Unit = { row, kolom ->
        SelContoh(row, kolom.key)
    }

    internal val `lambda$-2016505004`: @Composable (BarisContoh, DataGridColumn) -> Unit = { row, kolom ->
        SelContoh(row, kolom.key)
    }

    internal val `lambda$1322941013`: @Composable (BarisContoh, DataGridColumn) -> Unit = { row, kolom ->
        SelContoh(row, kolom.key)
    }

    /**
     * Only the range button fills the page title's action slot, unlike the toolbar row, which also
     * holds search and filter.
     */
    internal val `lambda$1162909430`: @Composable RowScope.() -> Unit = {
        CustomOutlinedButton("Pilih range", {}, accessibilityLabel = "Pilih rentang tanggal")
    }

    /**
     * There is no RowScope here, so a fixed 320dp width is used instead of weight.
     */
    internal val `lambda$-468667313`: @Composable () -> Unit = {
        CustomInput(
            "",
            {},
            label = "Cari No. Trx / Supplier\u2026",
            modifier = Modifier.width(320.dp),
            compact = true,
        )
    }

    /**
     * The three chips show three states side by side: plain, selected, and with a badge count of
     * 5.
     */
    internal val `lambda$1097755398`: @Composable RowScope.() -> Unit = {
        DesktopFilterChip("Periode", onClick = {})
        DesktopFilterChip("Status: HUTANG", selected = true, onClick = {})
        DesktopFilterChip("Filter tersimpan", badgeCount = 5, onClick = {})
    }

    internal val `lambda$238443506`: @Composable () -> Unit = {
        Column(Modifier.fillMaxSize()) {
            DesktopPageTitle(
                judul = "Riwayat Pembelian",
                subjudul = "12 nota pada periode yang dipilih",
                tabs = listOf("Pembelian", "Riwayat"),
                aksi = `lambda$1162909430`,
            )
            DesktopFilterBar(search = `lambda$-468667313`, content = `lambda$1097755398`)
            // weight(1f) inside the Column lets the empty state take the height between the filter
            // bar and the meta bar, which keeps the meta bar at the bottom.
            DesktopEmptyState(
                "Tidak ada baris yang cocok",
                Modifier.fillMaxWidth().weight(1f),
                "Ubah atau hapus filter kolom untuk melihat seluruh data.",
            )
            DesktopMetaBar(0, 0, 0, 1, 50, pilihanPerHalaman = PILIHAN_PER_HALAMAN)
        }
    }

    internal val `lambda$-717077773`: @Composable () -> Unit = {
        Row(
            Modifier.fillMaxSize().padding(12.dp, 10.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The first two fields share a label and placeholder but differ only in value, empty
            // versus filled, so both looks appear next to each other.
            DesktopField("", {}, Modifier.width(240.dp), "Nama Barang", "Belum diisi")
            DesktopField("KERTAS HVS A4", {}, Modifier.width(240.dp), "Nama Barang", "Belum diisi")
            // isSearch switches this field to its search form. It is given no placeholder
            // argument.
            DesktopField("", {}, Modifier.width(240.dp), "Cari No. Trx / Supplier\u2026", isSearch = true)
        }
    }

    internal val `lambda$-1672599052`: @Composable () -> Unit = {
        Row(
            Modifier.fillMaxSize().padding(12.dp, 10.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // This row pairs a filled code field and an empty name field with a narrower Qty field
            // that shows the error state.
            DesktopField("KC-8452-01", {}, Modifier.width(240.dp), "Kode Barang", "Ketik / scan kode")
            DesktopField("", {}, Modifier.width(240.dp), "Nama Barang", "Belum diisi")
            // The value "0" is shown with isError and the message, so the error style can be
            // checked against the normal fields in the same row.
            DesktopField(
                "0",
                {},
                Modifier.width(150.dp),
                "Qty",
                isError = true,
                errorText = "Qty harus lebih dari 0",
            )
            DesktopField("", {}, Modifier.width(360.dp), "Cari No. Trx / Supplier\u2026", isSearch = true)
        }
    }

    internal val `lambda$1666846965`: @Composable () -> Unit = {
        Row(
            Modifier.fillMaxSize().padding(12.dp, 10.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            CustomInput(
                "KC-8452-01",
                {},
                label = "Kode Barang",
                modifier = Modifier.width(240.dp),
                floatingLabel = false,
            )
            // The selected value "roll" is one of the three listed options.
            CustomExposedDropdown(
                "roll",
                "Satuan",
                listOf("roll", "pcs", "meter"),
                {},
                Modifier.width(200.dp),
            )
            // TextRange(9) is a collapsed selection at offset 9. "KAIN JAYA" has 9 characters, so
            // the cursor sits at the end of the text.
            CustomSuggestAppendDropdown(
                TextFieldValue("KAIN JAYA", TextRange(9)),
                {},
                "Supplier",
                listOf("KAIN JAYA", "KAIN MURNI"),
                Modifier.width(300.dp),
            )
        }
    }

    /**
     * This lambda and the next call SusunanChrome with true and with false, so both variants can
     * be rendered.
     */
    internal val `lambda$-2127830357`: @Composable () -> Unit = {
        SusunanChrome(true)
    }

    internal val `lambda$1211615660`: @Composable () -> Unit = {
        SusunanChrome(false)
    }

    /**
     * This card body and the next differ only in their text; both use 24dp padding.
     */
    internal val `lambda$240614987`: @Composable () -> Unit = {
        Text("Kartu permukaan", Modifier.padding(24.dp))
    }

    internal val `lambda$1607133619`: @Composable () -> Unit = {
        Text("kartu", Modifier.padding(24.dp))
    }

    /**
     * This repeats the sync-status text from the first lambda without the second label.
     */
    internal val `lambda$-1392073542`: @Composable RowScope.() -> Unit = {
        Text(
            "\u25cf Tersinkron 22:31",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
