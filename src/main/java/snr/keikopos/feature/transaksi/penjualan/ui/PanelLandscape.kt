/*
 * Builds the landscape layout of the sales screen: a shortcut strip, a three-column work area, and
 * an estimate of the payment form's height. The strip's entries change with order mode, with
 * whether the PPOB panel is shown, and with which optional callbacks are supplied. The work area
 * places an optional PPOB card, then the input section over the cart, then a right panel. The
 * right panel subtracts the grand total and full customer card heights from its available height
 * and compares what is left with kebutuhanTinggiPanelBayar to decide whether the customer card is
 * shown compact. All actions go to PenjualanViewModel extension functions, and all display data is
 * read from PenjualanState.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.openEditItem
import snr.keikopos.feature.transaksi.penjualan.openEditTopItem
import snr.keikopos.feature.transaksi.penjualan.removeCartItem
import snr.keikopos.feature.transaksi.penjualan.openFindCustomer
import snr.keikopos.feature.transaksi.penjualan.toggleHistory
import snr.keikopos.feature.transaksi.penjualan.openPendingList
import snr.keikopos.feature.transaksi.penjualan.openFindBarang
import snr.keikopos.feature.transaksi.penjualan.openBatchDialog
import snr.keikopos.feature.transaksi.penjualan.togglePpobExpanded
import snr.keikopos.feature.transaksi.penjualan.toggleOrderHistory
import snr.keikopos.feature.transaksi.penjualan.saveSalesOrder
import snr.keikopos.feature.transaksi.penjualan.confirmCancel
import snr.keikopos.feature.transaksi.penjualan.savePendingTransaction
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.PintasanItem
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.PintasanStrip

/** Dimensi blok UI panel kanan, dipakai untuk memperkirakan kebutuhan tinggi panel bayar */
val tinggiKartuPelangganRingkas = 52.dp
/**
 * Always subtracted at full height when computing the payment panel's room, even though the card
 * may end up drawn compact.
 */
val tinggiKartuPelangganPenuh   = 118.dp
/**
 * Subtracted from the available height only outside order mode, because the grand total card is
 * hidden in order mode.
 */
val tinggiKartuGrandTotal        = 88.dp
/**
 * Counted once per text-field row in kebutuhanTinggiPanelBayar: two rows always, four more for
 * card payment, one more for points.
 */
private val tinggiBarisIsian            = 56.dp // baris isian (TextField)
private val tinggiLabelRingkas          = 20.dp // teks label ringkas
private val tinggiBarisKembali          = 44.dp // baris nilai kembalian
private val tinggiBarisTombol           = 48.dp // baris tombol aksi
private val tinggiJarakBlok             = 8.dp  // jarak antar blok

/**
 * Strip tombol pintasan untuk mode landscape (tablet/desktop); isinya berbeda
 * antara mode order (SO) dan penjualan biasa.
 */
@Composable
fun PenjualanLandscapeActions(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    showPpobPanel: Boolean,
    onNavigateToKasKeluar: () -> Unit,
    onNavigateToKasMasuk: () -> Unit,
    onBukaCashDrawer: () -> Unit,
    onAktifkanPpob: (() -> Unit)? = null,
    onCreateFromOrder: (() -> Unit)? = null
) {
    // The two lists are built fresh on every recomposition, so a change in order mode,
    // showPpobPanel or the callbacks changes the strip immediately; in both lists F3 and Num+ call
    // the same openEditTopItem.
    val pintasan = if (state.isOrderMode) buildList {
        add(PintasanItem("F1",   "Riwayat SO",  MaterialTheme.colorScheme.primary)    { viewModel.toggleOrderHistory() })
        // Cancel passes false to confirmCancel in both modes.
        add(PintasanItem("F2",   "Batal SO",    MaterialTheme.colorScheme.error)      { viewModel.confirmCancel(false) })
        add(PintasanItem("F3",   "Ubah Item",   MaterialTheme.colorScheme.secondary)  { viewModel.openEditTopItem() })
        add(PintasanItem("F4",   "Pelanggan",   MaterialTheme.colorScheme.primary)    { viewModel.openFindCustomer() })
        add(PintasanItem("F5",   "Cari",        MaterialTheme.colorScheme.tertiary)   { viewModel.openFindBarang() })
        add(PintasanItem("F10",  "Simpan SO",   MaterialTheme.colorScheme.primary)    { viewModel.saveSalesOrder(false) })
        add(PintasanItem("Num+", "Edit Item",   MaterialTheme.colorScheme.primary)    { viewModel.openEditTopItem() })
    } else buildList {
        add(PintasanItem("F2",   "Batal",          MaterialTheme.colorScheme.error)     { viewModel.confirmCancel(false) })
        add(PintasanItem("F3",   "Ubah",           MaterialTheme.colorScheme.secondary) { viewModel.openEditTopItem() })
        add(PintasanItem("F4",   "Pelanggan",      MaterialTheme.colorScheme.primary)   { viewModel.openFindCustomer() })
        add(PintasanItem("F5",   "Cari",           MaterialTheme.colorScheme.tertiary)  { viewModel.openFindBarang() })
        // Uses a fixed orange rather than a theme color, so it looks the same in light and dark
        // themes.
        add(PintasanItem("F6",   "Buka Cash Drawer", Color(0xFFFF9800))                 { onBukaCashDrawer() })
        add(PintasanItem("F7",   "Riwayat",        MaterialTheme.colorScheme.primary)   { viewModel.toggleHistory() })
        // Added only when the caller supplies onCreateFromOrder, so later entries shift position
        // when it is absent.
        if (onCreateFromOrder != null) add(PintasanItem("F8", "Dari SO", MaterialTheme.colorScheme.tertiary, onCreateFromOrder))
        add(PintasanItem("F9",   "Daftar Pending", MaterialTheme.colorScheme.primary)   { viewModel.openPendingList() })
        add(PintasanItem("F10",  "Pending",        MaterialTheme.colorScheme.secondary) { viewModel.savePendingTransaction() })
        add(PintasanItem("F11",  "Disc Akhir",     MaterialTheme.colorScheme.tertiary)  { discAkhirFocusRequester.requestFocus() })
        add(PintasanItem("F12",  "Bayar",          Color(0xFF41D39B))                   { cashFocusRequester.requestFocus() })
        add(PintasanItem("Num+", "Edit Item",      MaterialTheme.colorScheme.primary)   { viewModel.openEditTopItem() })
        // When the PPOB panel is shown, Ctrl+P focuses the phone field; otherwise an activation
        // entry appears only if onAktifkanPpob is given, and with neither there is no PPOB entry.
        if (showPpobPanel) add(PintasanItem("Ctrl+P", "Nomor HP", MaterialTheme.colorScheme.secondary) { noHpFocusRequester.requestFocus() })
        else if (onAktifkanPpob != null) add(PintasanItem("PPOB", "Aktifkan PPOB", MaterialTheme.colorScheme.tertiary, onAktifkanPpob))
        // A null key means the entry has no shortcut label; these two only invoke navigation
        // callbacks.
        add(PintasanItem(null,  "Kas Keluar",  Color(0xFFFF9800), onNavigateToKasKeluar))
        add(PintasanItem(null,  "Kas Masuk",   Color(0xFF4CAF50), onNavigateToKasMasuk))
    }

    // PintasanStrip receives the entries in insertion order, so order mode shows seven and normal
    // mode between thirteen and fifteen.
    PintasanStrip(pintasan)
}

/**
 * Composable konten kerja mode landscape (tablet/desktop): panel PPOB/utilitas (opsional),
 * area input barang + keranjang, serta panel kanan (grand total, pelanggan, dan form
 * pembayaran atau panel sales order).
 */
@Composable
fun PenjualanLandscapeContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isDesktop: Boolean,
    showPpobPanel: Boolean,
    serviceTFV: TextFieldValue,
    onServiceTFVChange: (TextFieldValue) -> Unit,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    discAkhirFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    metodeBayarFocusRequester: FocusRequester,
    chargeFocusRequester: FocusRequester,
    onShowScanner: () -> Unit,
    onShowCustomerScanner: () -> Unit,
    onOrderCreateFaktur: (() -> Unit)? = null
) {
    val isOrderMode = state.isOrderMode
    // PPOB is suppressed in order mode even when the caller asks for it.
    val showPpob = showPpobPanel && !isOrderMode
    val isPpobCollapsedNarrow = !state.isPpobExpanded
    // Width weights: expanded PPOB splits the row 1.1 : 2 : 1.1; when collapsed, PPOB takes a
    // fixed 56dp and the rest splits 3 : 1.1; without PPOB the row also splits 3 : 1.1.
    val middleWeight = if (showPpob) { if (isPpobCollapsedNarrow) 3f else 2f } else 3f

    Row(
        modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        verticalAlignment = Alignment.Top
    ) {
        if (showPpob) {
            // Title is emptied when collapsed because the card is only 56dp wide.
            val s = if (isPpobCollapsedNarrow) "" else "Utilitas / PPOB"
            val ppobModifier = if (isPpobCollapsedNarrow)
                Modifier.width(56.dp).fillMaxHeight()
            else
                Modifier.weight(1.1f).fillMaxHeight()
            CommonExpandableCard(
                title = s,
                modifier = ppobModifier,
                isExpanded = state.isPpobExpanded,
                onToggle = { viewModel.togglePpobExpanded() },
                isDarkCollapsed = isPpobCollapsedNarrow
            ) {
                PpobContent(state, viewModel, serviceTFV, onServiceTFVChange, noHpFocusRequester)
            }
        }

        Column(modifier = Modifier.weight(middleWeight), verticalArrangement = Arrangement.Top) {
            PenjualanInputSection(
                state, viewModel, true,
                kodeFocusRequester, qtyFocusRequester, hargaFocusRequester,
                discFocusRequester, satuanFocusRequester, cashFocusRequester,
                onShowScanner = onShowScanner
            )
            Spacer(Modifier.height(CommonUiDimens.spacingMd))
            val sessionManager = LocalSessionManager.current
            // Null when there is no current company; null is not in the allowed type list, so
            // batch markers are cleared.
            val curTipe = sessionManager.getCurrentPerusahaan()?.tipeUsaha
            val sumberStok = LocalRepositorySwitcher.current.sumberDataStok
            // Maps cart index to true for rows that have an active batch; remembered so it
            // survives recomposition until the effect replaces it.
            var showBatchMap by remember { mutableStateOf<Map<Int, Boolean>>(emptyMap()) }
            // Tandai baris keranjang yang barangnya punya batch aktif (khusus APOTEK/RETAIL)
            LaunchedEffect(state.cartItems.size, curTipe) {
                // The effect is keyed on cart size and business type, so replacing an item without
                // changing the count does not refresh the markers; for other business types it
                // clears the map and exits.
                if (curTipe !in listOf("APOTEK", "RETAIL")) { showBatchMap = emptyMap(); return@LaunchedEffect }
                // Indexes follow the cart order at the time of the query; for example a cart of A
                // (has an active batch), B (no code), C (only deleted batches) gives {0: true}.
                showBatchMap = state.cartItems.mapIndexedNotNull { idx, item ->
                    val kode = item.kodeBarang ?: return@mapIndexedNotNull null
                    // A failing lookup counts as no batch, so one bad item does not stop the
                    // markers for the other rows.
                    val hasBatch = try {
                        // An active batch is one with isDeleted equal to 0.
                        sumberStok.batchBarang(kode).any { it.isDeleted == 0 }
                    } catch (e: Exception) {
                        false
                    }
                    if (hasBatch) idx to true else null
                }.toMap()
            }
            // Remove, edit and change-batch callbacks all receive the row index, matching the keys
            // of showBatchMap.
            CartList(
                items = state.cartItems,
                onRemove = { idx -> viewModel.removeCartItem(idx) },
                onItemClick = { idx -> viewModel.openEditItem(idx) },
                onGantiBatch = { idx -> viewModel.openBatchDialog(idx) },
                showBatchMap = showBatchMap,
                modifier = Modifier.weight(1f)
            )
        }

        // BoxWithConstraints exposes maxHeight, which the height comparison below needs.
        BoxWithConstraints(modifier = Modifier.weight(1.1f).fillMaxHeight()) {
            val tinggiGrandTotal = if (isOrderMode) 0.dp else tinggiKartuGrandTotal
            // Example: with maxHeight 700dp outside order mode, the room is 700 − 88 − 118 −
            // spacingSm, about 494dp minus spacingSm.
            val ruangUntukPanel = maxHeight - tinggiGrandTotal - tinggiKartuPelangganPenuh - CommonUiDimens.spacingSm
            // In order mode this is 0dp, so the card goes compact only if the room is negative.
            val kebutuhanPanel = kebutuhanTinggiPanelBayar(state, isDesktop, isOrderMode)
            // Kartu pelanggan diringkas bila ruang tersisa tidak cukup untuk panel bayar
            val panelBayarSempit = kebutuhanPanel > ruangUntukPanel

            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                if (!isOrderMode) {
                    GrandTotalCard(state)
                }
                PenjualanCustomerCard(state, viewModel, customerFocusRequester, onShowCustomerScanner, panelBayarSempit)
                // weight(1f) gives this card whatever height the grand total and customer cards
                // leave.
                CommonSurfaceCard(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    if (isOrderMode) {
                        SalesOrderPanel(
                            state = state, viewModel = viewModel,
                            simpanFocusRequester = simpanFocusRequester,
                            cetakFocusRequester = cetakFocusRequester,
                            onCreateFaktur = onOrderCreateFaktur
                        )
                    } else {
                        MobilePaymentSection(
                            state = state,
                            viewModel = viewModel,
                            isDesktop = isDesktop,
                            discAkhirFocusRequester = discAkhirFocusRequester,
                            bankFocusRequester = bankFocusRequester,
                            noKartuFocusRequester = noKartuFocusRequester,
                            cardFocusRequester = cardFocusRequester,
                            cashFocusRequester = cashFocusRequester,
                            simpanFocusRequester = simpanFocusRequester,
                            cetakFocusRequester = cetakFocusRequester,
                            pendingFocusRequester = pendingFocusRequester,
                            metodeBayarFocusRequester = metodeBayarFocusRequester,
                            chargeFocusRequester = chargeFocusRequester,
                            isTabletLeftPanel = false
                        )
                    }
                }
            }
        }
    }
}

/**
 * Adds up fixed row heights for the payment form as it will be drawn for the current state; the
 * result is an estimate compared against the real space, not a measurement.
 */
fun kebutuhanTinggiPanelBayar(state: PenjualanState, isDesktop: Boolean, isOrderMode: Boolean): Dp {
    if (isOrderMode) return 0.dp   // tidak ada form pembayaran
    var tinggi = 0.dp

    // Two input rows separated by one gap are always counted: 56 + 8 + 56 = 120dp.
    tinggi += tinggiBarisIsian

    tinggi += tinggiJarakBlok

    tinggi += tinggiBarisIsian

    // Blok pembayaran non-tunai
    if (state.isCardPayment) {
        // Card payment adds a gap, four input rows and a label: 8 + 56×3 + 20 + 56 = 252dp.
        tinggi += tinggiJarakBlok
        tinggi += tinggiBarisIsian
        tinggi += tinggiBarisIsian
        tinggi += tinggiBarisIsian
        tinggi += tinggiLabelRingkas
        tinggi += tinggiBarisIsian
    }

    // Baris: Point (hanya untuk pelanggan yang boleh mendapat/memakai point)
    val cust = state.customerModel
    // A null nonPoint is treated as points allowed, and a null point balance as zero, so the row
    // appears only for a customer with a positive balance who is not flagged with 1.
    val punyaPoint = cust != null
                && (cust.nonPoint ?: 0) != 1
                && (cust.point ?: 0.0) > 0.0
    if (punyaPoint) {
        tinggi += tinggiJarakBlok
        tinggi += tinggiBarisIsian
    }

    // Baris: label + nilai kembalian
    tinggi += tinggiJarakBlok
    // The change block adds 8 + 20 + 44 = 72dp.
    tinggi += tinggiLabelRingkas
    tinggi += tinggiBarisKembali

    tinggi += tinggiJarakBlok
    // The button row and its gap add 8 + 48 = 56dp.
    tinggi += tinggiBarisTombol

    // Totals: 248dp for plain cash, 312dp with points, 500dp for card, 564dp for card with points.
    return tinggi
}
