package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils
import kotlin.Triple

// ============================================================================
// PURCHASE ACTIONS
// ============================================================================

fun PembelianViewModel.addWithoutUpdate() {
    // Read before the copy below; the edit flag decides whether this path adds to the cart or only
    // clears the input.
    val wasEditing = state.isEditingPriceUpdate
    state = state.copy(showPriceUpdateModal = false, hasPendingPriceUpdate = false)

    if (!wasEditing) {
        addItemToCart()
    } else {
        resetInput()
    }
}

fun PembelianViewModel.konfirmasiUbahHargaYa() {
    state = state.copy(showPriceUpdateModal = true, showKonfirmasiUbahHarga = false)
}

fun PembelianViewModel.konfirmasiUbahHargaTidak() {
    state = state.copy(showKonfirmasiUbahHarga = false)
    closePriceUpdateModal()
}

// ============================================================================
// CART (keranjang)
// ============================================================================

fun PembelianViewModel.addItemToCart() {
    // Without a selected item nothing happens and the input is left as is.
    val barang = state.selectedBarang ?: return
    val editIdx = state.editItemIndex

    // An index outside the cart falls through to add mode, so a stale edit index adds or merges a
    // row instead of failing.
    if (editIdx >= 0 && editIdx < state.cartItems.size) {
        // ── Mode edit: update baris existing ──────────────────────────────────
        val existingItem = state.cartItems[editIdx]
        val hppExclPpn = hitungHppByTipePpn(state.inputHPP, state.inputTipePpn, state.ppnRate)
        val kolom = kolomBeliDariPersen(
            hppInputExclPpn = hppExclPpn,
            qty = state.inputQty, konversi = state.konversi,
            disc1Persen = state.inputDisc1Persen, disc2Persen = state.inputDisc2Persen
        )
        val updatedItem = barisSetelahUbahItem(
            item = existingItem, barang = barang, kolom = kolom,
            varianLabel = state.selectedVarianLabel, varianId = state.selectedVarianId,
            satuanInput = state.satuan2, konversi = state.konversi,
            kodeLokasi = state.selectedLokasi, noTrx = state.beliHead.noTrx
        )
        val newCart = state.cartItems.toMutableList()
        newCart[editIdx] = updatedItem

        // Jika kode barang berubah, hapus data satuan tersimpan untuk baris ini
        val newConversionCache = if (existingItem.kodeBarang != barang.kode)
            // Cached unit data is keyed by row index; when the item code changes, the old entry
            // for this index no longer applies and is dropped.
            state.cartUnits - editIdx
        else state.cartUnits

        state = state.copy(cartItems = newCart, cartUnits = newConversionCache, editItemIndex = -1)
        resetInput()
        updateFocusTarget(PembelianState.FocusTarget.Barcode)
        return
    }

    // ── Mode tambah: gabung dengan baris yang kode, satuan dan varian sama ────
    val matchIndex = state.cartItems.indexOfFirst { item ->
        item.kodeBarang == barang.kode &&
        item.satuan2 == state.satuan2 &&
        item.varianId == state.selectedVarianId
    }

    if (matchIndex >= 0) {
        val item = state.cartItems[matchIndex]
        val hppExclPpn = hitungHppByTipePpn(state.inputHPP, state.inputTipePpn, state.ppnRate)
        val kolom = kolomBeliDariPersen(
            hppInputExclPpn = hppExclPpn,
            qty = state.inputQty, konversi = state.konversi,
            disc1Persen = state.inputDisc1Persen, disc2Persen = state.inputDisc2Persen
        )
        // Merging adds to the existing row: new qty and summed discount come from both entries,
        // e.g. 2 + 3 = 5 units with discounts 1000 + 1500 = 2500.
        val newQty         = (item.qty ?: 0.0) + kolom.qty
        val newSubDiscount = (item.subDiscount ?: 0.0) + kolom.subDiscount
        // Subtotal is rebuilt from the existing row's hpp times the combined qty, so the incoming
        // entry's hpp is not used for the merged row.
        val newSubTotal    = (item.hpp ?: 0.0) * newQty
        // Per-unit discount is the summed discount spread over the new qty, e.g. 2500 / 5 = 500; a
        // qty of zero or less gives 0 instead of dividing.
        val newDiscount    = if (newQty > 0) newSubDiscount / newQty else 0.0

        val updatedItem = item.copy(
            qty         = newQty,
            subDiscount = newSubDiscount,
            subTotal    = newSubTotal,
            discount    = newDiscount
        )
        // Replaces by id, so every row sharing this item's id gets the merged values.
        val newCart = state.cartItems.map { if (it.id == item.id) updatedItem else it }
        state = state.copy(cartItems = newCart)
    } else {
        // The row number also forms the tail of the row id, after the session id and transaction
        // number.
        val nourut = idxKeranjangBerikut(state.cartItems)
        val hppExclPpn = hitungHppByTipePpn(state.inputHPP, state.inputTipePpn, state.ppnRate)
        val kolom = kolomBeliDariPersen(
            hppInputExclPpn = hppExclPpn,
            qty = state.inputQty, konversi = state.konversi,
            disc1Persen = state.inputDisc1Persen, disc2Persen = state.inputDisc2Persen
        )
        val newItem = BeliDetailModel(
            id          = "${sessionManager.getId() ?: ""}${state.beliHead.noTrx ?: ""}-$nourut",
            noTrx       = state.beliHead.noTrx,
            nomor       = nourut,
            tgl         = DateTimeUtils.getCurrentDateTimeString(),
            kodeBarang  = barang.kode,
            namaBarang  = if (state.selectedVarianLabel.isNotBlank()) "${barang.nama} (${state.selectedVarianLabel})" else barang.nama,
            hpp         = kolom.hpp, discount = kolom.discount, qty = kolom.qty,
            satuan      = barang.satuan,
            satuan2     = state.satuan2, konversi = state.konversi,
            subDiscount = kolom.subDiscount, subTotal = kolom.subTotal,
            kodeLokasi  = state.selectedLokasi,
            varianId    = state.selectedVarianId,
            bkp         = barang.bkp
        )
        state = state.copy(cartItems = state.cartItems + newItem)
    }
    resetInput()
    updateFocusTarget(PembelianState.FocusTarget.Barcode)
}

fun PembelianViewModel.addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
    // Single-price entries are widened to triples with no override, so only the header price or
    // master hpp can set their price.
    addMultipleBarangsCore(items.mapValues { (_, pair) -> Triple(pair.first, pair.second, null) }) { barang, override ->
        val masterHpp = barang.apiData?.hpp ?: barang.effectiveHpp
        if (override != null) {
            // An explicit price is capped at the master hpp, e.g. override 12000 with master 10000
            // gives 10000.
            minOf(override, masterHpp)
        } else if (state.beliHead.pricebuy > 0) {
            // The header purchase price only applies when positive, and is also capped at the
            // master hpp.
            minOf(state.beliHead.pricebuy, masterHpp)
        } else masterHpp
    }
}

fun PembelianViewModel.addMultipleBarangsWithHarga(items: Map<String, Triple<v_BarangModel, Double, Double>>) {
    addMultipleBarangsCore(items) { model, override ->
        val masterHpp = model.apiData?.hpp ?: model.effectiveHpp
        if (override != null) {
            minOf(override, masterHpp)
        } else masterHpp
    }
}
