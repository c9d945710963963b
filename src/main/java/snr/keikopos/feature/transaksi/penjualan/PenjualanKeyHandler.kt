/*
 * Turns key presses on the sales screen into view-model calls, focus moves and dialog flags.
 * PenjualanKeyHandler is a function object: the screen builds it with the state, the
 * history-browsing flag, focus requesters and callbacks, then passes each KeyEvent to it. It
 * returns true when the event is used, so other handlers do not see it. Plus and Equals are
 * handled before the KeyDown filter, and every other key acts only on KeyDown. Most actions do
 * nothing while history is being browsed, and several function keys return false in order mode so
 * the event passes on.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import snr.keikopos.feature.transaksi.penjualan.PenjualanState.FocusTarget
import snr.keikopos.feature.transaksi.penjualan.ui.lanjutBank
import snr.keikopos.feature.transaksi.penjualan.ui.lanjutMetodeBayar

/**
 * Handler keyboard shortcut Penjualan (Point of Sale).
 *
 * Lambda-lambda screen-spesifik (requestFocus focus-requester, callback close
 * screen) di-inject lewat constructor.
 *
 * OUTPUT: `Boolean` — `true` bila event dikonsumsi.
 */
internal class PenjualanKeyHandler(
    private val isBrowsingHistory: Boolean,
    private val viewModel: PenjualanViewModel,
    private val showPpobPanel: Boolean,
    private val noHpFocusRequester: FocusRequester,
    private val currentTipeUsaha: String,
    private val state: PenjualanState,
    private val customerFocusRequester: FocusRequester,
    private val bukaCashDrawer: () -> Unit,
    private val discAkhirFocusRequester: FocusRequester,
    private val cashFocusRequester: FocusRequester,
    private val simpanFocusRequester: FocusRequester,
    private val cetakFocusRequester: FocusRequester,
    private val pendingFocusRequester: FocusRequester,
    private val satuanFocusRequester: FocusRequester,
    private val hargaFocusRequester: FocusRequester,
    private val discFocusRequester: FocusRequester,
    /** Boleh null (Esc fallback ke onBack). */
    private val requestClose: MutableState<Boolean>?,
    private val onBack: () -> Unit,
    private val showResepSheet: MutableState<Boolean>,
    private val showOrderPicker: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    /**
     * Reads only the state and flags given to the constructor. Within when, the first key branch
     * that matches decides the result, and the else branch returns false.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // (+) / NumPad+ / = → Edit item terakhir di keranjang.
        // Dicek sebelum early-return KeyUp agar KeyUp tombol ini ikut dikonsumsi.
        val isPlusKey = event.key == Key.NumPadAdd || event.key == Key.Plus || event.key == Key.Equals
        // Returns true on KeyDown, KeyUp and while browsing history alike, so these keys never
        // reach a text field. Only a KeyDown outside history opens the item editor.
        if (isPlusKey) {
            if (event.type == KeyEventType.KeyDown && !isBrowsingHistory) {
                viewModel.openEditTopItem()
            }
            return true
        }

        // From here on, KeyUp and other event types return false and pass on to other handlers.
        if (event.type != KeyEventType.KeyDown) return false

        return when (event.key) {
            // Ctrl+P → fokus panel PPOB (hanya bila showPpobPanel).
            Key.P -> {
                // Without Ctrl, or when the panel is hidden, this returns false, so a plain "P"
                // still reaches the focused field.
                if (event.isCtrlPressed && !isBrowsingHistory && showPpobPanel) {
                    noHpFocusRequester.requestFocus(); true
                } else false
            }
            // Ctrl+R → buka preview Resep (APOTEK/MANUFAKTUR/RETAIL only).
            Key.R -> {
                // currentTipeUsaha must equal one of these exact, case-sensitive strings. For
                // example, "apotek" in lower case does not match, and the key falls through as
                // unused.
                if (event.isCtrlPressed && !isBrowsingHistory && currentTipeUsaha in listOf("APOTEK", "MANUFAKTUR", "RETAIL")) {
                    showResepSheet.value = true; true
                } else false
            }
            // Ctrl+B → Atur Batch item terakhir di keranjang.
            Key.B -> {
                if (event.isCtrlPressed && !isBrowsingHistory
                    && state.cartItems.isNotEmpty()
                    && currentTipeUsaha in listOf("APOTEK", "MANUFAKTUR", "RETAIL")
                ) {
                    // size - 1 is the last cart row. With 3 items the index is 2. The isNotEmpty
                    // check keeps the index from becoming -1.
                    viewModel.openBatchDialog(state.cartItems.size - 1); true
                } else false
            }
            // Del → hapus item terakhir di keranjang
            Key.Delete -> {
                if (!isBrowsingHistory && state.cartItems.isNotEmpty()) {
                    // Whenever the cart has items and history is not being browsed, Delete is
                    // consumed here. It then removes the last row and never reaches the focused
                    // field.
                    viewModel.removeCartItem(state.cartItems.size - 1); true
                } else false
            }
            Key.F1 -> {
                // In order mode F1 toggles the order history. Otherwise it behaves exactly like
                // F7.
                if (state.isOrderMode) { viewModel.toggleOrderHistory(); true }
                else {
                    // Mode retail: F1 = toggle Riwayat Nota (sama persis dgn F7).
                    // Leaving history clears the loaded note, so an old transaction does not stay
                    // in the inputs.
                    if (state.showHistory) viewModel.tutupRiwayat() else viewModel.toggleHistory(); true
                }
            }
            // Returns true even while browsing history, even though nothing is called then.
            Key.F2 -> { if (!isBrowsingHistory) viewModel.confirmCancel(false); true }
            Key.F3 -> {
                // Edit item terakhir di bawah cart.
                if (!isBrowsingHistory) viewModel.openEditTopItem()
                true
            }
            Key.F4 -> {
                if (!isBrowsingHistory) {
                    // Works in two steps. The first F4 moves focus to the customer field, and a
                    // second F4 while it is focused opens the customer search.
                    if (state.activeFocus == FocusTarget.Customer) viewModel.openFindCustomer()
                    else customerFocusRequester.requestFocus()
                }
                true
            }
            Key.F5 -> { if (!isBrowsingHistory) viewModel.openFindBarang(); true }
            Key.F6 -> {
                // In order mode F6 returns false, and F7, F8, F9 and F12 below do the same. The
                // key is left unused there.
                if (state.isOrderMode) false
                else {
                    if (!isBrowsingHistory) bukaCashDrawer()
                    true
                }
            }
            Key.F7 -> {
                if (state.isOrderMode) false
                else {
                    if (state.showHistory) viewModel.tutupRiwayat() else viewModel.toggleHistory(); true
                }
            }
            Key.F8 -> {
                if (state.isOrderMode) false
                else {
                    if (!isBrowsingHistory) showOrderPicker.value = true
                    true
                }
            }
            Key.F9 -> {
                if (state.isOrderMode) false
                else {
                    if (!isBrowsingHistory) viewModel.openPendingList()
                    true
                }
            }
            Key.F10 -> {
                if (!isBrowsingHistory) {
                    // In order mode F10 saves the sales order without printing. Otherwise it saves
                    // the pending transaction using that method's default arguments.
                    if (state.isOrderMode) viewModel.saveSalesOrder(shouldPrint = false)
                    else viewModel.savePendingTransaction()
                }
                true
            }
            Key.F11 -> { if (!isBrowsingHistory) discAkhirFocusRequester.requestFocus(); true }
            Key.F12 -> {
                if (state.isOrderMode) false
                else {
                    if (!isBrowsingHistory) cashFocusRequester.requestFocus()
                    true
                }
            }
            // Left and Right move among the Simpan, Cetak and Pending buttons. Any other focus
            // returns false, so the arrows keep their normal behaviour inside text fields.
            Key.DirectionLeft -> {
                if (!isBrowsingHistory) {
                    when (state.activeFocus) {
                        FocusTarget.Cetak -> { simpanFocusRequester.requestFocus(); true }
                        FocusTarget.Pending -> { cetakFocusRequester.requestFocus(); true }
                        else -> false
                    }
                } else false
            }
            Key.DirectionRight -> {
                if (!isBrowsingHistory) {
                    when (state.activeFocus) {
                        FocusTarget.Simpan -> { cetakFocusRequester.requestFocus(); true }
                        FocusTarget.Cetak -> {
                            // In order mode Right from Cetak goes back to Simpan instead of
                            // Pending.
                            if (state.isOrderMode) simpanFocusRequester.requestFocus()
                            else pendingFocusRequester.requestFocus()
                            true
                        }
                        else -> false
                    }
                } else false
            }
            // Enter → aksi sesuai field yang sedang fokus
            Key.Enter, Key.NumPadEnter -> {
                // Checked before the history flag, so Enter closes the change modal even while
                // history is being browsed.
                if (state.showChangeModal) {
                    viewModel.closeChangeModal()
                    true
                } else if (!isBrowsingHistory) {
                    when (state.activeFocus) {
                        FocusTarget.Simpan -> {
                            if (state.isOrderMode) viewModel.saveSalesOrder(shouldPrint = false)
                            else viewModel.savePendingTransaction(pendingOnly = false, isPrint = false)
                            true
                        }
                        FocusTarget.Cetak -> {
                            if (state.isOrderMode) viewModel.saveSalesOrder(shouldPrint = true)
                            else viewModel.savePendingTransaction(pendingOnly = false, isPrint = true)
                            true
                        }
                        FocusTarget.Pending -> {
                            if (state.isOrderMode) false
                            else {
                                viewModel.savePendingTransaction(pendingOnly = true)
                                true
                            }
                        }
                        FocusTarget.Kode -> {
                            // An empty code with items in the cart moves to cash payment. For
                            // example, kodeInput "" with 2 items focuses cash, while kodeInput ""
                            // with an empty cart still calls addFromKodeInput.
                            if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
                                cashFocusRequester.requestFocus()
                            } else {
                                viewModel.addFromKodeInput()
                            }
                            true
                        }
                        FocusTarget.Satuan -> {
                            // Tidak dikonsumsi; diteruskan ke handler lain
                            false
                        }
                        FocusTarget.Qty -> {
                            // Unit comes first when units exist and either autoSatuan is off or no
                            // unit is selected yet. For example, with units available, autoSatuan
                            // true and selectedSatuan "PCS", this step is skipped. Price comes
                            // next, then discount when autoDisc is off, and otherwise the item is
                            // added at once.
                            if (state.availableSatuan.isNotEmpty() && (!state.autoSatuan || state.selectedSatuan.isBlank())) {
                                satuanFocusRequester.requestFocus()
                            } else {
                                if (state.manualPrice || (state.flexiblePrice && state.availableHargaOptions.isNotEmpty())) {
                                    hargaFocusRequester.requestFocus()
                                } else if (!state.autoDisc) {
                                    discFocusRequester.requestFocus()
                                } else {
                                    viewModel.addItemToCart()
                                }
                            }
                            true
                        }
                        FocusTarget.Harga -> {
                            // A flexible price with options, and no manual price, returns false so
                            // another handler takes Enter. The other cases follow the same
                            // discount-or-add choice as Qty.
                            if (state.flexiblePrice && !state.manualPrice && state.availableHargaOptions.isNotEmpty()) {
                                // Tidak dikonsumsi; diteruskan ke handler lain
                                false
                            } else {
                                if (!state.autoDisc) discFocusRequester.requestFocus()
                                else viewModel.addItemToCart()
                                true
                            }
                        }
                        // Discount is the last input step, so Enter here adds the item.
                        FocusTarget.Disc -> { viewModel.addItemToCart(); true }
                        FocusTarget.DiscAkhir -> { cashFocusRequester.requestFocus(); true }
                        FocusTarget.Cash -> { viewModel.onCashEnter(); true }
                        FocusTarget.Card -> { viewModel.onCardEnter(); true }
                        // Enter browse option → lanjut ke field berikutnya.
                        FocusTarget.MetodeBayar -> { lanjutMetodeBayar(state)?.let { viewModel.updateFocusTarget(it) }; true }
                        FocusTarget.Bank -> {
                            // When lanjutBank gives null, the elvis branch moves focus to NoKartu.
                            lanjutBank(state)?.let { viewModel.updateFocusTarget(it) }
                            ?: viewModel.updateFocusTarget(FocusTarget.NoKartu)
                            true
                        }
                        // Together with the NoKartu line below, Enter steps from card number to
                        // charge to card.
                        FocusTarget.Charge -> { viewModel.updateFocusTarget(FocusTarget.Card); true }
                        FocusTarget.NoKartu -> { viewModel.updateFocusTarget(FocusTarget.Charge); true }
                        FocusTarget.Customer -> { viewModel.addCustomerFromKodeInput(); true }
                        else -> false
                    }
                } else false
            }
            // Closes one layer per press, in this order: receipt history, order history, then the
            // requestClose flag, or onBack when it is null. Escape is consumed in every case.
            Key.Escape -> {
                when {
                    state.showHistory -> { viewModel.tutupRiwayat(); true }
                    state.showOrderHistory -> { viewModel.toggleOrderHistory(); true }
                    requestClose != null -> { requestClose.value = true; true }
                    else -> { onBack(); true }
                }
            }
            else -> false
        }
    }
}
