package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton

// Passes the picked range on and closes the picker; the end value is cut to its first 10 characters.
private fun onDateRangeApplied(
    onApplyDateRange: ((String, String) -> Unit)?,
    onStartDateChange: (String) -> Unit,
    onEndDateChange: (String) -> Unit,
    showDateRangePicker: MutableState<Boolean>,
    f: String,
    t: String
) {
    // A single combined callback takes priority, so both bounds arrive in one call. The separate
    // setters are used only when no combined callback is given.
    if (onApplyDateRange != null) {
        onApplyDateRange(f, t.take(10))
    } else {
        onStartDateChange(f)
        // This is cut the same way as the combined path, so either route gets an equal end value.
        // Values shorter than 10 characters pass through unchanged.
        onEndDateChange(t.take(10))
    }
    // The picker closes on both paths, after the values have been handed on.
    setDateRangePickerVisible(showDateRangePicker, false)
}

@Composable
private fun RowScope.DateRangeButton(showDateRangePicker: MutableState<Boolean>) {
    CustomOutlinedButton(
        label = "Pilih range",
        onClick = { setDateRangePickerVisible(showDateRangePicker, true) },
        imageVector = Icons.Default.DateRange,
        accessibilityLabel = "Pilih rentang tanggal (buka kalender)"
    )
}


@Composable
private fun FilterSearchField(onFilterClick: () -> Unit, searchQuery: String, onSearchQueryChange: (String) -> Unit) {
    // Typing only updates the query. The filter runs when the keyboard's search action fires.
    CustomInput(
        value = searchQuery,
        onValueChange = onSearchQueryChange,
        placeholder = "Cari No. Trx / Supplier...",
        modifier = Modifier.widthIn(max = 420.dp),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(
            onSearch = { onFilterClick() }
        ),
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        isSearchBar = true,
        accessibilityLabel = "Cari riwayat transaksi"
    )
}


@Composable
private fun ColumnScope.PeriodMenuItems(
    dateOptions: List<String>,
    selectedDate: String,
    menuPeriode: MutableState<Boolean>,
    onDateChange: (String) -> Unit
) {
    // Every option equal to selectedDate is bolded, duplicates included. The menu collapses before
    // the new period is reported.
    dateOptions.forEach { opsi ->
        DropdownMenuItem(
            text = {
                Text(
                    text = opsi,
                    fontWeight = if (opsi == selectedDate) FontWeight.Bold else FontWeight.Normal
                )
            },
            onClick = {
                setMenuPeriodeExpanded(menuPeriode, false)
                onDateChange(opsi)
            }
        )
    }
}
