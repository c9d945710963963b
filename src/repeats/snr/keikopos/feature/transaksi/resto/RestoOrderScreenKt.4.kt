/*
 * Draws the order history sheet in one of two modes, chosen by showHistoryDetail: a list of past
 * transactions, or the item lines of one transaction. Every piece of state is a MutableState owned
 * by the caller, so writes made here (period, search text, detail items, the mode flag) update
 * both this sheet and the caller. In list mode, the filter icon and the keyboard search action
 * both call loadHistory with the same period, range, query and result states. The Detail button
 * fetches lines by MasterTableId through transaksiRepo and writes historyDetailItems and
 * historyDetailNoTrx before it sets the flag, so the detail view never opens with old lines.
 * "Kembali" only clears the flag.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.ui.theme.GlobalTheme

// Content of the order history sheet: either the items of one transaction,
// or the period filter, search field and list of past transactions.
@Composable
private fun ColumnScope.HistorySheetContent(
    scope: CoroutineScope,
    showHistoryDetail: MutableState<Boolean>,
    historyDetailNoTrx: MutableState<String>,
    historyDetailItems: MutableState<List<Map<String, Any?>>>,
    historyPeriod: MutableState<String>,
    showHistoryDateRangePicker: MutableState<Boolean>,
    historyDari: MutableState<String>,
    historySampai: MutableState<String>,
    historySearchQuery: MutableState<String>,
    historyItems: MutableState<List<Map<String, Any?>>>,
    snackbarHostState: SnackbarHostState
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title follows the same flag as the body below, so the heading and the content always
        // switch together.
        Text(
            text = if (showHistoryDetail.value) "Detail Order" else "History Transaksi",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The detail branch only reads historyDetailItems and historyDetailNoTrx; the Detail
        // button's coroutine fills them.
        if (showHistoryDetail.value) {
            Text(
                text = "No Trx: ${historyDetailNoTrx.value}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(8.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(historyDetailItems.value) { det ->
                    val nama = det["NmProduk"]?.toString() ?: "-"
                    val qty = det["Qty"]?.toString() ?: "0"
                    val subtotal = det["Subtotal"]?.toString() ?: "0"
                    val addons = det["Addons"]?.toString() ?: ""
                    // A missing GhostMode counts as "1", which hides the badge; any other string,
                    // for example "0", shows the orange GHOST tag.
                    val ghost = det["GhostMode"]?.toString() ?: "1"
                    Card(
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        shape = RoundedCornerShape(snr.keikopos.ui.theme.GlobalTheme.cornerRadiusMedium)
                    ) {
                        Column(Modifier.padding(8.dp)) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(nama, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                if (ghost != "1") {
                                    Box(
                                        Modifier.clip(RoundedCornerShape(snr.keikopos.ui.theme.GlobalTheme.cornerRadiusSmall)).background(Color(0xFFFF8C00)).padding(horizontal = 4.dp, vertical = 1.dp)
                                    ) { Text("GHOST", color = androidx.compose.ui.graphics.Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold) }
                                    Spacer(Modifier.width(4.dp))
                                }
                            }
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text("x$qty", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                Text(currencyFormat.format(subtotal.toDoubleOrNull() ?: 0.0), style = MaterialTheme.typography.bodySmall)
                            }
                            // The addons line appears only for a non-empty string, so rows without
                            // an Addons key get no extra line.
                            if (addons.isNotEmpty())
                                Text("+ $addons", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Going back only flips the flag; the old detail items stay in state until the next
            // Detail tap overwrites them.
            CustomButton("Kembali", onClick = { showHistoryDetail.value = false }, modifier = Modifier.fillMaxWidth())
        } else {
            // "Custom" here must match the literal checked below, or the range button never
            // appears.
            val kpOpts = listOf("Hari Ini", "Kemarin", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Tahun Ini", "Custom")
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Choosing a period only updates historyPeriod and does not reload; the list
                // refreshes only through the filter icon or the search action.
                CustomExposedDropdown(value = historyPeriod.value, label = "Periode", options = kpOpts, onSelected = { historyPeriod.value = it })
                // The range button only sets showHistoryDateRangePicker; this sheet passes
                // historyDari and historySampai on to loadHistory without changing them.
                if (historyPeriod.value == "Custom") {
                    CustomOutlinedButton(
                        text = "Pilih range",
                        onClick = { showHistoryDateRangePicker.value = true },
                        modifier = Modifier,
                        leadingIcon = Icons.Default.DateRange,
                        contentColor = MaterialTheme.colorScheme.primary,
                        tooltipText = "Pilih rentang tanggal (buka kalender)"
                    )
                }
                // The same loadHistory call is repeated in the search field's onSearch, so both
                // entry points use identical arguments.
                CustomIconButton(icon = Icons.Default.FilterList, onClick = {
                    loadHistory(scope, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState)
                }, description = "Tampilkan")
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Typing only updates historySearchQuery; the query is applied when the IME search
            // action or the filter icon triggers loadHistory.
            CustomInput(value = historySearchQuery.value, onValueChange = { historySearchQuery.value = it }, label = "Cari riwayat transaksi", placeholder = "Cari No. Trx / Meja / Customer", leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { loadHistory(scope, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState) }))
            Spacer(modifier = Modifier.height(8.dp))
            // The empty text is centred with ColumnScope's align, which works because this runs
            // inside the Column above.
            if (historyItems.value.isEmpty()) {
                Text("Tidak ada data", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.align(Alignment.CenterHorizontally))
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(historyItems.value) { s ->
                        val noTrx = s["NoTrx"]?.toString() ?: "-"
                        val tglSale = s["TglSale"]?.toString() ?: ""
                        val total = s["TotalPenjualan"]?.toString() ?: "0"
                        val kasir = s["Kasir"]?.toString() ?: ""
                        // MasterTableId is used only when it is a Number: a Long 12 becomes 12,
                        // but a String "12" or a missing key becomes 0 and fails the guard below.
                        val masterId = (s["MasterTableId"] as? Number)?.toInt() ?: 0
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                            shape = RoundedCornerShape(GlobalTheme.cornerRadiusMedium)
                        ) {
                            Column(modifier = Modifier.padding(8.dp)) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text(noTrx, fontWeight = FontWeight.Bold)
                                    // The total uses the same parse-or-zero rule as the detail
                                    // subtotal.
                                    Text(currencyFormat.format(total.toDoubleOrNull() ?: 0.0), style = MaterialTheme.typography.bodySmall)
                                }
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                    Text(tglSale, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                    Text(kasir, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                                }
                                CustomButton("Detail", onClick = {
                                    if (masterId > 0) {
                                        scope.launch {
                                            try {
                                                // The repository returns a Result, so failures can
                                                // come back either as onFailure or as a thrown
                                                // exception, and both are handled below.
                                                val result = transaksiRepo.getDetailPenjualanById(masterId)
                                                // On success the items are set first, then the
                                                // number from the first detail row (or this row's
                                                // noTrx when the list is empty), then the flag. On
                                                // failure the sheet still switches to an empty
                                                // detail view before the snackbar shows, because
                                                // showSnackbar suspends until the message is
                                                // dismissed.
                                                result.fold(
                                                    onSuccess = { details ->
                                                        historyDetailItems.value = details
                                                        historyDetailNoTrx.value = (details.firstOrNull()?.get("NoTrx"))?.toString() ?: noTrx
                                                        showHistoryDetail.value = true
                                                    },
                                                    onFailure = { ex ->
                                                        historyDetailItems.value = emptyList()
                                                        historyDetailNoTrx.value = noTrx
                                                        showHistoryDetail.value = true
                                                        snackbarHostState.showSnackbar(ex.message ?: "Gagal memuat detail")
                                                    }
                                                )
                                            } catch (ex: Exception) {
                                                // Exceptions thrown by the call itself get the same
                                                // handling as onFailure: empty items, this row's
                                                // number, detail view, and then the message.
                                                historyDetailItems.value = emptyList()
                                                historyDetailNoTrx.value = noTrx
                                                showHistoryDetail.value = true
                                                snackbarHostState.showSnackbar(ex.message ?: "Gagal memuat detail")
                                            }
                                        }
                                    } else {
                                        // A coroutine is needed here only because showSnackbar is
                                        // a suspend function.
                                        scope.launch { 
                                            snackbarHostState.showSnackbar("ID transaksi tidak valid")
                                        }
                                    }
                                }, variant = snr.keikopos.global.ButtonVariant.OUTLINE, size = snr.keikopos.global.ButtonSize.SMALL)
                            }
                        }
                    }
                }
            }
        }
    }
}
