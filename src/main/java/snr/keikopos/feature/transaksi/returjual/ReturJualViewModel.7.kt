package snr.keikopos.feature.transaksi.returjual

import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils
import java.util.UUID

class ReturJualViewModel {

    fun addMultipleBarangsWithHarga(items: Map<String, Triple<v_BarangModel, Double, Double>>) {
        items.forEach { (_, triple) ->
            val barang = triple.first
            // Quantity is floored at 1 and price at 0, so a zero, negative or missing amount still
            // adds one unit at a non-negative price.
            val qty = triple.second.coerceAtLeast(1.0)
            val harga = triple.third.coerceAtLeast(0.0)
            val hpp = barang.hpp ?: 0.0
            // kalau sudah ada di cart (kode sama, tanpa varian dan unit), naikkan qty
            val existing = state.cartItems.firstOrNull {
                // Only lines without a variant or unit count as the same item; a line with either
                // set always gets a new row.
                it.kodeBarang == barang.kode && it.varianId == null && it.unitId == null
            }
            if (existing != null) {
                // Merging keeps the existing line and prices the whole new quantity at this call's
                // harga, so an earlier price on that line is replaced. For example, 2 already in
                // the cart plus 3 at 5000 gives qty 5 and total 25000.
                val newQty = (existing.qty ?: 0.0) + qty
                val updated = existing.copy(
                    qty = newQty,
                    total = newQty * harga,
                    totalHpp = newQty * hpp,
                )
                state = state.copy(
                    cartItems = state.cartItems.map {
                        if (it.id == existing.id) updated else it
                    }
                )
            } else {
                val noRetur = state.returHead.noTrx
                val genId = UUID.randomUUID().toString()
                val baris = ReturJualModel(
                    id = genId,
                    noTrx = noRetur,
                    tglTrx = DateTimeUtils.getCurrentDateTimeString(),
                    idLine = state.cartItems.size + 1,
                    kodeBarang = barang.kode,
                    namaBarang = barang.nama ?: barang.kode,
                    satuan = barang.satuan,
                    unitId = null,
                    varianId = null,
                    hargaJual = harga,
                    qty = qty,
                    kli = 1.0,
                    total = qty * harga,
                    idLokasi = state.selectedLokasi,
                    totalHpp = qty * hpp,
                    bkp = barang.bkp,
                    satuanDasar = barang.satuan,
                )
                state = state.copy(
                    cartItems = state.cartItems + baris
                )
            }
        }

        // Payment fields are recomputed once after all items, so non-cash is clamped to the new
        // grand total.
        refreshPaymentFields()
        updateFocusTarget(ReturJualState.FocusTarget.Barcode)
    }

    private fun resetInput() {
        state = state.copy(
            barcode = "",
            qtyEdit = 1.0,
            hargaJualEdit = 0.0,
            selectedBarang = null,
            barangSuggestions = emptyList(),
            showBatchSuggestions = false,
            batchSuggestions = emptyList(),
            selectedBatch = null,
            noBatchEdit = "",
            showExpiredSuggestions = false,
            expiredSuggestions = emptyList(),
            selectedExpired = null,
            tglExpiredEdit = ""
        )
    }

    fun onNonTunaiChange(value: Double) {
        // NaN and negatives become 0 and anything above the grand total is capped. With a total of
        // 100000, an input of 150000 gives nonTunai 100000 and tunai 0.
        val clamped = when {
            value.isNaN() -> 0.0
            value < 0.0 -> 0.0
            value > state.grandTotal -> state.grandTotal
            else -> value
        }

        state = state.copy(
            returHead = state.returHead.copy(
                nominal = state.grandTotal,
                nonTunai = clamped,
                tunai = state.grandTotal - clamped
            )
        )
    }

    private fun refreshPaymentFields() {
        val nominal = state.grandTotal

        // A stored non-cash amount larger than a shrunken total is cut down to it, so tunai never
        // goes negative.
        val nonTunai = (state.returHead.nonTunai ?: 0.0).let {
            when {
                it < 0.0 -> 0.0
                it > nominal -> nominal
                else -> it
            }
        }

        val tunai = nominal - nonTunai

        state = state.copy(
            returHead = state.returHead.copy(
                nominal = nominal,
                tunai = tunai,
                nonTunai = nonTunai
            )
        )
    }

    fun openBatchDialog(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        val kode = item.kodeBarang ?: return

        val batches = try {
            // This blocks the calling thread until the batch lookup finishes; a failed lookup
            // still opens the dialog with an empty list.
            runBlocking { sumberStok.batchBarang(kode) }
        } catch (e: Exception) {
            emptyList<BatchStockEntity>()
        }

        state = state.copy(
            batchDialogVisible = true,
            batchDialogIndex = index,
            batchDialogNoBatch = item.noBatch ?: "",
            batchDialogTglExpired = item.tglExpired ?: "",
            batchDialogBatches = batches
        )
    }

    fun closeBatchDialog() {
        state = state.copy(
            batchDialogVisible = false
        )
    }

    fun onBatchDialogSelect(noBatch: String, tglExpired: String) {
        val idx = state.batchDialogIndex
        // The index was stored when the dialog opened; if the cart has shrunk since, the selection
        // is dropped.
        if (idx !in state.cartItems.indices) return
        val item = state.cartItems[idx]
        state = state.copy(
            cartItems = state.cartItems.toMutableList().apply {
                set(
                    idx, item.copy(
                        noBatch = noBatch.ifBlank { null },
                        tglExpired = tglExpired.ifBlank { null },
                    )
                )
            },
            batchDialogVisible = false
        )
    }

    fun removeItem(index: Int) {
        val updated = state.cartItems.toMutableList()
        // An index outside the cart throws here, since nothing checks it first.
        updated.removeAt(index)
        state = state.copy(cartItems = updated)
        refreshPaymentFields()
    }

}
