/*
 * Renders the sales screen's top-bar pieces and every dialog, sheet and modal it can show. Each
 * piece reads a PenjualanState snapshot, passed in as s or state. User actions go back to
 * PenjualanViewModel, either through its named methods or by replacing vm.state with a copy that
 * changes one field. Most dialogs open when a flag in that state is true, so the view model shows
 * or hides them by flipping the flag. The order picker is the exception: its flag is a
 * MutableState owned by the caller. The internal top-bar functions are thin wrappers over the
 * private composables.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.theme.isianTegas
import androidx.compose.foundation.layout.Row
import snr.keikopos.feature.transaksi.penjualan.ui.EditItemModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindBarangModal
import snr.keikopos.feature.transaksi.penjualan.ui.FindCustomerModal
import snr.keikopos.feature.transaksi.penjualan.ui.SalesOrderListMode
import snr.keikopos.feature.transaksi.penjualan.ui.SalesOrderListView
import snr.keikopos.feature.transaksi.penjualan.ui.SipnapFormModal
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.DialogType
import snr.keikopos.services.ReportViewer

// Composables for the sales screen's top bar: the document title with its
// transaction number, the back button and the action strip.

// Transaction number, followed by the source sales order when there is one.
@Composable
private fun SubtitleText(state: PenjualanState) {
    // noTrx always comes first, and the separator with "dari SO" is added only when sourceNoOrder
    // is non-null; for example noTrx "PJ-001" with sourceNoOrder "SO-7" gives "PJ-001  ·  dari SO
    // SO-7".
    val subtitleTopBar = buildString {
        append(state.noTrx)
        state.sourceNoOrder
            ?.let { append("  ·  dari SO ${it}") }
    }
    // One unwrapped line with an ellipsis, so a long transaction or order number cannot make the
    // top bar taller.
    Text(
        text = subtitleTopBar,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        color = MaterialTheme.colorScheme.primary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Shows the title and subtitle chip only when isDesktop is false; on desktop it emits nothing at
 * all.
 */
@Composable
private fun DocumentHeader(
    isDesktop: Boolean,
    judulDokumen: String,
    state: PenjualanState,
) {
    if (!isDesktop) {
        Column(
            modifier = Modifier
                .widthIn(min =
                    if (CommonUiDimens.isWideScreen) 240.dp else 0.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = judulDokumen,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Draws the subtitle as a small chip with a background taken from primaryContainer
            // passed through isianTegas.
            Surface(
                shape = MaterialTheme.shapes.extraSmall,
                color = MaterialTheme.colorScheme.primaryContainer
                    .isianTegas(),
                modifier = Modifier.padding(top = 2.dp),
            ) {
                SubtitleText(state)
            }
        }
    }
}

/**
 * Back arrow whose tooltip and accessibility description are both "Kembali"; handleBack is called
 * unchanged on click.
 */
@Composable
private fun BackButton(handleBack: () -> Unit) {
    CustomIconButton(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBackIos,
        onClick = handleBack,
        contentDescription = "Kembali",
        tooltip = "Kembali",
    )
}

/**
 * Only runs the supplied action strip inside the row scope; it adds no layout of its own.
 */
@Composable
private fun RowScope.TopAppBarActions(stripPintasan: @Composable () -> Unit) {
    stripPintasan()
}

// Closes the order picker and loads the chosen order into the cart.
private fun onOrderPicked(vm: PenjualanViewModel, showOrderPicker: MutableState<Boolean>, noOrder: String) {
	// The picker flag is set to false before the order is loaded, so the sheet is already closing
	// when loadOrderIntoCart runs.
	showOrderPicker.value = false
	vm.loadOrderIntoCart(noOrder)
}

/**
 * Body text of the leave-without-saving dialog, naming the unsaved order by s.noTrx.
 */
@Composable
private fun unsavedDraftWarning(s: PenjualanState) {
	Text(
		"Dokumen SO ${s.noTrx} belum disimpan. Item yang sudah diinput akan hilang (stok dan jurnal tidak terpengaruh)."
	)
}

/**
 * Runs applyItemQuantities in the view model's scope, so this returns right away without waiting
 * for the update; each map value is a quantity keyed by a string.
 */
private fun onItemsConfirmed(vm: PenjualanViewModel, items: Map<String, Double>) {
	vm.scope.launch {
		vm.applyItemQuantities(items)
	}
}

/**
 * Same pattern as onItemsConfirmed, but applies prices through applyItemPrices.
 */
private fun onItemsPriceConfirmed(vm: PenjualanViewModel, items: Map<String, Double>) {
	vm.scope.launch {
		vm.applyItemPrices(items)
	}
}

@Composable
private fun ColumnScope.customerSheetContent(vm: PenjualanViewModel) {
	// remember(vm) keeps one bound reference while vm stays the same, so CustomerScreen is not
	// handed a new lambda on each recomposition.
	val closeSheet = remember(vm) { vm::closeCustomerSheet }
	CustomerScreen(closeSheet, false)
}

/**
 * Pays first, then closes the postpaid list.
 */
private fun onPayPostpaid(vm: PenjualanViewModel, item: MopulPostpaidModel) {
	vm.payPostpaid(item)
	vm.closePostpaidList()
}

private fun onInquiryUlang(vm: PenjualanViewModel, item: MopulPostpaidModel) {
	vm.inquiryUlang(item)
}

/**
 * Short alias for formatThousandSeparator, used by the batch, variant and unit labels below.
 */
private fun Double.formatThousands(): String {
	return formatThousandSeparator()
}

@Composable
private fun voidPreviewContent(
	preview: VoidPreviewData,
	s: PenjualanState,
	vm: PenjualanViewModel,
	voidReasonFocusRequester: FocusRequester,
) {
	Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
		// A voidType of exactly "VOID" is labelled "Transaksi"; any other value is labelled
		// "Draft".
		Text("${if (preview.voidType == "VOID") "Transaksi" else "Draft"}: ${preview.noTrx}")
		Text("Total: ${preview.total.formatCurrency()}")
		Text("Item: ${preview.totalItem}")
		// The customer line appears only when the name is neither null nor blank.
		if (!preview.namaCustomer.isNullOrBlank()) {
			Text("Customer: ${preview.namaCustomer}")
		}
		HorizontalDivider()
		// Remembered for the same reason as closeSheet in customerSheetContent: the input gets a
		// stable callback.
		val updateVoidReason = remember(vm) { vm::updateVoidReason }
		// Bound to s.voidReason. The caller supplies the focus requester so it stays the same
		// object across recompositions of the dialog.
		CustomInput(
			value = s.voidReason,
			onValueChange = updateVoidReason,
			label = "Alasan* (min 3 karakter)",
			focusRequester = voidReasonFocusRequester,
			placeholder = "Alasan pembatalan transaksi (minimal 3 karakter)",
			modifier = Modifier.fillMaxWidth(),
		)
	}
}

// ── Bagian bar atas dan dialog layar kasir ─────────────────────────────────────

@Composable
internal fun topBarTitle(isDesktop: Boolean, judulDokumen: String, state: PenjualanState) = DocumentHeader(isDesktop, judulDokumen, state)

@Composable
internal fun topBarNavigation(handleBack: () -> Unit) = BackButton(handleBack)

/**
 * with(rowScope) makes rowScope the receiver, which the private RowScope extension needs; the
 * strip is then called with that same scope.
 */
@Composable
internal fun topBarActions(rowScope: RowScope, stripPintasan: @Composable (RowScope) -> Unit) =
    with(rowScope) { TopAppBarActions { stripPintasan(rowScope) } }

/**
 * Calls the strip directly, without the TopAppBarActions wrapper.
 */
@Composable
internal fun commonTopBarActions(stripPintasan: @Composable (RowScope) -> Unit, rowScope: RowScope) = stripPintasan(rowScope)

/**
 * Both setters only assign the given value to the given state, and do nothing else.
 */
internal fun setShowOrderPicker(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowAktifkanPpobPpob(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Daftar pilihan sederhana (batch, varian, unit). */
@Composable
private fun PilihanDialog(judul: String, pilihan: List<String>, onPilih: (Int) -> Unit, onTutup: () -> Unit) {
	// The only button is "Tutup", which calls onTutup. Each option becomes a full-width outlined
	// button.
	CustomDialog(title = judul, onDismiss = onTutup, dismissText = "Tutup", buttonCount = 1) {
		// onPilih receives the index into pilihan, not into the caller's source list, so a caller
		// that puts extra entries first must shift the index.
		pilihan.forEachIndexed { i, teks -> CustomOutlinedButton(teks, { onPilih(i) }, Modifier.fillMaxWidth()) }
	}
}

/**
 * Semua dialog layar kasir: cari barang/pelanggan, ubah item, batch/varian/unit, pending, batal,
 * kembalian, bayar kurang, stok kosong, void + PIN supervisor, SIPNAP, keluar SO, cetak SO dan
 * pilih/riwayat SO. [onLeave] menutup layar.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun PenjualanDialogs(s: PenjualanState, vm: PenjualanViewModel, showOrderPicker: MutableState<Boolean>, onLeave: () -> Unit) {
	// The flag itself is passed as the first argument, so the modal stays in composition and its
	// own visibility follows isFindBarangVisible.
	FindBarangModal(s.isFindBarangVisible, s.selectedLokasi, vm::closeFindBarang, { vm.onBarangSelectedFromModal(it) }, query = s.findBarangQuery)
	FindCustomerModal(s.isFindCustomerVisible, vm::closeFindCustomer) { vm.pilihCustomer(it) }
	snr.keikopos.feature.transaksi.penjualan.ui.MopulPrepaidListModal(
		s.isPrepaidListVisible, s.prepaidList, { vm.onPrepaidSelected(it) }, onReprint = { vm.reprintPrepaid(it) },
		onCekStatus = { vm.cekStatusPrepaid(it) }, onDelete = { vm.hapusPrepaid(it) }, onRestore = { vm.pulihkanPrepaid(it) },
		onClose = { vm.closePrepaidList() }, isLoading = s.isFetchingPrepaidList,
	)
	snr.keikopos.feature.transaksi.penjualan.ui.MopulPostpaidListModal(
		s.isPostpaidListVisible, s.postpaidList, { vm.onPostpaidSelected(it) }, onCekStatus = { vm.checkPostpaidStatus(it) },
		onPay = { vm.payPostpaid(it) }, onCekUlang = { vm.inquiryUlang(it) }, onClose = { vm.closePostpaidList() },
		isLoading = s.isFetchingPostpaidList,
	)
	if (s.isAddCustomerVisible) {
		CommonResponsiveSheet(visible = true, onDismissRequest = vm::closeCustomerSheet, heightFraction = 0.85f) { customerSheetContent(vm) }
	}
	// getOrNull makes an out-of-range editItemIndex, such as -1, give null, and the modal below
	// then stays hidden.
	val item = s.cartItems.getOrNull(s.editItemIndex)
	// The unit choices are the item's satuan2, if any, followed by the units of the multi-prices,
	// with duplicates removed; for example satuan2 "BOX" with multi-price units PCS and BOX gives
	// BOX, PCS. The qty, price, discount and location edits each copy vm.state with one field
	// changed.
	EditItemModal(
		visible = s.isEditItemVisible && item != null, item = item, qtyValue = s.editQtyInput, hargaValue = s.editHargaInput,
		discountValue = s.editDiscountInput, satuanValue = s.editSatuanInput, lokasiValue = s.editLokasiInput,
		autoDisc = s.autoDisc, availableSatuans = (listOfNotNull(item?.satuan2) + s.selectedBarangMultiPrices.mapNotNull { it.satuan }).distinct(),
		availableLokasis = s.availableLokasi, flexiblePrice = s.flexiblePrice, manualPrice = s.manualPrice,
		onQtyChange = { vm.state = vm.state.copy(editQtyInput = it) },
		onHargaChange = { vm.state = vm.state.copy(editHargaInput = it) },
		onDiscountChange = { vm.state = vm.state.copy(editDiscountInput = it) },
		onSatuanChange = vm::onEditSatuanChange,
		onLokasiChange = { vm.state = vm.state.copy(editLokasiInput = it) },
		onSave = vm::saveEditItem, onClose = vm::closeEditItem,
	)
	// Entry 0 is "Tanpa batch", and the callback subtracts 1. Index 0 therefore looks up -1, which
	// gives null, and pilihBatch receives two empty strings; index 2 picks
	// batchDialogAvailable[1].
	if (s.showBatchDialog) {
		PilihanDialog("Pilih Batch", listOf("Tanpa batch") + s.batchDialogAvailable.map { "${it.noBatch.orEmpty()} · exp ${it.tglExpired.orEmpty()} · ${it.qty.formatThousands()}" },
			{ i -> s.batchDialogAvailable.getOrNull(i - 1).let { vm.pilihBatch(it?.noBatch.orEmpty(), it?.tglExpired.orEmpty()) } }, vm::closeBatchDialog)
	}
	if (s.showVarianSelector) {
		// Joins nilai1 and nilai2 with " / ", for example "Merah / XL". When both are null the
		// join is blank, so the barcode, or an empty string, is used instead.
		val label = { v: snr.keikopos.db.entities.BarangVarianEntity -> listOfNotNull(v.nilai1, v.nilai2).joinToString(" / ").ifBlank { v.barcode.orEmpty() } }
		// There is no extra first entry here, so the index maps directly into varianOptions; the
		// same label is passed to pilihVarian.
		PilihanDialog("Pilih Varian ${s.activeBarang?.nama.orEmpty()}", s.varianOptions.map { "${label(it)} · stok ${it.stok.formatThousands()}" },
			{ i -> s.varianOptions[i].let { vm.pilihVarian(it.id, label(it)) } }, vm::closePilihanBarang)
	}
	if (s.showUnitSelector) {
		// The label uses the unit name, or the barcode when the name is null. pilihUnit receives
		// the same fallback name together with the unit's stock.
		PilihanDialog("Pilih Unit ${s.activeBarang?.nama.orEmpty()}", s.unitOptions.map { "${it.nama ?: it.barcode} · ${it.stok.formatThousands()}" },
			{ i -> s.unitOptions[i].let { vm.pilihUnit(it.id, it.nama ?: it.barcode, it.stok) } }, vm::closePilihanBarang)
	}
	if (s.isPendingVisible) {
		// Half-width dialog listing the held transactions; "Tidak ada transaksi pending" is shown
		// when the list is empty.
		CustomDialog(title = "Transaksi Pending (F9)", onDismiss = vm::closePendingList, dismissText = "Tutup", buttonCount = 1, widthFactor = 0.5f) {
			if (s.pendingList.isEmpty()) Text("Tidak ada transaksi pending")
			// For each pending transaction, "Lanjutkan" resumes it and "Batal" starts the void
			// flow with the kind "pending".
			s.pendingList.forEach { h ->
				Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
					// A null total is shown as 0.
					Text("${h.noTrx} · ${h.namaCustomer.orEmpty()} · ${formatCurrency(h.total ?: 0.0)}", Modifier.weight(1f))
					CustomOutlinedButton("Lanjutkan", { vm.resumePending(h) })
					CustomOutlinedButton("Batal", { vm.requestVoid(h, "pending") })
				}
			}
		}
	}
	if (s.isConfirmCancelVisible) {
		CustomDialog(
			title = "Batalkan transaksi?", message = "Semua item di keranjang akan dihapus.", type = DialogType.WARNING,
			confirmText = "Ya, Batalkan", onConfirm = { vm.dismissCancel(); vm.batalkanTransaksi(); if (s.confirmCancelShouldClose) onLeave() },
			dismissText = "Tidak", onDismiss = vm::dismissCancel,
		)
	}
	if (s.showChangeModal) {
		// Either button, or dismissing, calls closeChangeModal; the amount shown is lastChange.
		CustomDialog(title = "Transaksi tersimpan", message = "Kembalian: Rp ${formatCurrency(s.lastChange)}", confirmText = "OK",
			onConfirm = vm::closeChangeModal, onDismiss = vm::closeChangeModal, buttonCount = 1, defaultFocusButton = 1)
	}
	if (s.showUnderpaidConfirmation) {
		// kembali is negative when the customer pays too little, so negating it shows the
		// shortfall as a positive amount; for example kembali -5000 shows Rp 5000.
		CustomDialog(
			title = "Pembayaran kurang", message = "Kekurangan Rp ${formatCurrency(-s.kembali)} dicatat sebagai piutang ${s.customerNama}. Lanjut simpan?",
			type = DialogType.QUESTION, confirmText = "Simpan", onConfirm = { vm.confirmUnderpaid() }, onDismiss = vm::dismissUnderpaid,
		)
	}
	if (s.showStokKosongConfirm) {
		// Confirming answers true and any dismissal answers false, so closing the dialog counts as
		// not selling.
		CustomDialog(title = "Stok tidak cukup", message = s.stokKosongConfirmMessage, type = DialogType.WARNING, confirmText = "Tetap Jual",
			onConfirm = { vm.jawabStokKosong(true) }, onDismiss = { vm.jawabStokKosong(false) })
	}
	// Copying into a local val lets preview be smart-cast to non-null inside the if.
	val preview = s.voidPreview
	if (s.showVoidReasonDialog && preview != null) {
		// remember keeps one FocusRequester for as long as the dialog stays in composition.
		val alasanFokus = remember { FocusRequester() }
		// Dismissing calls dismissVoid, the same call the supervisor dialog uses.
		CustomDialog(title = "Batalkan Nota", type = DialogType.CRITICAL, confirmText = "Lanjut", onConfirm = { vm.submitVoidReason() }, onDismiss = vm::dismissVoid) {
			voidPreviewContent(preview, s, vm, alasanFokus)
		}
	}
	if (s.showSupervisorPinDialog) {
		CustomDialog(title = "Persetujuan Supervisor", confirmText = "Setujui", onConfirm = { vm.submitSupervisorPin() }, onDismiss = vm::dismissVoid) {
			// Plain user field, then a password field masked by isPassword; the error line appears
			// only when supervisorPinError is non-null.
			CustomInput(value = s.supervisorPinInput, onValueChange = vm::onSupervisorPinChange, label = "User supervisor", modifier = Modifier.fillMaxWidth())
			CustomInput(value = s.supervisorPasswordInput, onValueChange = vm::onSupervisorPasswordChange, label = "Password", isPassword = true, modifier = Modifier.fillMaxWidth())
			s.supervisorPinError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
		}
	}
	// narcoticNames calls namaObatSipnap only while the form is visible and uses an empty list
	// otherwise. Every field edit copies vm.state with one sipnap field changed, and isSaving
	// follows the general isLoading flag.
	SipnapFormModal(
		visible = s.showSipnapForm,
		namaPasien = s.sipnapNamaPasien, onNamaPasienChange = { vm.state = vm.state.copy(sipnapNamaPasien = it) },
		nik = s.sipnapNIK, onNikChange = { vm.state = vm.state.copy(sipnapNIK = it) },
		alamat = s.sipnapAlamat, onAlamatChange = { vm.state = vm.state.copy(sipnapAlamat = it) },
		dokter = s.sipnapDokter, onDokterChange = { vm.state = vm.state.copy(sipnapDokter = it) },
		noSIP = s.sipnapNoSIP, onNoSipChange = { vm.state = vm.state.copy(sipnapNoSIP = it) },
		asalResep = s.sipnapAsalResep, onAsalResepChange = { vm.state = vm.state.copy(sipnapAsalResep = it) },
		asalResepOptions = s.sipnapAsalResepOptions, error = s.sipnapError,
		narcoticNames = if (s.showSipnapForm) vm.namaObatSipnap() else emptyList(),
		onConfirm = vm::confirmSipnapForm, onClose = vm::closeSipnapForm, isSaving = s.isLoading,
	)
	if (s.soShowLeaveConfirm) {
		// Confirming clears the leave flag first and then calls onLeave.
		CustomDialog(title = "Keluar tanpa menyimpan?", type = DialogType.WARNING, confirmText = "Keluar",
			onConfirm = { vm.dismissLeaveSalesOrder(); onLeave() }, onDismiss = vm::dismissLeaveSalesOrder) { unsavedDraftWarning(s) }
	}
	// The report viewer shows whenever soPrintHtml is non-null; closing it calls
	// closeSalesOrderDocument.
	s.soPrintHtml?.let { html -> ReportViewer(html) { vm.closeSalesOrderDocument() } }
	// Visibility comes from the caller's MutableState rather than the view model, so dismissing
	// the sheet just sets it back to false.
	if (showOrderPicker.value) {
		CommonResponsiveSheet(visible = true, onDismissRequest = { showOrderPicker.value = false }, heightFraction = 0.85f) {
			// weight(1f) lets the list fill the height left in the sheet's column; a picked order
			// goes through onOrderPicked.
			SalesOrderListView(mode = SalesOrderListMode.PICK_OPEN, onPickOrder = { onOrderPicked(vm, showOrderPicker, it.noOrder) }, modifier = Modifier.fillMaxWidth().weight(1f))
		}
	}
	// The history sheet appears only in order mode. Both actions toggle the history off first,
	// then load the chosen order or start a new one.
	if (s.isOrderMode && s.showOrderHistory) {
		CommonResponsiveSheet(visible = true, onDismissRequest = vm::toggleOrderHistory, heightFraction = 0.85f) {
			SalesOrderListView(
				mode = SalesOrderListMode.LIST, currentOrderNo = s.noTrx, modifier = Modifier.fillMaxWidth().weight(1f),
				onPickOrder = { vm.toggleOrderHistory(); vm.loadSalesOrder(it.noOrder) },
				onNewOrder = { vm.toggleOrderHistory(); vm.newSalesOrderDocument() },
			)
		}
	}
}
