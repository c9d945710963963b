package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.models.BarangMultiPriceModel

/**
 * Opens the edit dialog for the cart item at [index] and loads that item's
 * unit prices in the background.
 */
fun PembelianViewModel.openEditItemModal(index: Int) {
    // An out-of-range index returns before the keypad selection or the dialog state changes, so an
    // invalid tap leaves the screen untouched.
    if (index !in state.cartItems.indices) return

    pilihItemKeypad(index)
    state = state.copy(showEditItemModal = true)

    // The dialog is already open here; if the item has no kodeBarang, multiPrices keeps its
    // previous value.
    val item = state.cartItems.getOrNull(index) ?: return
    val code = item.kodeBarang ?: return
    
    // Load the master barang to get its multi-prices
    scope.launch {
        // A failed lookup or a null result ends the coroutine without touching multiPrices.
        val barang = try {
            barangRepository.getBarangByKode(code)
        } catch (err: Exception) {
            println("[Pembelian] Gagal memuat barang ${code} untuk ubah item: ${err.message}")
            null
        } ?: return@launch
        
        val basePrices = barang.multiPrices.orEmpty().toMutableList()
        
        // Pastikan satuan dasar selalu tersedia meskipun belum disimpan sebagai multi-price
        val baseUnit = barang.satuan.orEmpty()
        // A synthetic base-unit price is added only when no stored multi-price uses the base
        // satuan, so the base unit is never listed twice.
        if (baseUnit.isNotBlank() && basePrices.none { it.satuan == baseUnit }) {
            basePrices.add(
                0, // Posisikan di urutan pertama
                BarangMultiPriceModel(
                    id = "BASE-${code}",
                    satuan = baseUnit,
                    kodeBarang = code,
                    isiSatuan = 1.0,
                    harga = barang.harga,
                    hargaGrosir = barang.harga, // Default grosir sama dengan ecer
                    barcode = ""
                )
            )
        }

        state = state.copy(multiPrices = basePrices)
    }
}
