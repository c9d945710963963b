/*
 * Renders fixed sample rows of filter chips, text buttons and icon buttons, each in a rest,
 * selected or disabled state with a catatan note. Every onClick is an empty lambda, so the rows
 * only display states. As RowScope extensions, they can only be called inside a Row.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.desktop.DesktopFilterChip

@Composable
private fun RowScope.FilterChipsRow() {
    DesktopFilterChip(label = "Periode", onClick = {}, catatan = "Istirahat")
    // terpilih = true shows the selected state, next to the default chip above.
    DesktopFilterChip(label = "Status", terpilih = true, onClick = {}, catatan = "Terpilih (aktif)")
    // aktif = false shows the disabled chip.
    DesktopFilterChip(
        label = "Lokasi",
        onClick = {},
        aktif = false,
        catatan = "Nonaktif — tidak berlaku untuk pengguna satu lokasi",
    )
}

@Composable
private fun RowScope.ActionButtonsRow() {
    CustomButton(text = "Simpan", onClick = {}, catatan = "Tombol utama")
    CustomOutlinedButton(text = "Cetak", onClick = {}, catatan = "Tombol sekunder")
    // The destructive action uses the Danger variant instead of the default style.
    CustomButton(
        text = "Hapus",
        onClick = {},
        variant = CustomButtonVariant.Danger,
        catatan = "Aksi merusak selalu Danger",
    )
    CustomButton(text = "Simpan", onClick = {}, enabled = false, catatan = "Nonaktif")
}

@Composable
private fun RowScope.IconButtonsRow() {
    CustomIconButton(
        icon = Icons.Default.Settings,
        contentDescription = "Contoh ikon-tombol",
        onClick = {},
        catatan = "Istirahat — kursor tangan saat di-hover",
    )
    // The same component with enabled = false, shown beside the enabled icon button.
    CustomIconButton(
        icon = Icons.Default.Close,
        contentDescription = "Contoh ikon-tombol nonaktif",
        onClick = {},
        enabled = false,
        catatan = "Nonaktif",
    )
}
