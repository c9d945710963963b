package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.RiwayatSortControl

// This file shows part of the SalesOrderListView screen: the main column of the list screen,
// with the search field, sort and status controls, the date inputs and the action buttons.
// Option lists and the search field, set up in other parts:
//   val SO_LIST_STATUS_OPTIONS: List<String>
//   val SO_LIST_SORT_OPTIONS: List<Pair<String, String>>
//   fun SearchField(searchState: MutableState<String>, modifier: Modifier)

@Composable
private fun SalesOrderListViewContent(
    pickOnly: Boolean,
    isWide: Boolean,
    search: MutableState<String>,
    urut: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    statusFilter: MutableState<String>,
    fromDate: MutableState<String>,
    toDate: MutableState<String>,
    onNewOrder: (() -> Unit)?,
    hariIni: String,
    reloadKey: MutableState<Int>,
) {
    val spacingMd = CommonUiDimens.spacingMd
    val spacingSm = CommonUiDimens.spacingSm
    // The field is wrapped in a lambda so each layout can pass its own modifier: a weight inside
    // the wide row, full width elsewhere. They all share the same search state.
    val searchField: @Composable (Modifier) -> Unit = { fieldModifier ->
        SearchField(searchState = search, modifier = fieldModifier)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(spacingMd),
        verticalArrangement = Arrangement.spacedBy(spacingSm)
    ) {
        // There are three layouts. Pick mode shows only search and sort, with no status filter, so
        // picking never filters by status. Wide mode puts search, status and sort in one row.
        // Narrow mode stacks them.
        if (pickOnly) {
            searchField(Modifier.fillMaxWidth())
            RiwayatSortControl(
                sortOptions = SO_LIST_SORT_OPTIONS,
                selectedField = urut.value,
                onFieldChange = { urut.value = it },
                ascending = urutNaik.value,
                onAscendingChange = { urutNaik.value = it },
                modifier = Modifier.fillMaxWidth()
            )
        } else if (isWide) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(spacingSm)
            ) {
                // The search field gets whatever width the fixed 200.dp status dropdown and the
                // 240.dp sort box leave over.
                searchField(Modifier.weight(1f))
                CustomExposedDropdown(
                    label = "Status",
                    options = SO_LIST_STATUS_OPTIONS,
                    selectedValue = statusFilter.value,
                    onValueChange = { statusFilter.value = it },
                    modifier = Modifier.width(200.dp),
                    helperText = "OPEN = belum difakturkan, TERKIRIM = sudah punya faktur"
                )
                Box(modifier = Modifier.width(240.dp), contentAlignment = Alignment.TopStart) {
                    RiwayatSortControl(
                        sortOptions = SO_LIST_SORT_OPTIONS,
                        selectedField = urut.value,
                        onFieldChange = { urut.value = it },
                        ascending = urutNaik.value,
                        onAscendingChange = { urutNaik.value = it },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        } else {
            searchField(Modifier.fillMaxWidth())
            CustomExposedDropdown(
                label = "Status",
                options = SO_LIST_STATUS_OPTIONS,
                selectedValue = statusFilter.value,
                onValueChange = { statusFilter.value = it },
                modifier = Modifier.fillMaxWidth(),
                helperText = "OPEN = belum difakturkan, TERKIRIM = sudah punya faktur"
            )
            RiwayatSortControl(
                sortOptions = SO_LIST_SORT_OPTIONS,
                selectedField = urut.value,
                onFieldChange = { urut.value = it },
                ascending = urutNaik.value,
                onAscendingChange = { urutNaik.value = it },
                modifier = Modifier.fillMaxWidth()
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(spacingSm)
        ) {
            // Equal weights split the row in half between the two date inputs. Nothing here checks
            // that fromDate comes on or before toDate.
            Box(modifier = Modifier.weight(1f)) {
                CustomDateInput(
                    value = fromDate.value,
                    onValueChange = { fromDate.value = it },
                    label = "Dari Tanggal"
                )
            }
            Box(modifier = Modifier.weight(1f)) {
                CustomDateInput(
                    value = toDate.value,
                    onValueChange = { toDate.value = it },
                    label = "Sampai Tanggal"
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(spacingSm)
        ) {
            // The new-order button is shown only when a handler is passed in. Passing null hides
            // it, whatever the mode.
            onNewOrder?.let {
                CustomOutlinedButton(
                    text = "SO BARU",
                    onClick = it,
                    helperText = "Mulai dokumen Sales Order baru",
                    useOutlinedBorder = true
                )
            }
            // The status shortcut buttons are left out in pick mode to match the missing status
            // dropdown. Whatever statusFilter holds then stays untouched by this view.
            if (!pickOnly) {
                CustomOutlinedButton(
                    text = "HANYA OPEN",
                    onClick = { statusFilter.value = "OPEN" },
                    useOutlinedBorder = true
                )
                CustomOutlinedButton(
                    text = "SEMUA",
                    onClick = { statusFilter.value = "Semua" },
                    useOutlinedBorder = true
                )
            }
            // The value hariIni has when this composition ran is copied into both ends, so the
            // period becomes a single day.
            CustomOutlinedButton(
                text = "HARI INI",
                onClick = {
                    val k = hariIni
                    fromDate.value = k
                    toDate.value = k
                },
                helperText = "Kembalikan periode ke hari ini (default)",
                useOutlinedBorder = true
            )
            // Widens the period to a range broad enough to cover any order date, instead of
            // clearing the fields, so the date filter stays in force. The dates are ISO yyyy-MM-dd
            // strings, which means they also compare correctly as plain text.
            CustomOutlinedButton(
                text = "SEMUA TANGGAL",
                onClick = {
                    fromDate.value = "2000-01-01"
                    toDate.value = "2999-12-31"
                },
                helperText = "Tampilkan Sales Order dari semua tanggal",
                useOutlinedBorder = true
            )
            // An empty weighted Box takes up all the leftover width, which pushes the refresh
            // button to the right edge whatever set of buttons sits before it.
            Box(modifier = Modifier.weight(1f))
            CustomIconButton(
                icon = Icons.Default.Refresh,
                contentDescription = "Muat ulang",
                size = 32.dp,
                helperText = "Muat ulang daftar Sales Order",
                onClick = { reloadKey.value += 1 }
            )
        }
    }
}
