/*
 * Runs the sales-return screen. One composable owns a ReturJualViewModel and switches between the
 * entry form and the saved-returns history on state.showList. Every value comes from
 * viewModel.state and every edit goes back through view model methods. The variant, unit,
 * unpaid-invoice and item-search sheets are drawn over the screen when their state flags are set.
 * Toast messages go through a snackbar and are consumed afterwards.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.shared.PilihFakturSheet
import snr.keikopos.feature.shared.UnitListSheet
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.feature.shared.tanggalFakturRingkas
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.formatNumber
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.ingatTeksAngka
import snr.keikopos.global.isEnterFisik

/** Metode pengembalian dana retur: kunci untuk view model dan labelnya. */
private val METODE_RETUR_JUAL = listOf(
    "tunai" to "Tunai", "non_tunai" to "Non Tunai", "kredit" to "Kredit", "bg" to "Bilyet Giro",
    "potong_nota" to "Potong Nota",
)

/**
 * Layar retur penjualan: pilih pelanggan dan lokasi, masukkan barang yang dikembalikan (kode,
 * qty, harga), tentukan cara pengembalian dana lalu simpan; stok barang masuk lagi di lokasinya.
 * Tombol riwayat menampilkan retur tersimpan (hapus/pulihkan dengan otorisasi bila perlu).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReturJualScreen(onBack: () -> Unit = {}, onBackClick: () -> Any = onBack) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // The view model is recreated only when the repository switcher changes; a new sessionManager
    // alone keeps the old one.
    val viewModel = remember(repositorySwitcher) { ReturJualViewModel(repositorySwitcher, sessionManager) }
    val state = viewModel.state
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the message text. showSnackbar suspends until the snackbar is dismissed or times
    // out, so consumeToast runs only after that. If the message changes meanwhile, the effect
    // restarts and the old message is never consumed here.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { pesan -> snackbar.showSnackbar(pesan); viewModel.consumeToast() }
    }
    Scaffold(
        topBar = {
            CommonTopAppBar(
                title = if (state.showList) "Riwayat Retur Jual" else "Retur Jual",
                subtitle = state.returHead.noTrx.takeIf { !state.showList },
                onBack = { onBackClick() },
                actions = {
                    CustomIconButton(Icons.Default.History, { viewModel.toggleView() }, contentDescription = "Riwayat", tooltip = "Riwayat / Transaksi baru")
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) { CustomToastSnackbar(it, state.toastLevel) } },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only one of the two views is composed at a time, so each one's remembered state
            // resets when the history button toggles it.
            if (state.showList) ReturJualRiwayat(state, viewModel) else ReturJualForm(state, viewModel)
        }
    }

    // Composed on every pass, whichever view is shown, with the current auth state and the view
    // model's handlers.
    AuthorizationDialog(state.authState, viewModel::onAuthUserSelected, viewModel::onAuthPasswordChange, viewModel::confirmAuth, viewModel::closeAuth)
    if (state.showVarianSelector) VarianListSheet(true, viewModel::dismissVarian, viewModel::selectVarian, state.varianOptions, state.selectedBarang?.nama.orEmpty())
    // The unit price falls back to 0.0 while no item is selected.
    if (state.showUnitSelector) UnitListSheet(true, viewModel::dismissUnit, viewModel::selectUnit, state.unitOptions, state.selectedBarang?.nama.orEmpty(), state.selectedBarang?.harga ?: 0.0)
    // The empty hint appears only when the list is empty and loading has finished.
    if (state.showPilihFaktur) PilihFakturSheet(
        title = "Nota Penjualan Belum Lunas",
        items = state.listFakturBelumLunas,
        onSelect = viewModel::onFakturPotongSelected,
        onDismiss = viewModel::tutupPilihFaktur,
        isRefresh = state.memuatFaktur,
        emptyHint = if (state.listFakturBelumLunas.isEmpty() && !state.memuatFaktur) "Tidak ada nota belum lunas untuk pelanggan ini." else null,
    )
    // Both a single pick and a multi-select batch close the sheet before the selection is handed
    // over. The selected location is passed as kodeLokasi.
    if (state.showFindBarangModal) CommonResponsiveSheet(onDismissRequest = viewModel::closeFindBarang, widthFraction = 0.6f) {
        CariBarang(
            onClose = viewModel::closeFindBarang,
            onSelect = { viewModel.closeFindBarang(); viewModel.onBarangSelected(it) },
            kodeLokasi = state.selectedLokasi,
            multiSelect = true,
            onItemsAdded = { viewModel.closeFindBarang(); viewModel.addMultipleBarangs(it) },
        )
    }
}

@Composable
private fun ColumnScope.ReturJualForm(state: ReturJualState, viewModel: ReturJualViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Options are "kode - nama" strings. The chosen text is cut at the first " - " to recover
        // the code, so "C01 - X" sends C01.
        val pelanggan = state.listCustomer.map { "${it.kode} - ${it.nama}" }
        // Shows the option that starts with the stored code plus " - ". It shows the bare code
        // when no customer matches, and empty text when none is set.
        CustomExposedDropdown(
            value = state.returHead.customer?.let { k -> pelanggan.firstOrNull { it.startsWith("$k - ") } ?: k }.orEmpty(),
            label = "Pelanggan", options = pelanggan, modifier = Modifier.weight(1f),
            onValueChange = { viewModel.onCustomerChange(it.substringBefore(" - ")) },
        )
        CustomExposedDropdown(
            value = state.selectedLokasi, label = "Lokasi", options = state.listLokasi.map { it.kode },
            modifier = Modifier.width(160.dp), onValueChange = viewModel::onLokasiChange,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CustomInput(
            value = state.inputKodeBrg, onValueChange = viewModel::onKodeInputChange, label = "Kode / Barcode",
            modifier = Modifier.weight(1f).onPreviewKeyEvent {
                // A physical Enter on key-down checks the typed code and consumes the event; any
                // other key passes through.
                if (it.type == KeyEventType.KeyDown && it.isEnterFisik) { viewModel.checkBarang(null); true } else false
            },
        )
        CustomIconButton(Icons.Default.Search, viewModel::openFindBarang, contentDescription = "Cari barang")
        // ingatTeksAngka gives back the text to display and a change handler that forwards to
        // onQtyChange.
        val (qty, ubahQty) = ingatTeksAngka(state.inputQty, viewModel::onQtyChange)
        CustomInput(qty, ubahQty, "Qty", Modifier.width(90.dp))
        // The base unit comes first, then the multi-price units. The unit picker appears only when
        // there are at least two, for example PCS plus BOX.
        val satuan = listOfNotNull(state.selectedBarang?.satuan) + state.listMultiPrice.mapNotNull { it.satuan }
        // Shows satuan2 once chosen, otherwise the base unit.
        if (satuan.size > 1) CustomExposedDropdown(
            value = state.satuan2 ?: state.selectedBarang?.satuan.orEmpty(), label = "Satuan", options = satuan,
            modifier = Modifier.width(120.dp), onValueChange = viewModel::onSatuanChange,
        )
        val (harga, ubahHarga) = ingatTeksAngka(state.inputHarga, viewModel::onHargaChange)
        CustomInput(harga, ubahHarga, "Harga", Modifier.width(130.dp))
        // Stays disabled until an item has been selected.
        CustomButton(text = "Tambah", onClick = viewModel::addItem, enabled = state.selectedBarang != null)
    }
    // Blank variant or unit labels are left out of the joined line.
    state.selectedBarang?.let { b ->
        Text(
            listOfNotNull(b.nama, state.selectedVarianLabel.ifBlank { null }, state.selectedUnitLabel.ifBlank { null }).joinToString(" · "),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // One set of codes shared by all cart rows and kept while the form stays composed.
    val kodeDenganBatch = remember { mutableStateOf(emptySet<String>()) }
    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
        // Rows are keyed by item id, so ids must be unique. No batch callback is given here.
        itemsIndexed(state.cartItems, key = { _, it -> it.id }) { i, item -> ReturJualCartItem(i, item, viewModel, null, kodeDenganBatch) }
    }
    HorizontalDivider()
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // The label Subtotal shows state.grandTotal; the bold line below shows totalBayar.
            Text("Subtotal ${formatThousandSeparator(state.grandTotal)}   PPN ${formatThousandSeparator(state.ppnAmount)}")
            Text("Total Retur ${formatThousandSeparator(state.totalBayar)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        // Shows the label for the current key, or "Tunai" for an unknown key. A chosen label is
        // mapped back to its key, so picking "Bilyet Giro" sends bg.
        CustomExposedDropdown(
            value = METODE_RETUR_JUAL.firstOrNull { it.first == state.metodeBayar }?.second ?: "Tunai",
            label = "Pengembalian", options = METODE_RETUR_JUAL.map { it.second }, modifier = Modifier.width(170.dp),
            onValueChange = { l -> METODE_RETUR_JUAL.firstOrNull { it.second == l }?.let { viewModel.onMetodeBayarChange(it.first) } },
        )
        // Only non_tunai, bg and potong_nota add fields; tunai and kredit add none. The invoice
        // button for potong_nota stays disabled until a customer is set.
        when (state.metodeBayar) {
            "non_tunai" -> {
                // The non-cash amount starts at 0.0 while unset.
                val (nt, ubahNt) = ingatTeksAngka(state.returHead.nonTunai ?: 0.0, viewModel::onNonTunaiChange)
                CustomInput(nt, ubahNt, "Non Tunai", Modifier.width(130.dp))
                CustomExposedDropdown(value = state.returHead.bank.orEmpty(), label = "Bank", options = viewModel.availableBanks, modifier = Modifier.width(180.dp), onValueChange = viewModel::onBankChange)
            }
            "bg" -> {
                CustomInput(state.noBG.orEmpty(), viewModel::onNoBGChange, "No. BG", Modifier.width(120.dp))
                CustomInput(state.bankBG.orEmpty(), viewModel::onBankBGChange, "Bank BG", Modifier.width(120.dp))
                CustomInput(state.jatuhTempoBG.orEmpty(), viewModel::onJatuhTempoBGChange, "Jatuh tempo", Modifier.width(120.dp))
            }
            "potong_nota" -> CustomButton(
                text = state.fakturPotong?.let { "${it.noTrx} (${tanggalFakturRingkas(it.tanggal)})" } ?: "Pilih nota",
                onClick = viewModel::bukaPilihFaktur, enabled = !state.returHead.customer.isNullOrBlank(),
            )
        }
        // Save needs at least one cart line and no save already running; the button shows loading
        // meanwhile.
        CustomButton(text = "Simpan", onClick = viewModel::saveTransaction, enabled = state.cartItems.isNotEmpty() && !state.isSaving, isLoading = state.isSaving)
    }
}

@Composable
private fun ColumnScope.ReturJualRiwayat(state: ReturJualState, viewModel: ReturJualViewModel) {
    // Runs each time the history view enters composition, so every switch back to it reloads.
    LaunchedEffect(Unit) { viewModel.loadHistory() }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CustomInput(
            state.searchTerm, viewModel::onSearchTermChange, "Cari no. retur / pelanggan",
            Modifier.weight(1f).onPreviewKeyEvent {
                // A physical Enter asks for page 1 through onPageChange and consumes the key.
                if (it.type == KeyEventType.KeyDown && it.isEnterFisik) { viewModel.onPageChange(1); true } else false
            },
        )
        CustomExposedDropdown(value = state.historyDateFilter, label = "Periode", options = state.historyDateOptions, modifier = Modifier.width(160.dp), onValueChange = viewModel::onDateFilterChange)
        CommonCompactSwitch(state.tampilkanYangDihapus, viewModel::onTampilkanYangDihapusChange, "Yang dihapus")
    }
    // Shows state.totalSum, not a sum of the rows listed below.
    Text("Total ${formatThousandSeparator(state.totalSum)}", fontWeight = FontWeight.Bold)
    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
        val daftar = state.historyResult?.items.orEmpty()
        // With no rows, a single message item takes their place.
        if (daftar.isEmpty()) item { Text("Belum ada retur pada periode ini", Modifier.padding(12.dp)) }
        // Rows are keyed by noTrx, so each number must be unique within the list. Clicking a row
        // passes its number to onHistoryExpand.
        itemsIndexed(daftar, key = { _, it -> it.noTrx }) { _, h ->
            Row(Modifier.fillMaxWidth().clickable { viewModel.onHistoryExpand(h.noTrx) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(h.noTrx + if (h.isDeleted) " (dihapus)" else "", fontWeight = FontWeight.SemiBold)
                    Text("${h.tanggal.orEmpty()} · ${h.namaCustomer ?: h.customer.orEmpty()} · ${h.metodeBayar.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                }
                // Uses totalBayar, or nominal when totalBayar is null.
                Text(formatThousandSeparator(h.totalBayar ?: h.nominal), fontWeight = FontWeight.Bold)
                // Deleted rows offer restore and others offer delete; either way the whole row
                // goes to the view model.
                if (h.isDeleted) CustomIconButton(Icons.Default.Restore, { viewModel.undeleteHistory(h) }, contentDescription = "Pulihkan")
                else CustomIconButton(Icons.Default.Delete, { viewModel.deleteHistory(h) }, contentDescription = "Hapus")
            }
            // Detail lines show only for the expanded note, and none appear until expandedDetails
            // holds its entry.
            if (state.expandedNoTrx == h.noTrx) state.expandedDetails[h.noTrx].orEmpty().forEach { d ->
                Text(
                    "   ${d.namaBarang.orEmpty()}  ${formatNumber(d.qty)} ${d.satuan.orEmpty()} x ${formatThousandSeparator(d.harga)} = ${formatThousandSeparator(d.total)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            HorizontalDivider()
        }
    }
}

