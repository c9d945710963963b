package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.data.SessionManager
import snr.keikopos.global.CommonEmptyStateCard
import snr.keikopos.global.CommonScrollableList
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel
import snr.keikopos.util.urutkanRiwayat

@Composable
private fun CartSection(
    state: TransferStockState,
    onDelete: (Int) -> Unit,
    onBatch: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    CommonSurfaceCard(
        modifier = modifier
    ) {
        // Remembered here so the scroll position survives recompositions while the card stays in
        // composition.
        val listState = rememberLazyListState()
        Text(
            text = "Daftar barang yang akan ditransfer",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(CommonUiDimens.Space8))
        // The lock label appears only while a list is locked. Otherwise nothing takes its place.
        state.lockedList?.let { lock ->
            Text(
                text = "List terkunci untuk posting: ${lock.namaList}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Medium
            )
        }
        Spacer(Modifier.height(CommonUiDimens.Space12))
        val items = state.cartItems
        if (items.isEmpty()) {
            CommonEmptyStateCard(message = "Belum ada barang yang ditransfer. Klik \"Cari Barang\" untuk menambahkan.")
        } else {
            CommonScrollableList(
                modifier = Modifier
                    .fillMaxWidth(),
                listState = listState
            ) {
                // Keys must be unique, so two cart rows with the same kodeBarang make the lazy
                // list throw. Callbacks report the row's position at composition time, not its
                // code, so the caller must resolve the index against the same cartItems list.
                itemsIndexed(items, key = { _, it -> it.kodeBarang }) { index, item ->
                    TransferStockCartRowItem(
                        item = item,
                        onDelete = { onDelete(index) },
                        onShowBatchInfo = onBatch?.let { cb -> { cb(index) } }
                    )
                }
            }
        }
    }
}

@Composable
private fun TransferStockHistoryList(
    historyList: List<TransferStockHeadModel>,
    historyDetails: Map<String, List<TransferStockDetailModel>>,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    dateFilter: String,
    onDateFilterChange: (String) -> Unit,
    onExpand: (String) -> Unit,
    onEdit: (TransferStockHeadModel) -> Unit,
    onDelete: (TransferStockHeadModel) -> Unit,
    onUndelete: (TransferStockHeadModel) -> Unit,
    onReprint: (TransferStockHeadModel) -> Unit,
    tampilkanYangDihapus: Boolean = false,
    onTampilkanYangDihapusChange: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // These labels are also the values sent to onDateFilterChange, so dateFilter must hold one of
    // them exactly for the active option to be highlighted.
    val dateOptions = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Semua")
    // Sort key and direction live only in this composable and reset to "tanggal", ascending, when
    // it leaves composition.
    var expandedItemId by remember { mutableStateOf<String?>(null) }
    var urut by remember { mutableStateOf("tanggal") }
    var urutNaik by remember { mutableStateOf(true) }
    val terminalIdUrut = SessionManager.getInstance().getTerminalId()
    val gayaDesktop = CommonUiDimens.isDesktopLayoutActive() && !CommonUiDimens.isAndroid()
    // Sorting is recomputed on every recomposition. The comparator depends on the current terminal
    // id.
    val listTampil = urutkanRiwayat(historyList, urut, urutNaik, pembandingTransfer(terminalIdUrut))
    CommonSurfaceCard(
        modifier = modifier
    ) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.Space12)) {
            Text(
                text = "Riwayat Transfer Stock (Upload Dropdown)",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold
            )
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            // Pilihan rentang tanggal; yang aktif ditebalkan.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.Space8)) {
                dateOptions.forEach { option ->
                    TextButton(onClick = { onDateFilterChange(option) }) {
                        Text(
                            text = option,
                            fontWeight = if (option == dateFilter) FontWeight.SemiBold else FontWeight.Normal
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checked state is owned by the caller and only changes through
                // onTampilkanYangDihapusChange.
                Checkbox(checked = tampilkanYangDihapus, onCheckedChange = onTampilkanYangDihapusChange)
                // Only the direction flips here. The label shows the current key with ↑ for
                // ascending and ↓ for descending.
                TextButton(onClick = { urutNaik = !urutNaik }) {
                    Text(text = if (urutNaik) "$urut \u2191" else "$urut \u2193")
                }
            }
        }
    }

}
