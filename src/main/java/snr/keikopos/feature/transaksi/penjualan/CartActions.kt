/*
 * Opens the edit dialog for one cart line by loading the item's price data and filling the view
 * model's edit fields in a coroutine. Stored quantity and price are converted back into the line's
 * own unit, the item's base unit is added as a price option when it is missing, and a lowest
 * allowed price is worked out. If any unguarded load throws, state is never assigned and a danger
 * toast is shown.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.JualDetailModel

fun PenjualanViewModel.openEditItem(item: JualDetailModel, index: Int) {
    viewModelScope.launch {
        try {
            // The item lookup prefers the currently selected location, and a null item code is
            // passed as an empty string.
            val barangRaw = barangRepository.getVBarangByKodePreferLokasi(item.kodeBarang ?: "", state.selectedLokasi)
            val multiPrices = barangRepository.getMultiPriceByBarang(item.kodeBarang ?: "").toMutableList()
            
            // Make the item's base unit selectable even when it has no multi-price entry
            if (barangRaw != null) {
                val baseUnit = barangRaw.satuan ?: ""
                if (baseUnit.isNotBlank() && multiPrices.none { it.satuan == baseUnit }) {
                    // The base unit goes in at index 0 so it is listed first, priced from the
                    // item's own harga.
                    multiPrices.add(0, BarangMultiPriceModel(
                        "BASE-${item.kodeBarang}",
                        baseUnit,
                        item.kodeBarang ?: "",
                        1.0,
                        barangRaw.harga,
                        barangRaw.harga,
                        ""
                    ))
                }
            }
            
            val konversi = item.konversi ?: 1.0
            // Quantity is divided and price multiplied by konversi, with null treated as 1.0. For
            // example, qty 24 with konversi 12 shows as 2, and harga 1000 shows as 12000.
            val unitQty = (item.qty ?: 0.0) / konversi
            val qtyStr = formatInputNumber(unitQty)
            
            val unitHarga = (item.harga ?: 0.0) * konversi
            val hargaStr = formatInputNumber(unitHarga)
            val discStr = formatInputNumber(item.subDiscount ?: 0.0)
            
            // The lowest price is 0.0 when the item was not found or the lookup throws.
            val hBawah = try {
                if (barangRaw == null) 0.0 else getHargaTerendah(barangRaw, multiPrices)
            } catch (e: Exception) {
                0.0
            }
            
            state = state.copy(
                isEditItemVisible = true,
                editItemIndex = index,
                editQtyInput = qtyStr,
                editHargaInput = hargaStr,
                editLowestHarga = hBawah,
                editDiscountInput = discStr,
                editSatuanInput = item.satuan ?: "",
                editLokasiInput = item.lokasi ?: "",
                editVarianId = item.varianId,
                
                selectedBarangMultiPrices = multiPrices,
                editVarianList = try {
                    // If loading variants fails, the list is empty and the dialog still opens.
                    DatabaseHelper.sumberDataStok.varianBarang(item.kodeBarang ?: "")
                } catch (e: Exception) {
                    emptyList()
                }
            )
        } catch (e: Exception) {
            notify("Error: ${e.message}", ToastLevel.Danger)
        }
    }
}
