/*
 * Prepares the purchase form to edit an existing row. It looks up the row's barang by kode and
 * builds its unit list with the base unit first. It converts the row's per-piece quantity, cost
 * and discount into the row's saved unit, then writes everything into viewModel.state with the row
 * index.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel

private suspend fun openEditItemAction(
    item: BeliDetailModel,
    viewModel: PembelianViewModel,
    index: Int
) {
    // A failed lookup becomes null, so editing still opens, just with no barangRaw and an empty
    // unit list.
    val barangRaw = item.kodeBarang?.let { kode ->
        try { viewModel.barangRepository.getBarangByKode(kode) } catch (_: Exception) { null }
    }
    val multiPrices = (barangRaw?.multiPrices ?: emptyList()).toMutableList()
    if (barangRaw != null) {
        val baseUnit = barangRaw.satuan ?: ""
        // Satuan dasar barang disisipkan di awal bila belum ada di daftar multi harga
        if (baseUnit.isNotBlank() && multiPrices.none { it.satuan == baseUnit }) {
            // The synthetic base entry uses konversi 1.0 and the barang's harga for both prices.
            multiPrices.add(0, BarangMultiPriceModel(
                id = "BASE-${item.kodeBarang}",
                satuan = baseUnit,
                kodeBarang = item.kodeBarang ?: "",
                konversi = 1.0,
                harga = barangRaw.harga,
                hargaJual = barangRaw.harga,
                barcode = ""
            ))
        }
    }
    // qty dan hpp tersimpan per pcs; dikonversi ke satuan item
    val savedKonversi = item.konversi ?: 1.0
    val savedQtyInPiece = item.qty ?: 0.0
    // Example: konversi 12 and qty 24 pieces give qtyInUnit 2, and an hpp of 1000 per piece below
    // becomes 12000 per unit.
    val qtyInUnit = savedQtyInPiece / savedKonversi
    val qtyStr = if (qtyInUnit % 1.0 == 0.0) qtyInUnit.toLong().toString() else qtyInUnit.toString()
    val hppPerPcs = item.hpp ?: 0.0
    val hppInUnit = hppPerPcs * savedKonversi
    val hppInUnitStr = if (hppInUnit == hppInUnit.toLong().toDouble()) hppInUnit.toLong().toString() else hppInUnit.toString()
    val discountNominal = item.discount ?: 0.0
    // A per-piece nominal discount is scaled up to the unit. Otherwise subDiscount is spread over
    // the unit quantity, dividing by 1 when that quantity is zero.
    val discountPersen = if (discountNominal > 0) discountNominal * savedKonversi else (item.subDiscount ?: 0.0) / (qtyInUnit.takeIf { it > 0.0 } ?: 1.0)
    val discountPersenVal = persenDiskonDariNominal(hppInUnit, discountPersen)
    // subTotal is reset to 0.0, and editingRowIndex records which row this edit replaces.
    viewModel.state = viewModel.state.copy(
        kodeBarang = item.kodeBarang ?: "",
        konversiValue = savedKonversi,
        barangRaw = barangRaw, multiPriceList = multiPrices, selectedSatuanName = item.satuan2,
        qty = qtyInUnit, hpp = hppInUnit, discountPersen = discountPersenVal,
        subTotal = 0.0,
        editingRowIndex = index,
        focusTarget = PembelianState.FocusTarget.Barcode
    )
}
