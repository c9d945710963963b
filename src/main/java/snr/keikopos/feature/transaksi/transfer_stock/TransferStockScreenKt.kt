/*
 * Builds the stock-transfer input form and the transfer history rows with Jetpack Compose, plus
 * small handlers that pass user input to TransferStockViewModel. The form only reads a
 * TransferStockState snapshot and never writes to it: each field edit, dropdown choice, key
 * shortcut and button press calls a ViewModel method, and the next state redraws the form.
 * Location dropdowns show names, and kodeLokasiDariLabel turns the chosen name back into a
 * location code before the ViewModel sees it. Two MutableState flags owned by the caller, one for
 * item search and one for the barcode scanner, are set to true by F5 and by the trailing icons.
 * The history rows get their expansion state and detail map from the caller and report each action
 * through callbacks.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import snr.keikopos.global.CustomIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.data.SessionManager
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.portrait.StrukPalette
import snr.keikopos.global.portrait.StrukTokens
import snr.keikopos.theme.isianTegas
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

/**
 * Renders the transfer form as one scrolling column. The caller owns the three FocusRequesters
 * attached to the code, unit and quantity fields, and also owns the two dialog flags. Every value
 * shown comes from state, so the form stays in step with the ViewModel.
 */
@Composable
private fun TransferStockFormContent(
    isWideScreenState: State<Boolean>,
    state: TransferStockState,
    viewModel: TransferStockViewModel,
    focusKode: FocusRequester,
    focusSatuan: FocusRequester,
    focusQty: FocusRequester,
    onBack: () -> Unit,
    sessionManager: SessionManager,
    showCariBarangState: MutableState<Boolean>,
    showScannerState: MutableState<Boolean>
) {

    // Wide screens get the common medium padding and narrow ones get the receipt gutter. The
    // scroll state is remembered, so the scroll position survives recomposition.
    Column(
        modifier = Modifier
            .padding(horizontal = if (isWideScreenState.value) CommonUiDimens.spacingMd else StrukTokens.gutter)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalAlignment = Alignment.Start
    ) {

        Text(
            text = "Input Transfer",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )

        // No. Transaksi
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "No. Trx:", style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = state.noTrx, fontWeight = FontWeight.Bold
                )
            }
        }
        HorizontalDivider()

        // Lokasi Asal
        if (state.lokasiModels.size > 1) {
            // The label comes from the location name when the stored code matches a model. With no
            // match, a non-blank code is shown as it is, and a blank one shows the placeholder.
            // For example, lokasiAsal "G01" with a model named "Gudang" shows "Gudang".
            val selectedLabel = state.lokasiModels.find { it.kode == state.lokasiAsal }.let {
                it?.nama ?: state.lokasiAsal.ifBlank { "-- Pilih Lokasi Asal --" }
            }
            CustomExposedDropdown(
                value = selectedLabel,
                label = "Lokasi Asal",
                items = state.lokasiModels.map { it.nama ?: it.kode },
                onValueChange = remember(state, viewModel) { {
                    // The lambda is keyed on state as well as viewModel, so it is rebuilt when the
                    // location list changes. Otherwise it would keep resolving labels against an
                    // old snapshot.
                    onLokasiAsalChange(
                        state, viewModel,
                        it
                    )
                } },
                modifier = Modifier.fillMaxWidth(),
                contentDescription = "Pilih lokasi asal stok"
            )
        }

        // Lokasi Tujuan
        if (state.lokasiModels.size > 1) {
            // Same resolution as the origin label, applied to lokasiTujuan.
            val selectedLabel = state.lokasiModels.find { it.kode == state.lokasiTujuan }.let {
                it?.nama ?: state.lokasiTujuan.ifBlank { "-- Pilih Lokasi Tujuan --" }
            }
            CustomExposedDropdown(
                value = selectedLabel,
                label = "Lokasi Tujuan",
                items = state.lokasiModels.map { it.nama ?: it.kode },
                onValueChange = remember(state, viewModel) { {
                    onLokasiTujuanChange(
                        state, viewModel,
                        it
                    )
                } },
                modifier = Modifier.fillMaxWidth(),
                contentDescription = "Pilih lokasi tujuan stok"
            )
        }
        HorizontalDivider()

        // Input Kode (Barcode + F5)
        CustomInput(
            value = state.kodeInput,
            onValueChange = remember(viewModel) { {
                // These lambdas capture only viewModel, so keying remember on it alone keeps one
                // stable callback across recompositions.
                onKodeInputChange(
                    viewModel,
                    it
                )
            } },
            label = "Kode Barang (F5)",
            modifier = Modifier.fillMaxWidth().focusRequester(focusKode).onPreviewKeyEvent(
                remember(viewModel) {
                    // F5 opens the item search
                    { event: KeyEvent ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.F5) {
                            // Only the key-down of F5 opens the search. The matching key-up is not
                            // consumed.
                            showCariBarangState.value = true
                            // Returning true consumes the event, so F5 never reaches the text
                            // field.
                            true
                        } else {
                            // Every other key is passed on, so typing in the field still works.
                            false
                        }
                    }
                }),
            trailingContent = { kodeBarangTrailing(showScannerState, showCariBarangState) },
            contentDescription = "Masukkan kode barang atau tekan F5 untuk mencari")

        // SATUAN Dropdown
        val activeBarang = state.activeBarang
        // The first list of the returned pair is what the dropdown displays, and the second is
        // what typed text filters against. Both are used only when listMultiPrice is non-empty.
        val satuanPair = buildSatuanDropdownOptions(activeBarang?.satuan, state.listMultiPrice)
        // Without multi-price rows, the only option is the item's base unit. With no active item,
        // or a blank unit, listOf("") filters to empty and becomes ["--"].
        val displaySatuan =
            if (state.listMultiPrice.isNotEmpty()) satuanPair.first
            else listOf(state.activeBarang?.satuan ?: "").filter { it.isNotBlank() }.ifEmpty { listOf("--") }

        // A blank selection falls back to the base unit, then to the placeholder when there is no
        // active item.
        val satuanValue = state.selectedSatuan.ifBlank { state.activeBarang?.satuan ?: "-- Pilih Satuan --" }
        val satuanFilterItems =
            if (state.listMultiPrice.isNotEmpty()) satuanPair.second else displaySatuan

        CustomExposedDropdown(
            value            = satuanValue,
            label            = "Satuan",
            items            = displaySatuan,
            onValueChange    = remember(viewModel) { { onSatuanChange(viewModel, it) } },
            modifier         = Modifier.fillMaxWidth().focusRequester(focusSatuan),
            onDone           = remember(viewModel, state) {
                {
                    // Done commits the current selection again and then asks the ViewModel to move
                    // focus to the quantity field. Both steps use the state captured by this
                    // remembered lambda, which is why state is one of its keys.
                    viewModel.onSatuanChange(state.selectedSatuan)
                    viewModel.focusQty()
                }
            },
            onTextChange     = remember(viewModel) { { onSatuanTextChange(viewModel, it) } },
            contentDescription = "Pilih satuan barang",
            filterItems      = satuanFilterItems
        )

        // A conversion hint appears only when there are at least two price units and the selected
        // unit has a factor other than 1.0. For example, a "DUS" row with qty 12.0 and base unit
        // "PCS" gives a line saying one DUS equals 12 PCS, using formatThousandSeparator on the
        // number.
        if (state.listMultiPrice.size > 1) {
            val selectedMulti = state.listMultiPrice.find { it.satuan == state.selectedSatuan }
            val selectedMultiQty = selectedMulti?.qty
            if (selectedMultiQty != null && selectedMultiQty != 1.0) {
                Text(
                    text = "Konversi: 1 ${state.selectedSatuan} = ${formatThousandSeparator(selectedMultiQty)} ${state.activeBarang?.satuan ?: ""}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        // Detail barang aktif
        if (state.activeBarang != null) {

            // The detail card is drawn only inside this non-null branch. That branch is the
            // precondition konversiContent relies on when it reads activeBarang.
            Surface(
                modifier  = Modifier.fillMaxWidth(),
                shape     = RoundedCornerShape(8.dp),
                color     = isianTegas(MaterialTheme.colorScheme.primaryContainer)
            ) {

                konversiContent(state)
            }
        }

        // Qty Input
        CustomInput(
            value           = state.qtyInput,
            onValueChange   = remember(viewModel) { { onQtyChange(viewModel, it) } },
            label           = "Qty",
            modifier        = Modifier.fillMaxWidth().focusRequester(focusQty).onPreviewKeyEvent(
                remember(viewModel, onBack, state, sessionManager) {
                    // Enter submits the quantity, Escape goes back
                    { event: KeyEvent ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                            // Enter submits the typed quantity through onQtySubmit. The plus icon
                            // calls addItemToCart instead, so these are two separate ViewModel
                            // entry points.
                            viewModel.onQtySubmit()
                            true
                        } else if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                            // Escape leaves the screen through the caller's onBack and is
                            // consumed, so the field does not also handle it.
                            onBack()
                            true
                        } else {
                            false
                        }
                    }
                }),
            trailingContent = { qtyTrailing(viewModel) },
            textAlign       = androidx.compose.ui.text.style.TextAlign.End,
            contentDescription = "Jumlah barang yang ditransfer"
        )
        HorizontalDivider()

        // Keterangan (Opsional)
        CustomInput(
            value         = state.keterangan,
            onValueChange = remember(viewModel) { { onKeteranganChange(viewModel, it) } },
            label         = "Keterangan (opsional)",
            modifier      = Modifier.fillMaxWidth(),
            contentDescription = "Keterangan tambahan transfer stok"
        )

        // Simpan Transfer
        CustomButton(
            text = "SIMPAN TRANSFER",
            onClick = remember(viewModel) { { viewModel.saveTransfer() } },
            icon = Icons.Default.Save,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            isLoading = state.isSaving,
            enabled = state.cartItems.isNotEmpty() && !state.isSaving,
            primaryAction = StrukPalette.primaryAction,
            onPrimaryAction = StrukPalette.onPrimaryAction,
            contentDescription = "Simpan transfer stok"
        )
    }
}

/*
 * Excerpt of the TransferStockScreen file. This part holds the history list's
 * callbacks and item builder. It uses these members declared in other parts of
 * the class:
 *
 * private fun setUrut(urutDelegate: MutableState<String>, s: String)
 * private fun setUrutNaik(urutNaikDelegate: MutableState<Boolean>, z: Boolean)
 */
private fun ignoreBoolean(it: Boolean) { /* no-op */ }

// Stores the newly chosen sort field.
private fun onUrutChange(urutDelegate: MutableState<String>, it: String) {
    // Writing through the MutableState makes any composable that reads urutDelegate recompose with
    // the new sort field.
    setUrut(urutDelegate, it)
}

// Stores the newly chosen sort direction.
private fun onUrutNaikChange(urutNaikDelegate: MutableState<Boolean>, it: Boolean) {
    // Same as the sort field, but for the direction flag held in urutNaikDelegate.
    setUrutNaik(urutNaikDelegate, it)
}

/**
 * Adds one card per visible header, and a placeholder row after them when historyList is empty.
 * Only the card whose id equals expandedItemIdDelegate receives a detail entry. Reading that state
 * inside the item makes a card recompose when it is expanded or collapsed.
 */
private fun LazyListScope.historyListItems(
    listTampil: List<TransaksiHeaderDto>,
    historyList: List<TransaksiHeaderDto>,
    historyDetails: Map<Int, TransaksiDetailDto>?,
    expandedItemIdDelegate: MutableState<Int?>,
    onExpand: (TransaksiHeaderDto) -> Unit,
    onReprint: (TransaksiHeaderDto) -> Unit,
    onEdit: (TransaksiHeaderDto) -> Unit,
    onUndelete: (TransaksiHeaderDto) -> Unit,
    onDelete: (TransaksiHeaderDto) -> Unit
) {
    // Rows come from listTampil, the list being shown, while the empty message below checks
    // historyList instead.
    items(listTampil) { item ->
        val isExpanded = expandedItemIdDelegate.value == item.id
        // Each card action calls its callback with this card's header. The card itself does not
        // change the expansion or the list.
        HistoryItemCardV2(
            item = item,
            detail = if (isExpanded) (historyDetails?.get(item.id)) else null,
            isExpanded = isExpanded,
            index = listTampil.indexOf(item) + 1,
            onExpand = { onExpand(item) },
            onReprint = { onReprint(item) },
            onEdit = { onEdit(item) },
            onUndelete = { onUndelete(item) },
            onDelete = { onDelete(item) }
        )
    }
    // The message depends on historyList alone. If historyList has entries but listTampil is
    // empty, no rows and no message are shown.
    if (historyList.isEmpty()) {
        item {
            Text(
                "Tidak ada transfer stock untuk filter ini",
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                color = androidx.compose.ui.graphics.Color(0xFF94A3B8)
            )
        }
    }
}

// ── Penangan dan isi kecil yang dipanggil form dan daftar di atas ───────────

/** Label lokasi pilihan (nama, atau kode bila tak bernama) → kode lokasinya. */
private fun kodeLokasiDariLabel(state: TransferStockState, label: String): String? =
    state.lokasiModels.firstOrNull { it.nama.ifBlank { it.kode } == label }?.kode

/**
 * An unmatched label returns null, and then the ViewModel is not called, so the stored origin
 * stays unchanged.
 */
private fun onLokasiAsalChange(state: TransferStockState, viewModel: TransferStockViewModel, label: String) {
    // kodeLokasiDariLabel uses firstOrNull, so when two locations share a name the first one in
    // lokasiModels always wins.
    kodeLokasiDariLabel(state, label)?.let(viewModel::onLokasiAsalChange)
}

/**
 * Same label-to-code lookup as the origin handler, applied to the destination. An unknown label
 * leaves lokasiTujuan unchanged.
 */
private fun onLokasiTujuanChange(state: TransferStockState, viewModel: TransferStockViewModel, label: String) {
    kodeLokasiDariLabel(state, label)?.let(viewModel::onLokasiTujuanChange)
}

/**
 * These four handlers forward the raw text unchanged. No trimming or parsing happens here.
 */
private fun onKodeInputChange(viewModel: TransferStockViewModel, it: String) = viewModel.onKodeChange(it)
private fun onSatuanChange(viewModel: TransferStockViewModel, it: String) = viewModel.onSatuanChange(it)
private fun onQtyChange(viewModel: TransferStockViewModel, it: String) = viewModel.onQtyChange(it)
private fun onKeteranganChange(viewModel: TransferStockViewModel, it: String) = viewModel.onKeteranganChange(it)

/** Teks yang diketik di kotak satuan hanya menyaring pilihan; pilihan baru dilaporkan lewat onValueChange. */
@Suppress("UNUSED_PARAMETER")
private fun onSatuanTextChange(viewModel: TransferStockViewModel, it: String) {}

/**
 * Two trailing icon buttons for the item-code field. Both flags are only ever set to true here.
 * The search icon shares its flag with the F5 handler, so both open the same item search.
 */
@Composable
private fun kodeBarangTrailing(showScanner: MutableState<Boolean>, showCariBarang: MutableState<Boolean>) {
    Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.trailingIconGap), verticalAlignment = Alignment.CenterVertically) {
        CustomIconButton(imageVector = Icons.Default.QrCode, onClick = { showScanner.value = true }, contentDescription = "Scan barcode", tooltip = "Scan barcode barang")
        CustomIconButton(imageVector = Icons.Default.Search, onClick = { showCariBarang.value = true }, contentDescription = "Cari", tooltip = "Cari barang (F5)")
    }
}

/**
 * Trailing plus button on the quantity field. It adds the current item to the cart through
 * addItemToCart, not through the Enter path.
 */
@Composable
private fun qtyTrailing(viewModel: TransferStockViewModel) {
    CustomIconButton(imageVector = Icons.Default.AddCircle, onClick = { viewModel.addItemToCart() }, contentDescription = "Tambah barang", tint = MaterialTheme.colorScheme.primary)
}

/** Barang aktif: nama, kode dan stoknya di lokasi asal. */
@Composable
private fun konversiContent(state: TransferStockState) {
    // Shows the item name in bold, then one small line with the code, the stock formatted with
    // thousand separators, and the unit. A null unit is shown as an empty string.
    Column(Modifier.padding(8.dp)) {
        Text(state.activeBarang.nama, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        Text("Kode: ${state.activeBarang.kode} · Stok: ${formatThousandSeparator(state.activeBarang.stok)} ${state.activeBarang.satuan.orEmpty()}", style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * These setters write the new value straight into the caller's MutableState. They are the only
 * writes behind onUrutChange and onUrutNaikChange.
 */
private fun setUrut(urutDelegate: MutableState<String>, s: String) { urutDelegate.value = s }
private fun setUrutNaik(urutNaikDelegate: MutableState<Boolean>, z: Boolean) { urutNaikDelegate.value = z }
