package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.models.BarangModel

// Cart-item actions: closing or cancelling the price update, removing an item from the cart,
// opening an item for editing, and selecting an item through the keypad.

fun PembelianViewModel.closePriceUpdateModal() {
        // The flag is read before the copy clears it; reading state afterwards would always see
        // false and always add to the cart.
        val wasEditing = state.isEditingPriceUpdate
        state = state.copy(showPriceUpdateModal = false, isEditingPriceUpdate = false)
        // Closing a new item's modal commits it to the cart, while closing during an edit only
        // resets the input, so the cart entry is left unchanged.
        if (!wasEditing) addItemToCart() else resetInput()
    }

fun PembelianViewModel.batalPriceUpdate() { state = state.copy(showPriceUpdateModal = false, isEditingPriceUpdate = false); resetInput() }

/**
 * Removing shifts every later cart index down by one, so cartUnits keys above index move to k - 1
 * and the expanded row follows; an expanded row equal to index collapses to -1. Example: removing
 * 1 from keys {0,2,3} gives {0,1,2}.
 */
fun PembelianViewModel.removeItem(index: Int) { val newList = state.cartItems.toMutableList(); newList.removeAt(index); val newUnits = state.cartUnits.toMutableMap(); newUnits.remove(index); val shiftedUnits = mutableMapOf<Int, List<BarangModel>>(); newUnits.forEach { (k, v) -> if (k > index) shiftedUnits[k - 1] = v else if (k < index) shiftedUnits[k] = v }; val newExpanded = when { state.expandedCartIndex == index -> -1; state.expandedCartIndex > index -> state.expandedCartIndex - 1; else -> state.expandedCartIndex }; state = state.copy( cartItems = newList, cartUnits = shiftedUnits, expandedCartIndex = newExpanded ) }

fun PembelianViewModel.openEditItem(index: Int) {
        if (index !in state.cartItems.indices) return
        val item = state.cartItems[index]
        scope.launch {
            val srcKodeBarang = item.kode.orEmpty()
            // A failed or slow master-price lookup (over 3000 ms) falls back to 0.0, which makes
            // editedHpp use the cart item's own hpp.
            val masterPrice = try {
                kotlinx.coroutines.withTimeoutOrNull(3000) {
                    repository.getMasterPrice(srcKodeBarang).getOrDefault(0.0)
                } ?: 0.0
            } catch (_: Exception) { 0.0 }
            val lokasiList = try { repository.getHargaLokasiByQty(srcKodeBarang, 1.0).getOrElse { emptyList() } } catch (_: Exception) { emptyList() }
            val isFirstItem = state.cartItems.isEmpty()
            state = state.copy(
                itemKodeBarang = srcKodeBarang,
                itemNamaBarang = item.namaBarang ?: "",
                itemKonversi = (item.konversi ?: 1.0).let { if (it > 0) it else 1.0 },
                itemQty = (item.qty ?: 0.0).let { q -> val k = (item.konversi ?: 1.0).let { c -> if (c > 0) c else 1.0 }; q / k },
                editIndex = index,
                isEditing = true,
                isEditMode = true,
                selectedSatuan = item.satuan2.orEmpty(),
                editedHpp = if (!isFirstItem || masterPrice <= 0.0) (item.hpp ?: 0.0).let { h -> (item.konversi ?: 1.0).let { c -> if (c > 0) h * c else h } } else masterPrice,
                editedDiscPerItem = (item.hpp ?: 0.0).let { nh -> ((item.hpp ?: 0.0) - nh).coerceAtLeast(0.0).let { d -> (item.konversi ?: 1.0).let { c -> if (c > 0 && d > 0) d * c else d } } },
                editedDiscPersen = run {
                    val h = (item.hpp ?: 0.0).let { raw -> (item.konversi ?: 1.0).let { c -> if (c > 0) raw * c else raw } }
                    val dr = ((item.hpp ?: 0.0) - (item.hpp ?: 0.0)).coerceAtLeast(0.0)
                    val d = if (dr > 0) dr * ((item.konversi ?: 1.0).let { c -> if (c > 0) c else 1.0 }) else 0.0
                    if (h > 0) (d / h) * 100.0 else 0.0
                },
                editedSubDiscPerItem = (item.subDiscount ?: 0.0).let { sd -> (item.konversi ?: 1.0).let { c -> if (c > 0 && sd > 0) sd * c else sd } },
                harPcsModal = masterPrice,
                hargaLokasiList = lokasiList,
                showPriceUpdateModal = true
            )

            // Unit choices load in a child coroutine after the modal is shown, so the modal never
            // waits on them; a blank code skips the lookup.
            if (srcKodeBarang.isNotBlank()) {
                launch {
                    try {
                        repository.getSatuanBarang(srcKodeBarang).fold(
                            onSuccess = { list -> state = state.copy(satuanList = list) },
                            onFailure = {}
                        )
                    } catch (_: Exception) {}
                }
            }
        }
    }

/**
 * A non-positive or null konversi counts as 1. With no per-item discount, subDiscount is spread
 * over the unit quantity (at least 1) before the percentage is taken.
 */
fun PembelianViewModel.pilihItemKeypad(index: Int) { if (index !in state.cartItems.indices) return; val item = state.cartItems[index]; val konv = item.konversi?.takeIf{it>0} ?: 1.0; val qtyS = pilihItemKeypadAngka((item.qty ?: 0.0)/konv); val hppS = pilihItemKeypadAngka((item.hpp ?: 0.0)*konv); val discPersenTotal = (item.discount ?: 0.0).takeIf { it > 0 }?.let { persenDiskonDariNominal((item.hpp ?: 0.0) * konv, it * konv) } ?: (item.subDiscount ?: 0.0).let { persenDiskonDariNominal((item.hpp ?: 0.0) * konv, (it / (((item.qty ?: 0.0) / konv).takeIf { q -> q > 0 } ?: 1.0)) * konv) }; val discS = pilihItemKeypadAngka(discPersenTotal); state = state.copy(editIndex=index, formQty=qtyS, formHpp=hppS, formDiscPersen=discS, formSubDisc="0", formSatuan2=item.satuan2.orEmpty(), formLokasi=item.lokasi?.takeIf{it.isNotBlank()}?:state.selectedLokasi) }
