package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.cetakUlang
import snr.keikopos.feature.transaksi.penjualan.loadHistory
import snr.keikopos.feature.transaksi.penjualan.loadHistoryDetail
import snr.keikopos.feature.transaksi.penjualan.onHistoryDateFilterChange
import snr.keikopos.feature.transaksi.penjualan.onHistoryPage
import snr.keikopos.feature.transaksi.penjualan.onHistoryRangeChange
import snr.keikopos.feature.transaksi.penjualan.onHistorySearchChange
import snr.keikopos.feature.transaksi.penjualan.requestVoid
import snr.keikopos.feature.transaksi.penjualan.tutupRiwayat
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput

/**
 * Riwayat nota kasir (F7): filter periode dan pencarian, grid nota dengan rincian, cetak ulang dan
 * void (hapus) yang meminta alasan serta PIN supervisor.
 */
@Composable
fun PenjualanHistoryList(state: PenjualanState, viewModel: PenjualanViewModel, modifier: Modifier = Modifier) {
    Column(modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            Text("Riwayat Penjualan", style = MaterialTheme.typography.titleMedium)
            CustomExposedDropdown(
                value = state.historyDateFilter, label = "Periode", options = state.historyDateOptions,
                onValueChange = viewModel::onHistoryDateFilterChange, modifier = Modifier.width(200.dp),
            )
            if (state.historyDateFilter == "Rentang Tanggal") {
                CustomDateInput(value = state.historyStartDate, onValueChange = { viewModel.onHistoryRangeChange(it, state.historyEndDate) }, label = "Dari")
                CustomDateInput(value = state.historyEndDate, onValueChange = { viewModel.onHistoryRangeChange(state.historyStartDate, it) }, label = "Sampai")
            }
            CustomInput(
                value = state.historySearchQuery, onValueChange = viewModel::onHistorySearchChange,
                label = "Cari no. faktur / pelanggan", modifier = Modifier.weight(1f),
            )
            CustomIconButton(Icons.Default.Refresh, onClick = { viewModel.loadHistory() }, contentDescription = "Muat ulang")
            // Closing clears the loaded note, as F7 does.
            CustomIconButton(Icons.Default.Close, onClick = { viewModel.tutupRiwayat() }, contentDescription = "Tutup riwayat (F7)")
        }
        val list = state.historyList
        PenjualanHistoryDesktopGrid(
            historyList = list,
            daftar = list,
            expandedDetails = state.historyDetails,
            onExpand = { id -> viewModel.loadHistoryDetail(id) },
            modifier = Modifier.fillMaxWidth().weight(1f),
            onDelete = { idx -> list.getOrNull(idx)?.let { viewModel.requestVoid(it, "history") } },
            onReprint = { idx -> list.getOrNull(idx)?.let { viewModel.cetakUlang(it) } },
            halamanLuar = state.historyPage + 1,
            totalLuar = state.historyTotalCount,
            perHalamanLuar = state.historyPageSize,
            onHalaman = { viewModel.onHistoryPage(it) },
        )
    }
}
