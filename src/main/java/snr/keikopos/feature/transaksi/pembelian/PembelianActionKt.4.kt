package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.toModel
import snr.keikopos.shared.repository.AppErrorLog

// Cart action that reloads a purchased item's price data and rebuilds its selling
// prices, and the handler that stores a typed cart price input in the state.
fun PembelianViewModel.showCartUpdateHargaDialog(cartIndex: Int) {
    // An index outside the cart, or an item without a code, does nothing.
    val item = state.cartItems.getOrNull(cartIndex) ?: return
    val kode = item.kodeBarang ?: return
    scope.launch {
        try {
            // Looks up the item by code, preferring the selected location; if nothing is found the
            // dialog is not opened.
            val barang = barangRepository.getVBarangByKodePreferLokasi(kode, state.selectedLokasi) ?: return@launch

            // Multi-price data
            val multiPrices = try {
                // A failure reading multi-prices does not abort the dialog; it opens with an empty
                // list instead.
                barangRepository.getMultiPriceByBarang(barang.kode).filter { it.isDeleted == 0 }
            } catch (e: Exception) { emptyList() }

            // Faktor konversi
            val konversi = item.konversi ?: 1.0

            val db = DatabaseHelper.database
            val customerTypes = db.customerTypeDao().selectAllActive()
            val existingPrices = db.barangHargaCustomerDao().selectByBarang(barang.kode)
            // Harga tersimpan per tipe customer
            val priceMap = existingPrices.associate { it.customerTypeId to it.harga }

            // HPP lama (sebelum update)
            val hppLama = barang.hpp ?: 0.0
            // HPP baru (dari item cart)
            val hppBaru = item.hpp ?: 0.0

            // Harga turunan per tipe customer non-default, dicari per id lalu per nama
            val hargaCustomerMap = mutableMapOf<String, Double>()
            for (ct in customerTypes) {
                if (ct.isDefault != 1) {
                    // A stored price is matched first by customer type id and then by type name;
                    // with no stored price, 0.0 is passed to hargaTurunan.
                    val existingPrice = priceMap[ct.id] ?: priceMap[ct.nama] ?: 0.0
                    hargaCustomerMap[ct.nama] = SaranHargaJual.hargaTurunan(existingPrice, hppLama, hppBaru)
                }
            }

            val isCartUpdate = true

            state = state.copy(
                showCartUpdateHargaDialog = true,
                cartUpdateHargaIsCart = isCartUpdate,
                updateHargaSelectedBarang = barang.toModel(),
                updateHargaMultiPrices = multiPrices,
                updateHargaKonversi = konversi,
                updateHargaJualList = hargaCustomerMap,
                cartUpdateHargaSaran = SaranHargaJual.hargaJual(barang.harga ?: 0.0, hppLama, hppBaru),
                cartUpdateMultiPrices = multiPrices,
                cartUpdateHppLama = hppLama,
                cartUpdateHppDisplay = hppBaru * konversi,
            )

        } catch (e: Exception) {
            // Any failure here leaves the state unchanged, so the dialog stays closed.
            println("[CartUpdateHarga] Error load barang: ${e.message}")
            AppErrorLog.lapor("UI", "showCartUpdateHargaDialog", "[CartUpdateHarga] Error load barang: ${e.message}", e::class.simpleName)
        }
    }
}

fun PembelianViewModel.onCartUpdateHargaInput(value: String) {
    // Raw text is stored as typed; no parsing happens here.
    state = state.copy(cartUpdateHarga = value)
}
