/*
 * Holds the cashier's item-entry line (code, quantity, unit, price, discount) and the rules for
 * turning it into a cart row. Every action reads the view model's immutable `state`, builds a
 * changed copy and assigns it back, so later steps in the same method see the new value.
 * Quantities and prices are typed per selected unit, while cart rows store them per base unit;
 * `konversi` links the two by dividing price and multiplying quantity. `addItemToCart` is the
 * central path: it validates quantity, the lowest-price rule and stock, appends a
 * `JualDetailModel`, then clears the line and returns focus to the code field. Edit, batch,
 * variant and unit dialogs each open from cart or input state and write their result back into
 * `cartItems` or the input fields.
 */
package snr.keikopos.feature.transaksi.penjualan

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.penjualan.PenjualanState.FocusTarget
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

// Isian baris barang kasir (kode, qty, satuan, harga, potongan) dan aturan masuk keranjang.

/** Scope ViewModel untuk pemanggil yang menulisnya dengan nama androidx. */
internal val PenjualanViewModel.viewModelScope: CoroutineScope get() = scope

/** Pesan toast kasir. */
fun PenjualanViewModel.notify(message: String, level: ToastLevel) {
    // Only stores the message and level in state; the toast appears when the screen reads them.
    state = state.copy(toastMessage = message, toastLevel = level)
}

/**
 * Plain top-level forms of the extensions, taking the view model as first argument. The extension
 * and the wrapper would have the same JVM signature, so `JvmName` gives each wrapper a distinct
 * name.
 */
@JvmName("notifyVm")
fun notify(viewModel: PenjualanViewModel, message: String, level: ToastLevel) = viewModel.notify(message, level)

/** Isian yang sedang fokus; juga meminta layar memindahkan fokus ke sana. */
fun PenjualanViewModel.updateFocusTarget(target: FocusTarget) {
    // Sets both fields: `activeFocus` records where input is, and `focusRequesterTarget` is what
    // asks the screen to move focus.
    state = state.copy(activeFocus = target, focusRequesterTarget = target)
}

@JvmName("updateFocusTargetVm")
fun updateFocusTarget(viewModel: PenjualanViewModel, target: FocusTarget) = viewModel.updateFocusTarget(target)

@JvmName("addFromKodeInputVm")
fun addFromKodeInput(viewModel: PenjualanViewModel) = viewModel.addFromKodeInput()

@JvmName("addItemToCartVm")
fun addItemToCart(viewModel: PenjualanViewModel) = viewModel.addItemToCart()

/**
 * Plain setters for the raw text of each input; parsing happens only when the row is added to the
 * cart.
 */
fun PenjualanViewModel.onKodeInputChange(value: String) { state = state.copy(kodeInput = value) }
fun PenjualanViewModel.onQtyInputChange(value: String) { state = state.copy(qtyInput = value) }
fun PenjualanViewModel.onItemDiscInputChange(value: String) { state = state.copy(itemDiscInput = value) }
fun PenjualanViewModel.onLokasiChange(value: String) { state = state.copy(selectedLokasi = value) }

fun PenjualanViewModel.onHargaInputChange(value: String) {
    // Typing a price by hand clears the label of any price option picked earlier, because the
    // shown price no longer matches it.
    state = state.copy(hargaInput = value, selectedHargaLabel = "")
}

/** Ganti satuan: konversi dan harga satu satuan ikut multi harganya (satuan dasar = harga barang). */
fun PenjualanViewModel.onSatuanChange(value: String) {
    val barang = state.activeBarang
    // Looks up the multi-price row for the chosen unit. The base unit usually has no row here, so
    // `konversi` falls back to 1.0.
    val mp = state.availableSatuan.firstOrNull { it.satuan == value }
    val konversi = mp?.qty ?: 1.0
    val harga = when {
        // `hargaGab` is used as the full unit price when present; otherwise the per-base price is
        // scaled. For example, `harga` 1000 with `qty` 12 gives 12000.
        mp != null -> mp.hargaGab ?: ((mp.harga ?: 0.0) * konversi)
        // With no matching multi price, the item's own price is used. That price is already per
        // base unit, which is correct because `konversi` is 1.0.
        barang != null -> barang.harga ?: 0.0
        else -> state.hargaInput.toDoubleLocale()
    }
    state = state.copy(
        selectedSatuan = value,
        activeKonversi = konversi,
        hargaInput = if (state.manualPrice) state.hargaInput else formatInputNumber(harga),
        selectedHargaLabel = "",
    )
}

/** Pilih opsi harga (harga per satuan dasar) dari daftar harga fleksibel. */
fun PenjualanViewModel.onHargaOptionSelected(tipeKey: String, hargaValue: Double) {
    // Options are per base unit, so the shown price is scaled to the selected unit. For example,
    // option 1500 with `activeKonversi` 12 gives 18000, while the label still shows 1500.
    val konversi = state.activeKonversi ?: 1.0
    state = state.copy(
        hargaInput = formatInputNumber(hargaValue * konversi),
        selectedHargaLabel = "$tipeKey — ${formatThousandSeparator(hargaValue)}",
    )
}

@JvmName("onHargaOptionSelectedVm")
fun onHargaOptionSelected(viewModel: PenjualanViewModel, tipeKey: String, hargaValue: Double) =
    viewModel.onHargaOptionSelected(tipeKey, hargaValue)

/** Opsi harga fleksibel per satuan dasar: harga barang lalu tiap multi harga yang berharga. */
fun PenjualanViewModel.loadHargaOptions(
    barang: v_BarangModel,
    multiPrices: List<BarangMultiPriceModel>,
    hanyaMultiHarga: Boolean,
): List<Pair<String, Double>> = buildList {
    // The item's own price comes first unless only multi prices are wanted. Zero or negative
    // prices are never offered.
    if (!hanyaMultiHarga) barang.harga?.takeIf { it > 0.0 }?.let { add("Harga ${barang.satuan.orEmpty()}".trim() to it) }
    multiPrices.forEach { mp ->
        val h = mp.harga ?: return@forEach
        // The label falls back from name to unit to id. Because of `distinctBy` below, only the
        // first entry with a given label is kept, so the item price wins over a multi price with
        // the same label.
        if (h > 0.0) add((mp.nama ?: mp.satuan ?: mp.id) to h)
    }
}.distinctBy { it.first }

/**
 * Harga jual per satuan dasar untuk pelanggan aktif: harga khusus tipe pelanggannya bila ada,
 * selain itu harga barang.
 */
fun PenjualanViewModel.getBestPriceForCustomer(barang: v_BarangModel, multiPrices: List<BarangMultiPriceModel>): Double {
    // A null or blank price type means no customer-specific price is looked up.
    val tipe = state.customerTipeHarga?.takeIf { it.isNotBlank() }
    // Reads the special-price table synchronously on the calling thread. It takes the first row
    // whose customer type matches ignoring case, and ignores it unless positive.
    val khusus = tipe?.let { t ->
        DatabaseHelper.database.barangHargaCustomerDao().selectByBarang(barang.kode)
            .firstOrNull { it.customerTypeId.equals(t, ignoreCase = true) }?.harga?.takeIf { it > 0.0 }
    }
    // Falls back to the item price, and to 0.0 if that is null too.
    return khusus ?: barang.harga ?: 0.0
}

/** Harga terendah per satuan dasar: yang terkecil dari harga barang dan harga multi harganya. */
fun PenjualanViewModel.getHargaTerendah(barang: v_BarangModel, multiPrices: List<BarangMultiPriceModel>): Double =
    (listOfNotNull(barang.harga) + multiPrices.mapNotNull { it.harga }).filter { it > 0.0 }.minOrNull() ?: 0.0

/** Kosongkan isian baris barang; [resetPrice] false mempertahankan harga yang tampil. */
fun PenjualanViewModel.clearInputFields(resetPrice: Boolean = true) {
    state = state.copy(
        kodeInput = "",
        kodeInputRefresh = state.kodeInputRefresh + 1,
        qtyInput = "1",
        hargaInput = if (resetPrice) "0" else state.hargaInput,
        itemDiscInput = "0",
        activeBarang = null,
        activeKonversi = null,
        availableSatuan = emptyList(),
        selectedSatuan = "",
        availableHargaOptions = emptyList(),
        selectedHargaLabel = "",
        selectedVarianId = null,
        selectedVarianLabel = "",
        selectedUnitId = null,
        selectedUnitLabel = "",
        noBatchInput = "",
        tglExpiredInput = "",
        availableBatches = emptyList(),
        stokKosongConfirmLanjut = false,
    )
}

/**
 * Masukkan barang aktif ke keranjang. Qty dan harga diisikan per satuan terpilih lalu disimpan per
 * satuan dasar. Aturan: harga tidak di bawah harga terendah (kecuali sesi membolehkan), dan stok
 * kurang di lokasi mengikuti pengaturan jual stok kosong (boleh / konfirmasi / tidak boleh).
 * [applyNomorHp] = baris produk PPOB: nomor HP tujuan ikut di nama baris, tanpa aturan stok.
 */
fun PenjualanViewModel.addItemToCart(applyNomorHp: Boolean = false) {
    val s = state
    val barang = s.activeBarang
    // Without an active item, a typed code goes through `addFromKodeInput` instead of being
    // rejected.
    if (barang == null) {
        if (s.kodeInput.isNotBlank()) addFromKodeInput() else notify("Scan atau cari barang dulu", ToastLevel.Warning)
        return
    }
    val qtyUnit = s.qtyInput.toDoubleLocale()
    if (qtyUnit <= 0.0) {
        notify("Jumlah harus lebih dari 0", ToastLevel.Warning)
        updateFocusTarget(FocusTarget.Qty)
        return
    }
    val satuan = s.selectedSatuan.ifBlank { barang.satuan.orEmpty() }
    // Conversion is found from the unit list first, then from `activeKonversi`, then defaults to
    // 1.0, so a blank selected unit means the item's base unit.
    val konversi = s.availableSatuan.firstOrNull { it.satuan == satuan }?.qty ?: s.activeKonversi ?: 1.0
    val qtyDasar = qtyUnit * konversi
    // Worked example: 2 boxes of 12 at a typed 24000 per box gives `qtyDasar` 24 and `hargaDasar`
    // 2000.
    val hargaDasar = s.hargaInput.toDoubleLocale() / konversi
    // The discount input is the total for the whole row, not per unit.
    val potongan = s.itemDiscInput.toDoubleLocale()

    if (!s.sellBelowLowest) {
        val terendah = getHargaTerendah(barang, s.availableSatuan)
        // A 0.005 margin stops rounding of the divided price from tripping the rule when the
        // entered price equals the lowest price.
        if (hargaDasar < terendah - 0.005) {
            // The message shows the lowest price converted back to the selected unit, matching
            // what the cashier typed.
            notify("Harga di bawah harga terendah (${formatThousandSeparator(terendah * konversi)})", ToastLevel.Warning)
            updateFocusTarget(FocusTarget.Harga)
            return
        }
    }

    val lokasi = s.selectedLokasi
    // The stock check is skipped for PPOB lines, order mode, single physical units, and after the
    // cashier confirmed selling anyway.
    if (!applyNomorHp && !s.isOrderMode && s.selectedUnitId == null && !s.stokKosongConfirmLanjut) {
        // Counts what is already in the cart for this item at this location. Rows with a null
        // location count as the current one.
        val diKeranjang = s.cartItems.filter { it.kodeBarang == barang.kode && (it.lokasi ?: lokasi) == lokasi }.sumOf { it.qty }
        val sisa = barang.stok - diKeranjang
        // Worked example: stock 30 with 10 already in the cart leaves 20. Adding 24 base units
        // then applies the empty-stock rule. The 1e-9 margin absorbs floating-point error.
        if (qtyDasar > sisa + 1e-9) {
            val pesan = "Stok ${barang.nama} di $lokasi tinggal ${formatThousandSeparator(sisa)} ${barang.satuan.orEmpty()}".trim()
            when (aturanStokKosong(s.jualStokKosong)) {
                AturanStokKosong.BOLEH -> Unit
                AturanStokKosong.KONFIRMASI -> {
                    // Stops without adding the row. The dialog answer comes back through
                    // `jawabStokKosong`, which calls this method again with the flag set.
                    state = state.copy(showStokKosongConfirm = true, stokKosongConfirmMessage = "$pesan. Tetap jual?")
                    return
                }
                AturanStokKosong.TIDAK_BOLEH -> {
                    notify("$pesan — penjualan stok kosong tidak diizinkan", ToastLevel.Warning)
                    return
                }
            }
        }
    }

    val baris = JualDetailModel(
        id = UUID.randomUUID().toString(),
        noTrx = s.noTrx,
        tanggal = DateTimeUtils.getCurrentDateTimeString(),
        urutan = s.cartItems.size + 1,
        jenis = barang.jenis,
        kodeBarang = barang.kode,
        namaBarang = barang.nama + s.selectedVarianLabel.takeIf { it.isNotBlank() }?.let { " [$it]" }.orEmpty() +
            s.noHpInput.takeIf { applyNomorHp && it.isNotBlank() && !barang.nama.orEmpty().endsWith(" - $it") }?.let { " - $it" }.orEmpty(),
        hpp = barang.effectiveHpp,
        harga = hargaDasar,
        discount = if (qtyDasar > 0) potongan / qtyDasar else 0.0,
        qty = qtyDasar,
        satuan = satuan,
        satuan2 = barang.satuan,
        konversi = konversi,
        subHpp = barang.effectiveHpp * qtyDasar,
        subTotal = hargaDasar * qtyDasar - potongan,
        subDiscount = potongan,
        bkp = barang.bkp,
        pointEnabled = barang.pointEnabled,
        lokasi = lokasi,
        varianId = s.selectedVarianId,
        noBatch = s.noBatchInput.ifBlank { null },
        tglExpired = s.tglExpiredInput.ifBlank { null },
        unitId = s.selectedUnitId,
    )
    cacheTierHarga(barang.kode, s.availableSatuan)
    // The order matters: the row is appended and the dialog closed first, then the input line is
    // cleared, then `applyHargaTier` runs on the cart that already holds the new row.
    state = state.copy(cartItems = s.cartItems + baris, showStokKosongConfirm = false)
    clearInputFields()
    applyHargaTier()
    updateFocusTarget(FocusTarget.Kode)
}

/** Pengaturan sesi "jual stok kosong". */
internal enum class AturanStokKosong { BOLEH, KONFIRMASI, TIDAK_BOLEH }

/** YA/BOLEH = boleh, WARNING/KONFIRMASI/PERINGATAN = tanya dulu, selain itu (TIDAK) = tolak. */
internal fun aturanStokKosong(nilai: String): AturanStokKosong = when (nilai.trim().uppercase()) {
    "YA", "Y", "BOLEH", "TRUE", "1" -> AturanStokKosong.BOLEH
    "WARNING", "KONFIRMASI", "PERINGATAN", "TANYA" -> AturanStokKosong.KONFIRMASI
    else -> AturanStokKosong.TIDAK_BOLEH
}

/** Jawaban dialog stok kosong: lanjut = masukkan barang walau stok kurang. */
fun PenjualanViewModel.jawabStokKosong(lanjut: Boolean) {
    // The dialog is always closed. Only a "yes" answer retries the add, with the confirmation flag
    // set so the stock check is skipped.
    state = state.copy(showStokKosongConfirm = false, stokKosongConfirmLanjut = lanjut)
    if (lanjut) addItemToCart()
}

fun PenjualanViewModel.removeCartItem(index: Int) {
    // An index outside the cart is ignored, so a stale index cannot remove the wrong row.
    if (index !in state.cartItems.indices) return
    state = state.copy(cartItems = state.cartItems.filterIndexed { i, _ -> i != index })
    applyHargaTier()
}

/** Buka form ubah untuk baris keranjang [index]. */
fun PenjualanViewModel.openEditItem(index: Int) {
    // An invalid index does nothing; a valid one passes the row and its index to the two-argument
    // `openEditItem`.
    state.cartItems.getOrNull(index)?.let { openEditItem(it, index) }
}

/** Ubah baris terakhir keranjang (F3 / Num+). */
fun PenjualanViewModel.openEditTopItem() {
    // "Top" here means the last row added, at `lastIndex`.
    if (state.cartItems.isEmpty()) notify("Keranjang masih kosong", ToastLevel.Info) else openEditItem(state.cartItems.lastIndex)
}

/** Simpan isian form ubah ke baris keranjangnya; harga tetap dijaga aturan harga terendah. */
fun PenjualanViewModel.saveEditItem() {
    val s = state
    // When no edit is open, `editItemIndex` is -1, `getOrNull` returns null and nothing happens.
    val item = s.cartItems.getOrNull(s.editItemIndex) ?: return
    val mp = s.selectedBarangMultiPrices.firstOrNull { it.satuan == s.editSatuanInput }
    // Conversion comes from the chosen unit's multi price; if there is none, the row's own
    // conversion is kept when the unit is unchanged, and otherwise it is 1.0.
    val konversi = mp?.qty ?: if (s.editSatuanInput == item.satuan) item.konversi else 1.0
    val qtyDasar = s.editQtyInput.toDoubleLocale() * konversi
    // Same conversion as when adding: the typed price is per chosen unit and is divided into a
    // base price. The lowest price used below is `editLowestHarga`, prepared when the form was
    // opened.
    val hargaDasar = s.editHargaInput.toDoubleLocale() / konversi
    val potongan = s.editDiscountInput.toDoubleLocale()
    if (qtyDasar <= 0.0) { notify("Jumlah harus lebih dari 0", ToastLevel.Warning); return }
    if (!s.sellBelowLowest && hargaDasar < s.editLowestHarga - 0.005) {
        notify("Harga di bawah harga terendah (${formatThousandSeparator(s.editLowestHarga * konversi)})", ToastLevel.Warning)
        return
    }
    // Marks the row as manually priced, so `reloadCartPricing` leaves it alone later.
    if (s.manualPrice || s.flexiblePrice) tierHargaManual += item.id
    // Recomputes every derived amount from the new base quantity and price. The division is safe
    // because zero or negative quantity was rejected above.
    val baru = item.copy(
        qty = qtyDasar, harga = hargaDasar, satuan = s.editSatuanInput.ifBlank { item.satuan }, konversi = konversi,
        subDiscount = potongan, discount = potongan / qtyDasar, subTotal = hargaDasar * qtyDasar - potongan,
        subHpp = item.hpp * qtyDasar, lokasi = s.editLokasiInput.ifBlank { item.lokasi }, varianId = s.editVarianId ?: item.varianId,
    )
    // Replaces only the edited row, keeping its id and position, and closes the form.
    state = state.copy(cartItems = s.cartItems.mapIndexed { i, r -> if (i == s.editItemIndex) baru else r }, isEditItemVisible = false, editItemIndex = -1)
    applyHargaTier()
    updateFocusTarget(FocusTarget.Kode)
}

/** Ganti satuan di form ubah item: harga ikut harga satuan itu (multi harga) atau harga dasar x konversi. */
fun PenjualanViewModel.onEditSatuanChange(value: String) {
    val s = state
    val item = s.cartItems.getOrNull(s.editItemIndex) ?: return
    val mp = s.selectedBarangMultiPrices.firstOrNull { it.satuan == value }
    val konversi = mp?.qty ?: if (value == item.satuan) item.konversi else 1.0
    // Example: a row at base price 2000 switched to a unit with conversion 12 and no `hargaGab`
    // shows 24000.
    val harga = mp?.hargaGab ?: (item.harga * konversi)
    state = s.copy(editSatuanInput = value, editHargaInput = formatInputNumber(harga))
}

fun PenjualanViewModel.closeEditItem() {
    state = state.copy(isEditItemVisible = false, editItemIndex = -1)
    // Closing without saving leaves the cart unchanged and returns focus to the code field.
    updateFocusTarget(FocusTarget.Kode)
}

/** Buka cari barang; [query] mengisi kotak cari (mis. kode yang tak ditemukan). */
fun PenjualanViewModel.openFindBarang(query: String = "") {
    // The query prefills the search box only; the search itself is not run here.
    state = state.copy(isFindBarangVisible = true, findBarangQuery = query)
}

fun PenjualanViewModel.closeFindBarang() {
    state = state.copy(isFindBarangVisible = false)
    // Closing without picking anything returns focus to the code field.
    updateFocusTarget(FocusTarget.Kode)
}

/** Pilih batch untuk baris keranjang [index] (Ctrl+B). */
fun PenjualanViewModel.openBatchDialog(index: Int) {
    val item = state.cartItems.getOrNull(index) ?: return
    // The batch list is loaded in the view model scope. Any failure while loading leaves the list
    // empty, and deleted batches are filtered out.
    scope.launch {
        val batches = runCatching { DatabaseHelper.sumberDataStok.batchBarang(item.kodeBarang.orEmpty()) }.getOrDefault(emptyList())
            .filter { it.isDeleted == 0 }
        // Remembers the row index, so `pilihBatch` knows which cart row to update.
        state = state.copy(
            showBatchDialog = true, batchDialogIndex = index, batchDialogAvailable = batches,
            batchDialogNoBatch = item.noBatch.orEmpty(), batchDialogTglExpired = item.tglExpired.orEmpty(),
        )
    }
}

/** Pasang batch terpilih ([noBatch] kosong = tanpa batch) ke baris dialog batch. */
fun PenjualanViewModel.pilihBatch(noBatch: String, tglExpired: String) {
    // The row comes from the dialog's stored index. An index of -1 matches no row, so only the
    // dialog closes.
    val idx = state.batchDialogIndex
    state = state.copy(
        cartItems = state.cartItems.mapIndexed { i, r ->
            if (i == idx) r.copy(noBatch = noBatch.ifBlank { null }, tglExpired = tglExpired.ifBlank { null }) else r
        },
        showBatchDialog = false, batchDialogIndex = -1,
    )
}

fun PenjualanViewModel.closeBatchDialog() { state = state.copy(showBatchDialog = false, batchDialogIndex = -1) }

/** Pilih varian barang aktif, lalu lanjut ke qty. */
fun PenjualanViewModel.pilihVarian(id: String?, label: String) {
    // The chosen variant is kept in the input line; `addItemToCart` appends its label to the row
    // name.
    state = state.copy(selectedVarianId = id, selectedVarianLabel = label, showVarianSelector = false)
    updateFocusTarget(FocusTarget.Qty)
}

/** Pilih unit barang aktif: satu unit fisik, qty = stok unit itu. */
fun PenjualanViewModel.pilihUnit(id: String, label: String, qty: Double) {
    // Sets the quantity to the unit's stock and adds the row at once. The non-null
    // `selectedUnitId` skips the stock check and later price reloads.
    state = state.copy(selectedUnitId = id, selectedUnitLabel = label, qtyInput = formatInputNumber(qty), showUnitSelector = false)
    addItemToCart()
}

fun PenjualanViewModel.closePilihanBarang() {
    state = state.copy(showVarianSelector = false, showUnitSelector = false)
    // Cancelling the picker also drops the pending item from the input line.
    clearInputFields()
    updateFocusTarget(FocusTarget.Kode)
}

fun PenjualanViewModel.togglePpobExpanded() {
    state = state.copy(isPpobExpanded = !state.isPpobExpanded)
    // The new expanded state is saved in the session as well as in screen state.
    sessionManager.setPpobExpanded(state.isPpobExpanded)
}
