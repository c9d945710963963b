/*
 * Runs the cashier's nota lifecycle: loading screen data, resetting or cancelling the current
 * sale, holding payment inputs, saving a nota as pending or final, resuming pending notas and
 * printing receipts. Every function extends PenjualanViewModel and works by replacing its
 * immutable `state` with a modified copy, while slow work runs in `scope`. Both save paths go
 * through simpanTransaksi, which checks the cart and payment, builds the head and detail models
 * from one state snapshot and hands them to executeSaveTransactionBody. A short final payment
 * becomes a confirmation flag first, and confirmUnderpaid re-enters the save with bolehKurang set.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.penjualan.PenjualanState.FocusTarget
import snr.keikopos.feature.transaksi.penjualan.logic.NotaPembayaran
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptItem
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

// Pembayaran, simpan/pending nota, struk dan awal-akhir transaksi kasir.

/** Charge kartu: [persen] persen dari [total], dibulatkan ke rupiah. */
fun hitungChargeKartuKredit(total: Double, persen: Double): Double =
    if (total <= 0.0 || persen <= 0.0) 0.0 else Math.round(total * persen / 100.0).toDouble()

/** Persen charge dari isian ("2,5" atau "2.5"); kosong/tidak sah = 0. */
fun persenChargeDariTeks(teks: String): Double = toDoubleLocale(teks).coerceAtLeast(0.0)

/** Muat awal layar: nomor nota, lokasi, akun EDC dan pengaturan PPN. */
internal fun PenjualanViewModel.loadInitialData() {
    // The job is stored in initialLoadJob. All reads happen in the coroutine, and only the final
    // state write switches to the Main dispatcher.
    initialLoadJob = scope.launch {
        try {
            // Blank location codes are dropped. An empty result keeps the existing availableLokasi
            // in the copy below.
            val lokasi = lokasiRepository.getLokasiList().map { it.kode }.filter { it.isNotBlank() }
            // Only akun rows whose header equals HEADER_AKUN_EDC become bank choices, formatted as
            // "kode - nama". A null nama gives "kode - ".
            val banks = DatabaseHelper.database.akunDao().selectAllList().filter { it.header == HEADER_AKUN_EDC }
                .map { "${it.kodeAkun} - ${it.nama.orEmpty()}" }
            // PPN is on only when ppn_flag, after trimming and lowercasing, is 1, true, ya or y.
            // For example " Y " turns it on, while a missing setting or "0" turns it off.
            val pakaiPpn = AppSettingService().getItem("ppn_flag")?.trim()?.lowercase() in setOf("1", "true", "ya", "y")
            // A new number is generated only when noTrx is blank. The ifBlank is repeated inside
            // the Main block, so a number set in the meantime is kept.
            val nomor = state.noTrx.ifBlank { nomorBaru() }
            // Ditulis di thread layar agar tidak menimpa perubahan fokus/isian yang terjadi bersamaan.
            withContext(Dispatchers.Main) { state = state.copy(
                noTrx = state.noTrx.ifBlank { nomor },
                availableLokasi = lokasi.ifEmpty { state.availableLokasi },
                selectedLokasi = state.selectedLokasi.ifBlank { lokasi.firstOrNull() ?: "" },
                availableBanks = banks,
                tipePpn = if (pakaiPpn) tipePpnAktif() else "NONE",
                ppnRate = if (pakaiPpn) sessionManager.currentPerusahaan?.ppnVal ?: 0.0 else 0.0,
            ) }
        } catch (e: Exception) {
            // On any exception the state is left as it was, and the cashier only sees a danger
            // toast.
            notify("Gagal memuat data awal: ${e.message}", ToastLevel.Danger)
        }
    }
}

/**
 * The akun header value that marks an account as an EDC bank for card payments.
 */
private const val HEADER_AKUN_EDC = 111102

/**
 * The number series depends on isOrderMode: JUAL_ORDER while in order mode, PENJUALAN otherwise.
 */
private fun PenjualanViewModel.nomorBaru(): String =
    IdGenerator.generateTrxNo(if (state.isOrderMode) TransactionType.JUAL_ORDER else TransactionType.PENJUALAN)

/** Kosongkan keranjang, pelanggan dan pembayaran; nota berikutnya dapat nomor baru ([noTrxBaru] bila sudah ada). */
fun PenjualanViewModel.resetTransaction(noTrxBaru: String? = null) {
    // The old state is taken as a snapshot. The new state starts from PenjualanState defaults and
    // carries over only mode, auto-entry and pricing options, panel expansion, location, bank and
    // PPN settings, history and salesman options. Cart, customer, payment inputs and dialogs all
    // return to their defaults.
    val s = state
    // If number generation throws, noTrx becomes empty, and simpanTransaksi generates one again
    // when it saves.
    state = PenjualanState(
        trxMode = s.trxMode,
        noTrx = noTrxBaru ?: runCatching { nomorBaru() }.getOrDefault(""),
        autoQty = s.autoQty, autoSatuan = s.autoSatuan, autoDisc = s.autoDisc, manualPrice = s.manualPrice,
        sellBelowLowest = s.sellBelowLowest, jualStokKosong = s.jualStokKosong, flexiblePrice = s.flexiblePrice,
        isPpobExpanded = s.isPpobExpanded, isCustomerInfoExpanded = s.isCustomerInfoExpanded,
        selectedLokasi = s.selectedLokasi, availableLokasi = s.availableLokasi, availableBanks = s.availableBanks,
        tipePpn = s.tipePpn, ppnRate = s.ppnRate, historyList = s.historyList, showHistory = s.showHistory,
        soSalesmanOptions = s.soSalesmanOptions,
    )
    // Both tier-price maps are cleared here, so price tiers remembered for the old cart lines do
    // not carry into the next nota.
    tierHargaSebelum.clear()
    tierHargaManual.clear()
    // Temp auto-save is switched back on for the fresh transaction.
    tempAutoSaveSuppressed = false
}

/** Batalkan transaksi aktif (F2): tanya dulu; [shouldClose] = tutup layar sesudahnya. */
fun PenjualanViewModel.confirmCancel(shouldClose: Boolean) {
    // An empty cart is reset at once without asking, but only when the screen is not closing. An
    // empty cart with shouldClose still shows the dialog.
    if (state.cartItems.isEmpty() && !shouldClose) { resetTransaction(); return }
    // confirmCancelShouldClose stores the close choice for whatever handles the dialog's answer.
    state = state.copy(isConfirmCancelVisible = true, confirmCancelShouldClose = shouldClose)
}

fun PenjualanViewModel.dismissCancel() { state = state.copy(isConfirmCancelVisible = false) }

/** Ya pada konfirmasi batal: keranjang dibuang beserta snapshot temp-nya. */
fun PenjualanViewModel.batalkanTransaksi() {
    // Deleting the temp snapshot is launched and not awaited, so the reset below goes ahead
    // straight away.
    scope.launch { deleteTempSnapshot() }
    resetTransaction()
    updateFocusTarget(FocusTarget.Kode)
}

fun PenjualanViewModel.onCashInputChange(value: String) { state = state.copy(cashInput = value) }
fun PenjualanViewModel.onCardInputChange(value: String) { state = state.copy(cardInput = value) }
fun PenjualanViewModel.onPointPayInputChange(value: String) { state = state.copy(pointPayInput = value) }
fun PenjualanViewModel.onDiscAkhirInputChange(value: String) { state = state.copy(discAkhirInput = value) }
fun PenjualanViewModel.onChargePersenInputChange(value: String) { state = state.copy(chargePersenInput = value) }
fun PenjualanViewModel.onNomorKartuChange(value: String) { state = state.copy(nomorKartu = value) }
fun PenjualanViewModel.onBankChange(value: String) { state = state.copy(selectedBank = value) }

/** Ganti metode bayar; metode kartu membuka isian kartu yang terisi sisa tagihan. */
fun PenjualanViewModel.onMetodeBayarChange(metode: String) {
    // MetodeBayarJual.pakaiPanelKartu decides whether this method uses the card panel.
    val kartu = MetodeBayarJual.pakaiPanelKartu(metode)
    // A non-card method forces cardInput to "0", so an earlier card amount no longer counts toward
    // bayar.
    state = state.copy(metodeBayar = metode, isCardPayment = kartu, cardInput = if (kartu) state.cardInput else "0")
    // The prefill happens only when the card field is zero or unparsable, so an amount the cashier
    // already typed is kept.
    if (kartu && state.cardInput.toDoubleLocale() <= 0.0) {
        // Example: totalBayar 100000 and cash 30000 give card 70000. Cash of 100000 or more gives
        // 0.
        val sisa = (state.totalBayar - state.cashInput.toDoubleLocale()).coerceAtLeast(0.0)
        state = state.copy(cardInput = formatInputNumber(sisa))
    }
}

/** Enter di isian tunai: lanjut ke tombol simpan & cetak. */
fun PenjualanViewModel.onCashEnter() = updateFocusTarget(FocusTarget.Cetak)

/** Enter di isian kartu: lanjut ke isian tunai untuk sisa pembayaran. */
fun PenjualanViewModel.onCardEnter() = updateFocusTarget(FocusTarget.Cash)

/**
 * A blank customer code or "000" means a walk-in customer, and walk-in customers cannot leave a
 * balance owing.
 */
private fun PenjualanState.pelangganUmum(): Boolean = customerKode.isBlank() || customerKode == "000"

/**
 * Simpan nota: [pendingOnly] = tunda (tanpa bayar dan tanpa gerak stok), selain itu simpan final
 * dan [isPrint] mencetak struk. Bayar kurang hanya boleh untuk pelanggan terdaftar (jadi piutang)
 * setelah dikonfirmasi.
 */
fun PenjualanViewModel.savePendingTransaction(pendingOnly: Boolean = true, isPrint: Boolean = false): Job? =
    simpanTransaksi(pendingOnly, isPrint, bolehKurang = false)

/** Ya pada konfirmasi bayar kurang: simpan sebagai piutang. */
fun PenjualanViewModel.confirmUnderpaid(): Job? {
    // The print choice was stored when the confirmation opened, and it is read before the flag is
    // cleared.
    val cetak = state.shouldPrintAfterConfirm
    state = state.copy(showUnderpaidConfirmation = false)
    // With bolehKurang set, the underpaid check in simpanTransaksi is skipped.
    return simpanTransaksi(pendingOnly = false, isPrint = cetak, bolehKurang = true)
}

fun PenjualanViewModel.dismissUnderpaid() { state = state.copy(showUnderpaidConfirmation = false) }

private fun PenjualanViewModel.simpanTransaksi(pendingOnly: Boolean, isPrint: Boolean, bolehKurang: Boolean): Job? {
    val s = state
    // A save already in progress blocks a second one. Returning null tells the caller that no job
    // was started.
    if (s.isLoading) return null
    if (s.cartItems.isEmpty()) {
        notify("Keranjang masih kosong", ToastLevel.Warning)
        return null
    }
    // A negative kembali means the payment is short. The 0.005 margin absorbs floating-point
    // rounding. Pending saves skip this check because they record no payment.
    if (!pendingOnly && !bolehKurang && s.kembali < -0.005) {
        // Walk-in customers get a toast with the shortfall and focus returns to cash. Registered
        // customers get the underpaid confirmation, which remembers isPrint.
        if (s.pelangganUmum()) {
            notify("Pembayaran kurang Rp ${formatCurrency(-s.kembali)}", ToastLevel.Warning)
            updateFocusTarget(FocusTarget.Cash)
        } else {
            state = s.copy(showUnderpaidConfirmation = true, shouldPrintAfterConfirm = isPrint)
        }
        return null
    }
    // isLoading is set before the coroutine launches, and it is cleared at the end of that
    // coroutine.
    state = s.copy(isLoading = true)
    val cash = s.cashInput.toDoubleLocale()
    val card = s.cardInput.toDoubleLocale()
    val point = s.pointPayInput.toDoubleLocale()
    // Example: total 100000, cash 50000, card 30000 gives kembali -20000. That saves bayar 80000,
    // change 0, sisa 20000 and lunas false. A pending save stores bayar 0, change 0 and the whole
    // total as sisa.
    val bayar = if (pendingOnly) 0.0 else cash + card + point
    val kembali = if (pendingOnly) 0.0 else s.kembali.coerceAtLeast(0.0)
    val sisa = if (pendingOnly) s.totalBayar else (-s.kembali).coerceAtLeast(0.0)
    // An edited nota keeps its own number. Otherwise the current number is used, or a new one if
    // it is blank. The same value fills both id and noTrx.
    val noTrx = s.editNoTrx ?: s.noTrx.ifBlank { nomorBaru() }
    // metodeBayar falls back to NON_TUNAI when any card amount was entered, and to TUNAI
    // otherwise. A blank bank becomes null.
    val head = JualHeadModel(
        id = noTrx, noTrx = noTrx,
        tanggal = s.editTanggal ?: DateTimeUtils.getCurrentDateTimeString(),
        customer = s.customerKode.ifBlank { "000" }, namaCustomer = s.customerNama,
        noOrder = s.sourceNoOrder, total = s.totalBayar, discAkhir = s.discAkhirInput.toDoubleLocale(),
        charge = s.chargeKartu, dpp = s.dpp, ppnRate = s.ppnRate, ppnAmount = s.ppnAmount, bayar = bayar, nonTunai = card, pointPay = point,
        pointGet = 0.0, change = kembali, sisa = sisa, lunas = sisa <= 0.005,
        metodeBayar = s.metodeBayar ?: if (card > 0.0) MetodeBayarJual.NON_TUNAI else MetodeBayarJual.TUNAI,
        bank = s.selectedBank.ifBlank { null }, noBG = s.noBG, tglBG = s.tglBG, jatuhTempoBG = s.jatuhTempoBG,
        bankBG = s.bankBG, userId = s.editUserId ?: sessionManager.userId,
    )
    // Each detail gets the nota number and a 1-based urutan in cart order. It also gets the
    // selected location when the line has none.
    val details = s.cartItems.mapIndexed { i, d -> d.copy(noTrx = noTrx, urutan = i + 1, lokasi = d.lokasi ?: s.selectedLokasi) }
    // All values come from the snapshot `s` taken before the launch, so edits to state during the
    // save do not change what is written.
    return scope.launch {
        executeSaveTransactionBody(
            isPending = pendingOnly, viewModel = this@simpanTransaksi, head = head, details = details,
            isNotUmum = !s.pelangganUmum(), shouldPrint = isPrint, totalNota = s.totalBayar,
            cashTotalInput = cash, cardTotalInput = card, pointsEarned = Ref.DoubleRef(), pointTotalInput = point,
            tunaiDB = NotaPembayaran.tunaiMasukLaci(bayar, card, point, kembali),
        )
        // When the save body has opened the change modal, the sale is reset for the next customer.
        // Because resetTransaction rebuilds state from defaults, the modal flag and lastChange are
        // put back afterwards.
        if (!pendingOnly && state.showChangeModal) {
            val kembalian = state.lastChange
            resetTransaction()
            state = state.copy(showChangeModal = true, lastChange = kembalian)
        }
        // isLoading is cleared once the save body has returned.
        state = state.copy(isLoading = false)
    }
}

/** Setelah nota ditunda: keranjang dikosongkan untuk pelanggan berikutnya. */
fun PenjualanViewModel.onPendingSaved() {
    // The cart is cleared first, then the cashier is told the nota was parked.
    resetTransaction()
    notify("Transaksi disimpan ke daftar pending", ToastLevel.Success)
}

fun PenjualanViewModel.closeChangeModal() {
    // kodeInputRefresh is incremented, so its value changes every time the modal closes.
    state = state.copy(showChangeModal = false, kodeInputRefresh = state.kodeInputRefresh + 1)
    updateFocusTarget(FocusTarget.Kode)
}

/** Daftar nota pending (F9). */
fun PenjualanViewModel.openPendingList() {
    scope.launch {
        // A failed load opens the panel with an empty list instead of an error.
        val list = runCatching { jualRepository.getPendingSales() }.getOrDefault(emptyList())
        state = state.copy(pendingList = list, isPendingVisible = true)
    }
}

fun PenjualanViewModel.closePendingList() { state = state.copy(isPendingVisible = false) }

/** Lanjutkan nota pending ke keranjang; nota itu keluar dari daftar pending. */
fun PenjualanViewModel.resumePending(head: JualHeadModel): Job? {
    // Resuming is refused while the cart has items, because the pending lines would replace them.
    if (state.cartItems.isNotEmpty()) {
        notify("Selesaikan atau pending dulu transaksi yang sedang berjalan", ToastLevel.Warning)
        return null
    }
    return scope.launch {
        try {
            // Details and the customer are loaded before deletePending. If either call throws, the
            // nota stays in the pending list and state is untouched.
            val details = jualRepository.getPendingDetails(head.noTrx)
            // Walk-in codes (blank or "000") skip the customer lookup.
            val cust = head.customer?.takeIf { it.isNotBlank() && it != "000" }?.let { customerRepository.getCustomerByKode(it) }
            jualRepository.deletePending(head.noTrx)
            // The customer name falls back from the found customer, to the name stored on the
            // nota, to the name already on screen.
            state = state.copy(
                noTrx = head.noTrx, cartItems = details, isPendingVisible = false,
                customerKode = cust?.kode ?: "", customerNama = cust?.nama ?: head.namaCustomer ?: state.customerNama,
                customerModel = cust, customerSaldo = cust?.saldo ?: 0.0, customerTipeHarga = normalTipeHarga(cust?.tipeHarga),
                discAkhirInput = formatInputNumber(head.discAkhir ?: 0.0), sourceNoOrder = head.noOrder,
            )
            // Focus returns to the Kode field so the next item can be scanned straight away.
            updateFocusTarget(FocusTarget.Kode)
            notify("Nota pending ${head.noTrx} dilanjutkan", ToastLevel.Success)
        } catch (e: Exception) {
            notify("Gagal melanjutkan nota pending: ${e.message}", ToastLevel.Danger)
        }
    }
}

/** Produk berubah setelah jual (stok): barang aktif di baris isian dibaca ulang. */
fun PenjualanViewModel.refreshProducts() {
    // Nothing changes when no item is active or the lookup finds nothing.
    val kode = state.activeBarang?.kode ?: return
    val baru = barangRepository.getVBarangByKodePreferLokasi(kode, state.selectedLokasi) ?: return
    state = state.copy(activeBarang = baru)
}

/**
 * Cetak struk nota lewat [ReceiptService]: qty per satuan jual, harga per satuan itu; kepala toko
 * dari sesi.
 */
fun PenjualanViewModel.printReceipt(
    no: String,
    customer: String,
    items: List<JualDetailModel>,
    subtotal: Double,
    discAkhir: Double,
    totalBayar: Double,
    cashBayar: Double,
    cardBayar: Double,
    kembalian: Double,
    kasir: String,
    isCetakSuratJalan: Boolean,
    isUtangPiutang: Boolean,
    oldPoint: Double?,
    newPoint: Double,
    pointPakai: Double,
    isReprint: Boolean = false,
    tanggal: String = "",
) {
    // Store header fields come from the session company. A null company gives empty strings and a
    // non-PKP flag.
    val perusahaan = sessionManager.currentPerusahaan
    val data = ReceiptData(
        invoiceId = no,
        customerNama = customer,
        items = items.mapIndexed { i, d ->
            val konversi = d.konversi.takeIf { it > 0.0 } ?: 1.0
            // Quantity is turned from base units into selling units and rounded to the nearest
            // whole number, and the unit price is scaled up to match. A konversi of 0 or less
            // counts as 1. Example: qty 24, konversi 12 and harga 5000 print as 2 at 60000.
            ReceiptItem(
                no = i + 1, kodeBarang = d.kodeBarang.orEmpty(), namaBarang = d.namaBarang.orEmpty(),
                qty = Math.round(d.qty / konversi).toInt(), harga = d.harga * konversi, total = d.subTotal, diskon = d.subDiscount,
            )
        },
        subtotal = subtotal,
        diskon = discAkhir,
        subtotalSetelahDisc = subtotal - discAkhir,
        grandTotal = totalBayar,
        grandTotalAkhir = totalBayar,
        tunai = cashBayar,
        kartu = cardBayar,
        kembalian = kembalian,
        kasir = kasir,
        isReprint = isReprint,
        storeName = perusahaan?.naPer.orEmpty(),
        storeAddress = perusahaan?.alamat.orEmpty(),
        storePhone = perusahaan?.tlp.orEmpty(),
        storeNpwp = perusahaan?.npwp.orEmpty(),
        tanggal = tanggal,
        isCompanyPkp = (perusahaan?.pkp ?: 0) == 1,
    )
    receiptService.printReceipt(data)
}
