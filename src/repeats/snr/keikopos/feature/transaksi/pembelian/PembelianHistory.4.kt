/*
 * Lays out the purchase-history control row as a stateless Compose function: every value comes in
 * as a parameter and every change goes out through a callback, so the caller must store the state
 * and pass the new values back. The caller supplies the Row, since the function runs with a
 * RowScope receiver. The period choice decides whether a custom-range button appears. Both
 * pressing search on the keyboard and tapping the filter button call the same onFilterClick.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.RiwayatSortControl

/**
 * Sort options shown in the sort control, in this display order, as pairs of a visible label and a
 * qualified column path.
 */
private val OPSI_URUT_PEMBELIAN = listOf(
    "No. Trx" to "head.beli.trx",
    "Tanggal" to "head.beli.tanggal",
    "Supplier" to "head.beli.nama_supplier",
    "Total" to "head.beli.total",
    "Sisa" to "head.beli.sisa",
    "User" to "head.beli.user_id"
)

/**
 * Baris kontrol riwayat versi Pembelian:
 * [1] Periode [+ DateRange jika Custom] · [2] Pencarian · [3] Urut ▼ + toggle asc/desc · [4] Filter · [5] Toggle hapus.
 */
@Composable
private fun RowScope.KontrolRiwayatPembelian(
    selectedDate: String,
    dateOptions: List<String>,
    onDateChange: (String) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    onFilterClick: () -> Unit,
    onShowDateRange: () -> Unit,
    urut: String,
    onUrutChange: (String) -> Unit,
    naik: Boolean,
    onNaikChange: (Boolean) -> Unit,
    tampilkanYangDihapus: Boolean = false,
    onTampilkanYangDihapusChange: (Boolean) -> Unit = {},
    padat: Boolean = false,
) {
    // The dropdown is fixed at 150dp wide and only reports the new choice through onDateChange. It
    // updates when the caller passes a new selectedDate back in.
    CustomExposedDropdown(
        selected = selectedDate,
        onValueChange = onDateChange,
        options = dateOptions,
        label = "Periode",
        modifier = Modifier.width(150.dp),
        contentDescription = "Pilih periode filter"
    )

    // Exact, case-sensitive match. An option spelled any other way in dateOptions never shows the
    // range button.
    if (selectedDate == "Custom") {
        CustomOutlinedButton(
            text = "Pilih range",
            onClick = onShowDateRange,
            modifier = Modifier,
            icon = Icons.Default.DateRange,
            color = MaterialTheme.colorScheme.primary,
            contentDescription = "Pilih rentang tanggal (buka kalender)"
        )
    }

    // This is the only weighted child, so it takes the width left after the fixed-width dropdown
    // (150dp) and sort control (240dp). The placeholder text and alwaysShowPlaceholder both follow
    // padat, so in normal mode only the label shows.
    CustomInput(
        value = searchQuery,
        onValueChange = onSearchQueryChange,
        label = "Cari No. Trx / Supplier...",
        placeholder = if (padat) "Cari No. Trx / Supplier…" else "",
        modifier = Modifier.weight(1f),
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { onFilterClick() }),
        contentDescription = "Cari riwayat transaksi",
        alwaysShowPlaceholder = padat
    )

    // The sort control is fixed at 240dp, and the field and direction are passed back through
    // separate callbacks.
    RiwayatSortControl(
        opsiUrut = OPSI_URUT_PEMBELIAN,
        urut = urut, onUrutChange = onUrutChange,
        naik = naik, onNaikChange = onNaikChange,
        modifier = Modifier.width(240.dp)
    )

    // Shares onFilterClick with the keyboard Search action above, so both paths apply the filter
    // the same way.
    CustomIconButton(
        icon = Icons.Default.FilterList,
        onClick = onFilterClick,
        label = "FILTER",
        contentDescription = "Filter data"
    )

    // Toggle "tampilkan yang dihapus" di ujung kanan riwayat
    CommonCompactSwitch(
        checked = tampilkanYangDihapus,
        onCheckedChange = onTampilkanYangDihapusChange,
        label = "Tampilkan yang dihapus",
        tooltip = "Ikut tampilkan nota yang sudah dihapus (baris dicoret + badge DIHAPUS). Default: disembunyikan."
    )
}
