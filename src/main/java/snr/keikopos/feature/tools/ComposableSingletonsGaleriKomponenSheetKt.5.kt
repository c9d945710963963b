package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.global.desktop.DesktopFilterChip

/**
 * ComposableSingletons holder for the GaleriKomponenSheet file: the composable lambdas
 * for the page title actions, the search input, the filter bar, and the gallery row
 * and column cells.
 */
@Suppress("ktlint")
internal object ComposableSingletonsGaleriKomponenSheetKt {


    /**
    Tindakan judul halaman: tombol outline "Cetak" lalu tombol utama "Sales Order Baru",
    keduanya tanpa aksi dan dengan tooltip.
     */
    val `lambda-1` = @Composable { rowScope: RowScope ->
        CustomOutlinedButton(
            text = "Cetak",
            onCustomClick = {},
            tooltip = "Cetak daftar yang sedang tampil",
        )
        // Drawn after the outline button, so in a left-to-right row it sits on the right. This
        // button takes its hint as tooltipText, not tooltip.
        CustomButton(
            text = "Sales Order Baru",
            onCustomClick = {},
            tooltipText = "Buat Sales Order baru",
        )
    }

    /**
    Kolom pencarian contoh selebar 300.dp; isinya tetap kosong dan ketikan diabaikan.
     */
    val `lambda-2` = @Composable {
        CustomInput(
            value = "",
            onValueChange = {},
            placeholder = "Cari no. SO, customer…",
            modifier = Modifier.width(300.dp),
            tooltip = "Cari di seluruh kolom daftar ini",
        )
    }

    /**
    Bilah chip filter contoh: Periode, Status (sedang aktif), Filter tersimpan dengan
    hitungan 5, dan Lokasi yang dinonaktifkan.
     */
    val `lambda-3` = @Composable { rowScope: RowScope ->
        DesktopFilterChip(
            label = "Periode",
            onClick = {},
            tooltip = "Saring menurut rentang tanggal",
        )
        // Only this chip is marked active, and its tooltip describes that active state.
        DesktopFilterChip(
            label = "Status",
            active = true,
            onClick = {},
            tooltip = "Sedang aktif: hanya baris OPEN",
        )
        // The badge count 5 matches the "Lima" in the tooltip, so change both together.
        DesktopFilterChip(
            label = "Filter tersimpan",
            countBadge = 5,
            onClick = {},
            tooltip = "Lima saringan yang pernah Anda simpan",
        )
        DesktopFilterChip(
            label = "Lokasi",
            onClick = {},
            enabled = false,
            tooltip = "Tidak berlaku untuk pengguna satu lokasi",
        )
    }

    /**
     * Called once per gallery row. All of the detail layout comes from RincianBarisGaleri.
     */
    val `lambda-4` = @Composable { baris: BarisGaleri ->
        RincianBarisGaleri(baris)
    }

    /**
     * The body is empty, so every cell drawn with this lambda stays blank for any row and column.
     */
    val `lambda-5` = @Composable { _: BarisGaleri, _: DataGridColumn ->
    }
}
