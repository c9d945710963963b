package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.runBlocking
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.laporan.SumberDataStok
import snr.keikopos.util.DateTimeUtils
import java.util.UUID

/**
 * Retur Pembelian (Return Beli).
 * State management berbasis ReturBeliState.
 */
class ReturBeliViewModel(
    private val sumberStok: SumberDataStok,
) : ViewModel() {

    var state by mutableStateOf(ReturBeliState())
        private set


    /** Tambah barang ke item retur. Menggabung jika barang sama & tanpa varian/unit. */
    fun addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
        items.forEach { (_, pair) ->
            val barang = pair.first
            // Quantities below 1 are raised to 1, so 0, negatives and 0.5 each add one unit.
            val rawQty = pair.second.coerceAtLeast(1.0)
            val harga  = barang.hpp ?: 0.0
            val existing = state.cartItems.find {
                // Only an unvaried, unit-less line merges with a new entry; lines that carry a
                // varianId or unitId always get a fresh row, even for the same kodeBarang.
                it.kodeBarang == barang.kode && it.varianId == null && it.unitId == null
            }
            if (existing != null) {
                val newQty = (existing.qty ?: 0.0) + rawQty
                // Subtotal is recomputed from the current hpp, so a merged line takes the newest
                // price: 2 existing + 3 new at 1500 gives 5 × 1500 = 7500.
                val updated = existing.copy(qty = newQty, subtotal = newQty * harga)
                state = state.copy(
                    cartItems = state.cartItems.map { if (it.id == existing.id) updated else it }
                )
            } else {
                state = state.copy(
                    cartItems = state.cartItems + ReturBeliModel(
                        id = UUID.randomUUID().toString(),
                        noTrx = state.returHead.noTrx,
                        tglTrx = DateTimeUtils.getCurrentDateTimeString(),
                        itemKe = state.cartItems.size + 1,
                        kodeBarang = barang.kode,
                        namaBarang = barang.nama ?: barang.kode,
                        qty = rawQty,
                        satuan = barang.satuan,
                        hpp = harga,
                        subtotal = harga * rawQty,
                        lokasiId = state.selectedLokasi,
                        batchId = null,
                        lotId = null,
                        isBkp = barang.bkp,
                        kodeSatuan = barang.satuan,
                        rasio = 1.0
                    )
                )
            }
        }
        // Payment fields run once after the whole batch of items, so nonTunai is clamped against
        // the final grand total.
        refreshPaymentFields()
        updateFocusTarget(ReturBeliState.FocusTarget.Barcode)
    }

    /** Reset input barang (siap entri berikutnya). */
    private fun resetInput() {
        state = state.copy(
            barcodeInput = "",
            qtyInput = 1.0,
            hargaInput = 0.0,
            selectedBarang = null,
            barangSuggestions = emptyList(),
            showSatuanDialog = false,
            satuanOptions = emptyList(),
            selectedSatuan = null,
            catatanItem = "",
            selectedVarian = null
        )
    }

    fun onNonTunaiChange(value: Double) {
        // Batasi nilai non-tunai ke 0..grandTotal; sisanya menjadi tunai.
        val clamped = when {
            // NaN fails every comparison below, so it must be caught first or it would pass
            // through as the stored value.
            value.isNaN() -> 0.0
            value < 0.0 -> 0.0
            // With grandTotal 10000 and input 12000, nonTunai becomes 10000 and tunai 0.
            value > state.grandTotal -> state.grandTotal
            else -> value
        }
        state = state.copy(
            returHead = state.returHead.copy(
                grandTotal = state.grandTotal,
                tunai = state.grandTotal - clamped,
                nonTunai = clamped
            )
        )
    }

    /** Saat pembelian atau nominal berubah, hitung ulang tunai/grandTotal. */
    private fun refreshPaymentFields() {
        val grand = state.grandTotal
        val existingNon = state.returHead.nonTunai ?: 0.0
        // A removal can shrink the grand total below an earlier nonTunai, so it is clamped again
        // here and tunai takes the remainder.
        val nonTunai = if (existingNon < 0.0) 0.0 else if (existingNon > grand) grand else existingNon
        val tunai = grand - nonTunai
        state = state.copy(returHead = state.returHead.copy(grandTotal = grand, tunai = tunai, nonTunai = nonTunai))
    }

    /** Buka dialog pilih batch untuk item index @index. Init dengan nilai existing dari cart. */
    fun openBatchDialog(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        val kodeBarang = item.kodeBarang ?: return
        // runBlocking blocks the calling thread until the stock lookup returns; any exception
        // leaves the dialog open with an empty batch list instead of failing.
        val batches = try { runBlocking { sumberStok.batchBarang(kodeBarang) } } catch (_: Exception) { emptyList() }
        state = state.copy(
            showBatchDialog = true,
            batchDialogIndex = index,
            batchDialogNoBatch = item.noBatch ?: "",
            batchDialogTglExpired = item.tglExpired ?: "",
            batchDialogBatches = batches,
        )
    }

    fun closeBatchDialog() {
        state = state.copy(showBatchDialog = false)
    }

    /** User konfirmasi pilihan batch dari dialog → tulis ke item cart. */
    fun onBatchDialogSelect(noBatch: String, tglExpired: String) {
        val idx = state.batchDialogIndex
        // The index was saved when the dialog opened; if the cart shrank since, the selection is
        // dropped.
        if (idx !in state.cartItems.indices) return
        val item = state.cartItems[idx]
        val newCart = state.cartItems.toMutableList().also { list ->
            list[idx] = item.copy(
                noBatch = noBatch.ifBlank { null },
                tglExpired = tglExpired.ifBlank { null }
            )
        }
        state = state.copy(showBatchDialog = false, cartItems = newCart)
    }

    /** Hapus item @index dari tabel. Auto-refresh payment fields. */
    fun removeItem(index: Int) {
        // removeAt throws on an index outside the cart; there is no bounds check here.
        val newList = state.cartItems.toMutableList().apply { removeAt(index) }
        state = state.copy(cartItems = newList)
        refreshPaymentFields()
    }

}
