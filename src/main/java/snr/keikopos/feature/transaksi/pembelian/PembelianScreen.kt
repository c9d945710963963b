/*
 * Builds the desktop purchase screen. PembelianScreen makes one PembelianViewModel per repository
 * switcher, cancels its scope's Job on dispose, shows toasts through a snackbar, and switches
 * between the form and the history list using state.showList. Its dialogs are drawn on top of both
 * views. Each widget reads a field of the view model's state and writes back through a view model
 * handler or a direct state.copy assignment, so that state is the single source the composables
 * redraw from. File pickers use AWT FileDialog, which blocks until the user closes it.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.shared.VarianListSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.ingatTeksAngka
import snr.keikopos.global.isEnterFisik
import snr.keikopos.global.toDoubleLocale

/**
 * Each pair is a stored PPN code and its shown label. The dropdown lists labels and maps a choice
 * back to its code by exact label match, and a code not in the list shows as empty.
 */
private val TIPE_PPN = listOf("EXCLUDED" to "PPN ditambahkan", "INCLUDED" to "Harga termasuk PPN", "NON_PPN" to "Non PPN")

/** Pilih berkas lewat dialog desktop; null bila dibatalkan. */
private fun pilihBerkas(judul: String): File? {
    // A null owner frame and LOAD mode give a standalone open-file dialog.
    val d = FileDialog(null as Frame?, judul, FileDialog.LOAD)
    // For a modal FileDialog, setting it visible blocks until the user closes it, so the chosen
    // file can be read right after.
    d.isVisible = true
    // The file is null when the user cancels, which returns null; otherwise the directory and name
    // are joined into a File.
    return d.file?.let { File(d.directory, it) }
}

/**
 * Layar pembelian: isi nota supplier (nomor faktur, supplier, tanggal, lokasi), masukkan barang
 * (kode/cari, qty, HPP, diskon) atau baca fakturnya (foto / Excel), tentukan pembayaran lalu simpan:
 * stok masuk di lokasi baris, sisa yang belum dibayar menjadi hutang supplier. Tombol riwayat
 * menampilkan nota tersimpan untuk dibuka, dihapus atau dipulihkan (dengan otorisasi bila perlu).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PembelianScreen(onBack: () -> Unit = {}) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // The view model is rebuilt only when repositorySwitcher changes; a different sessionManager
    // alone keeps the existing view model.
    val viewModel = remember(repositorySwitcher) { PembelianViewModel(repositorySwitcher, sessionManager) }
    // When the screen leaves composition or the view model is replaced, the Job in its scope's
    // context is cancelled, so its coroutines stop; a context with no Job cancels nothing.
    DisposableEffect(viewModel) { onDispose { viewModel.scope.coroutineContext[kotlinx.coroutines.Job]?.cancel() } }
    val state = viewModel.state
    val snackbar = remember { SnackbarHostState() }
    // The effect restarts whenever toastMessage changes. showSnackbar suspends until the snackbar
    // is dismissed or times out, so consumeToast runs only after the message has been shown.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { pesan -> snackbar.showSnackbar(pesan); viewModel.consumeToast() }
    }
    // The title and subtitle follow showList, and takeIf makes the supplier subtitle null in
    // history mode.
    Scaffold(
        topBar = {
            CommonTopAppBar(
                title = if (state.showList) "Riwayat Pembelian" else "Pembelian",
                subtitle = state.beliHead.namaSupplier.takeIf { !state.showList },
                onBack = onBack,
                actions = {
                    if (!state.showList) {
                        // The scan button reads the whole chosen file into memory and passes the
                        // bytes to OCR; a cancelled dialog does nothing. The loading flag follows
                        // isOcrScanning.
                        CustomIconButton(Icons.Default.DocumentScanner, {
                            pilihBerkas("Foto / berkas faktur")?.let { viewModel.onOcrImageCaptured(it.readBytes()) }
                        }, contentDescription = "Baca faktur", tooltip = "Baca faktur dari foto", loading = state.isOcrScanning)
                        CustomIconButton(Icons.Default.TableChart, {
                            // Excel/CSV import passes only the file path, not the contents.
                            pilihBerkas("Berkas Excel / CSV faktur")?.let { viewModel.onExcelFilePicked(it.path) }
                        }, contentDescription = "Impor Excel", tooltip = "Impor baris faktur dari Excel/CSV")
                    }
                    CustomIconButton(Icons.Default.History, { viewModel.toggleView() }, contentDescription = "Riwayat", tooltip = "Riwayat / Nota baru")
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) { CustomToastSnackbar(it, state.toastLevel) } },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Form and history share this padded column and replace each other, never showing
            // together.
            if (state.showList) PembelianRiwayat(state, viewModel) else PembelianForm(state, viewModel)
        }
    }
    // The dialogs are composed outside the Scaffold, so they can appear over either the form or
    // the history list.
    PembelianDialogs(state, viewModel)
}

/**
 * Lays out the purchase form in this order: header row, supplier hint, entry row, selected-item
 * line, cart list, unmatched OCR lines, then totals and payment. It runs in ColumnScope so the
 * cart list can take weight(1f) and fill the spare height.
 */
@Composable
private fun ColumnScope.PembelianForm(state: PembelianState, viewModel: PembelianViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CustomInput(state.beliHead.noTrx.orEmpty(), viewModel::onNoTrxChange, "No. Faktur", Modifier.width(180.dp))
        // Options read "kode - nama". A choice keeps only the text before the first " - " as the
        // supplier code, so "S01 - Toko A" sends "S01".
        val supplier = state.listSupplier.map { "${it.kode} - ${it.nama}" }
        CustomExposedDropdown(
            value = state.beliHead.supplier?.let { "$it - ${state.beliHead.namaSupplier.orEmpty()}" } ?: "(pilih supplier)", label = "Supplier",
            options = supplier, modifier = Modifier.weight(1f), onValueChange = { viewModel.onSupplierChange(it.substringBefore(" - ")) },
        )
        // The date is edited as raw text and passed unchanged to onTanggalChange.
        CustomInput(state.inputTanggal, viewModel::onTanggalChange, "Tanggal", Modifier.width(130.dp))
        // The location dropdown lists only the location codes.
        CustomExposedDropdown(value = state.selectedLokasi, label = "Lokasi", options = state.listLokasi.map { it.kode }, modifier = Modifier.width(110.dp), onValueChange = viewModel::onLokasiChange)
        CustomExposedDropdown(
            value = TIPE_PPN.firstOrNull { it.first == state.inputTipePpn }?.second.orEmpty(), label = "PPN", options = TIPE_PPN.map { it.second },
            modifier = Modifier.width(190.dp), onValueChange = { l -> TIPE_PPN.firstOrNull { it.second == l }?.let { viewModel.onTipePpnChange(it.first) } },
        )
    }
    // The OCR supplier hint appears only when a name was suggested and no supplier is chosen,
    // meaning the code is null, blank or "000".
    state.ocrSupplierUsulNama?.takeIf { state.beliHead.supplier.isNullOrBlank() || state.beliHead.supplier == "000" }?.let {
        Text("Supplier di faktur: $it (pilih supplier yang sesuai)", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CustomInput(
            state.inputKodeBrg, viewModel::onKodeInputChange, "Kode / Barcode",
            Modifier.weight(1f).onPreviewKeyEvent {
                // Enter in the code field calls checkBarang(null, null) and returns true, which
                // consumes the key so the field does not handle it as well.
                if (it.type == KeyEventType.KeyDown && it.isEnterFisik) { viewModel.checkBarang(null, null); true } else false
            },
        )
        // The search button only sets showFindBarangModal; PembelianDialogs draws the sheet from
        // that flag.
        CustomIconButton(Icons.Default.Search, { viewModel.state = viewModel.state.copy(showFindBarangModal = true) }, contentDescription = "Cari barang")
        // ingatTeksAngka returns the field text and its change handler as a pair, and the same
        // pattern is used for HPP, discount and payments.
        val (qty, ubahQty) = ingatTeksAngka(state.inputQty, viewModel::onQtyChange)
        CustomInput(qty, ubahQty, "Qty", Modifier.width(80.dp))
        // The units are the item's base unit plus every multi-price unit. The dropdown appears
        // only when there are at least two distinct ones; for example, PCS with multi-price PCS
        // and DUS gives two, so it shows.
        val satuan = listOfNotNull(state.selectedBarang?.satuan) + state.listMultiPrice.mapNotNull { it.satuan }
        // When satuan2 is null, the dropdown shows the base unit.
        if (satuan.distinct().size > 1) CustomExposedDropdown(
            value = state.satuan2 ?: state.selectedBarang?.satuan.orEmpty(), label = "Satuan", options = satuan.distinct(),
            modifier = Modifier.width(110.dp), onValueChange = viewModel::onSatuanChange,
        )
        val (hpp, ubahHpp) = ingatTeksAngka(state.inputHPP, viewModel::onHPPChange)
        CustomInput(hpp, ubahHpp, "HPP", Modifier.width(120.dp))
        val (d1, ubahD1) = ingatTeksAngka(state.inputDisc1Persen, viewModel::onDisc1Change)
        CustomInput(d1, ubahD1, "Disc %", Modifier.width(80.dp))
        // Add stays disabled until an item has been selected.
        CustomButton(text = "Tambah", onClick = viewModel::addItem, enabled = state.selectedBarang != null)
    }
    // The item info line shows the name, the variant label when it is not blank, and the item's
    // old HPP for comparison.
    state.selectedBarang?.let { b ->
        Text(listOfNotNull(b.nama, state.selectedVarianLabel.ifBlank { null }, "HPP lama ${formatThousandSeparator(b.hpp)}").joinToString(" · "), style = MaterialTheme.typography.bodySmall)
    }
    // withIndex keeps each line's original position, which the row uses as its index for edit,
    // remove and unit actions.
    val baris = state.cartItems.withIndex().toList()
    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
        // The key is the line's id, or "i" plus the index when the id is blank; for example, a
        // third line with a blank id gets "i2". Expanding units toggles: tapping the open row sets
        // -1, and any other row opens alone.
        items(baris.size, key = { baris[it].value.id.ifBlank { "i$it" } }) { i ->
            PembelianCartListItemContent(
                index = i, items = baris, ocrUnmatchedKodes = state.ocrUnmatchedKodes, barisAktif = state.editItemIndex,
                cardRow = false, onRowClick = viewModel::openEditItemModal, onBatch = viewModel::openBatchDialog,
                expandedCartIndex = state.expandedCartIndex, onAddUnit = viewModel::addUnitToCart, cartUnits = state.cartUnits,
                unitFocusBarcodeTrigger = state.unitFocusBarcodeTrigger, onPrintBarcode = {}, onEdit = viewModel::openEditItemModal,
                onRemove = viewModel::removeItem, onAddNew = {}, onUpdateHarga = viewModel::showCartUpdateHargaDialog,
                onEditLengkap = viewModel::openEditItemModal, onAturVarian = viewModel::showVarianForEdit,
                onToggleUnitExpand = { idx -> viewModel.state = viewModel.state.copy(expandedCartIndex = if (viewModel.state.expandedCartIndex == idx) -1 else idx) },
                onRemoveUnit = viewModel::removeUnitFromCart,
                unitInputBarcode = state.unitInputBarcode, onUnitInputBarcodeChange = { viewModel.state = viewModel.state.copy(unitInputBarcode = it) },
                unitInputNama = state.unitInputNama, onUnitInputNamaChange = { viewModel.state = viewModel.state.copy(unitInputNama = it) },
                unitInputHargaJual = state.unitInputHargaJual, onUnitInputHargaJualChange = { viewModel.state = viewModel.state.copy(unitInputHargaJual = it) },
                unitInputQty = state.unitInputQty, onUnitInputQtyChange = { viewModel.state = viewModel.state.copy(unitInputQty = it) },
            )
        }
    }
    // The unmatched OCR section is shown only when at least one scanned line has no matching item.
    if (state.ocrBelumCocok.isNotEmpty()) OcrBelumCocok(state, viewModel)
    HorizontalDivider()
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Subtotal, discount, PPN and total are taken from state and not calculated here.
            Text("Subtotal ${formatThousandSeparator(state.subtotalAll)}  Diskon ${formatThousandSeparator(state.discountAll)}  PPN ${formatThousandSeparator(state.ppnAmount)}", style = MaterialTheme.typography.bodySmall)
            Text("Total ${formatThousandSeparator(state.totalBayar)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The remaining balance turns to the error colour only when it is above zero.
            Text("Sisa (hutang) ${formatThousandSeparator(state.sisa)}", color = if (state.sisa > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
        }
        // A null cash amount shows as 0.
        val (tunai, ubahTunai) = ingatTeksAngka(state.beliHead.tunai ?: 0.0, viewModel::onTunaiChange)
        CustomInput(tunai, ubahTunai, "Tunai", Modifier.width(130.dp))
        val (nt, ubahNt) = ingatTeksAngka(state.beliHead.nonTunai ?: 0.0, viewModel::onNonTunaiChange)
        CustomInput(nt, ubahNt, "Non Tunai", Modifier.width(130.dp))
        // Non-digits are removed from the tempo text, and empty text or a number too large for Int
        // becomes 0; for example, "3a0" becomes 30.
        CustomInput(state.inputJatuhTempoDays.toString(), { viewModel.onJatuhTempoDaysChange(it.filter(Char::isDigit).toIntOrNull() ?: 0) }, "Tempo (hari)", Modifier.width(110.dp))
        // Save needs at least one cart line, a non-blank faktur number and no save in progress.
        // The tooltip appears only when the number is missing.
        CustomButton(
            text = "Simpan", onClick = viewModel::simpan, isLoading = state.isSaving,
            enabled = state.cartItems.isNotEmpty() && !state.isSaving && !state.beliHead.noTrx.isNullOrBlank(),
            tooltip = if (state.beliHead.noTrx.isNullOrBlank()) "Isi nomor faktur dulu" else null,
        )
    }
}

/** Baris faktur hasil baca yang belum cocok dengan barang: cocokkan lewat pencarian, ubah qty/HPP, atau buang. */
@Composable
private fun OcrBelumCocok(state: PembelianState, viewModel: PembelianViewModel) {
    // The header counts the unmatched scanned lines.
    Text("Belum ditemukan (${state.ocrBelumCocok.size} baris faktur)", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
    // The index i identifies the line for every handler in the row, so handlers act on the list as
    // it is drawn now.
    state.ocrBelumCocok.forEachIndexed { i, item ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${item.barcode.orEmpty()} ${item.nama}", Modifier.weight(1f))
            // The fields show formatted values, but edits send the raw typed text to the view
            // model.
            CustomInput(formatThousandSeparator(item.qty), { viewModel.onOcrBelumCocokQtyChange(i, it) }, "Qty", Modifier.width(80.dp))
            CustomInput(formatThousandSeparator(item.hppPerPcsEfektif()), { viewModel.onOcrBelumCocokHppChange(i, it) }, "HPP/pcs", Modifier.width(110.dp))
            // value is always "", so the dropdown works as a one-shot picker. A choice is matched
            // back to the first candidate whose "kode - " prefix it starts with, and that
            // candidate's code, name, unit and HPP are passed on.
            CustomExposedDropdown(
                value = "", label = "Cocokkan", options = item.kandidat.map { "${it.kode} - ${it.nama.orEmpty()}" }, modifier = Modifier.width(220.dp),
                onValueChange = { pilih -> item.kandidat.firstOrNull { pilih.startsWith(it.kode + " - ") }?.let { viewModel.cocokkanOcrBelumCocok(i, it.kode, it.nama, it.satuan, it.hpp) } },
            )
            // Buang removes only the unmatched line at index i.
            CustomButton(text = "Buang", onClick = { viewModel.onOcrBelumCocokBuang(i) })
        }
    }
}

/**
 * LaunchedEffect(Unit) loads history once each time this view enters composition, so coming back
 * from the form reloads it.
 */
@Composable
private fun ColumnScope.PembelianRiwayat(state: PembelianState, viewModel: PembelianViewModel) {
    LaunchedEffect(Unit) { viewModel.loadHistory() }
    // Edit loads the note through editHistory and then switches to the form by clearing showList.
    // The total count falls back to 0 when there is no result yet.
    PembelianHistoryList(
        historyList = state.historyResult?.items.orEmpty(),
        modifier = Modifier.fillMaxWidth().weight(1f),
        onEdit = { viewModel.editHistory(it); viewModel.state = viewModel.state.copy(showList = false) }, onDelete = viewModel::deleteHistory, onUndelete = viewModel::undeleteHistory,
        selectedDate = state.historyDateFilter, dateOptions = state.historyDateOptions, onDateChange = viewModel::onDateFilterChange,
        startDate = state.historyStartDate, endDate = state.historyEndDate, onApplyDateRange = viewModel::applyCustomDateRange,
        searchQuery = state.searchTerm, onSearchQueryChange = viewModel::onSearchTermChange, onFilterClick = viewModel::searchHistory,
        expandedDetails = state.historyDetails, onExpand = viewModel::openDetail,
        totalSum = state.totalSum, bayarSum = state.bayarSum, sisaSum = state.sisaSum, isLoading = state.isHistoryLoading,
        totalHalamanRiwayat = state.historyResult?.totalCount ?: 0, halamanParam = state.currentPage, perHalaman = state.historyPageSize,
        onPageChange = viewModel::onPageChange, onPerHalamanChange = viewModel::onPageSizeChange,
        tampilkanYangDihapus = state.tampilkanYangDihapus, onTampilkanYangDihapusChange = viewModel::onTampilkanYangDihapusChange,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PembelianDialogs(state: PembelianState, viewModel: PembelianViewModel) {
    // The authorization dialog is composed on every pass and gets the current authState; its
    // handlers select the user, type the password, confirm or close.
    AuthorizationDialog(state.authState, viewModel::onAuthUserSelected, viewModel::onAuthPasswordChange, viewModel::confirmAuth, viewModel::closeAuth)
    // The variant sheet uses the selected item's name as its title and calls selectVarian or
    // dismissVarian.
    if (state.showVarianSelector) VarianListSheet(true, viewModel::dismissVarian, viewModel::selectVarian, state.varianOptions, state.selectedBarang?.nama.orEmpty())
    // Every way out of the search sheet clears showFindBarangModal: dismiss, close, a single pick
    // that then calls checkBarang with its code, or a multi-add that calls addMultipleBarangs.
    if (state.showFindBarangModal) CommonResponsiveSheet(onDismissRequest = { viewModel.state = viewModel.state.copy(showFindBarangModal = false) }, widthFraction = 0.6f) {
        CariBarang(
            onClose = { viewModel.state = viewModel.state.copy(showFindBarangModal = false) },
            onSelect = { b -> viewModel.state = viewModel.state.copy(showFindBarangModal = false); viewModel.checkBarang(b.kode, null) },
            kodeLokasi = state.selectedLokasi, isUserView = true, multiSelect = true,
            onItemsAdded = { viewModel.state = viewModel.state.copy(showFindBarangModal = false); viewModel.addMultipleBarangs(it) },
        )
    }
    // Confirming saves the suggested selling, multi-price and customer prices from state;
    // dismissing adds the line without changing prices.
    if (state.showPriceUpdateModal) CustomDialog(
        title = "HPP berubah",
        message = "HPP ${state.selectedBarang?.nama.orEmpty()} berubah. Simpan harga jual baru ${formatThousandSeparator(state.newHargaJual)}?",
        confirmText = "Simpan harga", onConfirm = { viewModel.executeUpdateBarang(state.newHargaJual, state.hargaMultiSaran, state.newHargaCustomerMap) },
        dismissText = "Tanpa ubah harga", onDismiss = viewModel::addWithoutUpdate,
    )
    // The edit fields write raw text into state.
    if (state.isEditItemVisible) CustomDialog(
        title = "Ubah baris", confirmText = "Simpan", onConfirm = viewModel::saveEditItem, dismissText = "Batal", onDismiss = viewModel::closeEditItem,
    ) {
        CustomInput(state.editQtyInput, { viewModel.state = viewModel.state.copy(editQtyInput = it) }, "Qty")
        CustomInput(state.editHPPInput, { viewModel.state = viewModel.state.copy(editHPPInput = it) }, "HPP")
        CustomInput(state.editDisc1Input, { viewModel.state = viewModel.state.copy(editDisc1Input = it) }, "Disc 1 %")
        CustomInput(state.editDisc2Input, { viewModel.state = viewModel.state.copy(editDisc2Input = it) }, "Disc 2 %")
        // The subtotal preview is qty × HPP without the discounts; for example, qty 3 and HPP 1500
        // preview 4500.
        Text("Subtotal baru ${formatThousandSeparator(state.editQtyInput.toDoubleLocale() * state.editHPPInput.toDoubleLocale())}", style = MaterialTheme.typography.bodySmall)
    }
    // Whenever a saved temporary snapshot exists, this dialog offers to resume it or discard it.
    state.tempSnapshot?.let { snap ->
        CustomDialog(
            title = "Transaksi tertunda", message = "Ada pembelian ${snap.noTrx} yang belum disimpan. Lanjutkan?",
            confirmText = "Lanjutkan", onConfirm = viewModel::resumeTempTransaction, dismissText = "Abaikan", onDismiss = viewModel::discardTempTransaction,
        )
    }
    // An unknown code gets a one-button notice that only clears showAddBarangModal.
    if (state.showAddBarangModal) CustomDialog(
        title = "Barang tidak ditemukan", message = "Kode ${state.pendingAddBarangKode.orEmpty()} belum ada di master barang. Tambahkan dulu di Master Barang.",
        buttonCount = 1, onConfirm = { viewModel.state = viewModel.state.copy(showAddBarangModal = false) }, confirmText = "Tutup",
    )
}
