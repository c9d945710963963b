/*
 * Picks a volume price tier for each cart row from the total base quantity of its product code,
 * and applies it only when it is cheaper than the row's pre-tier price. The pre-tier price is kept
 * in `hargaSebelum` by row id so it can be restored once the tier stops qualifying. Rows in
 * `hargaManual`, rows with a `unitId` and rows without a code are left unchanged. The view model
 * extensions cache tiers per normalized code and run the pass unless manual or flexible pricing is
 * on.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.math.round
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.JualDetailModel

fun pilihHargaTier(
    multiPrices: List<BarangMultiPriceModel>,
    totalQtyDasar: Double
): BarangMultiPriceModel? {
    // A zero or negative total never qualifies for a tier.
    if (totalQtyDasar <= 0.0) return null
    return multiPrices
        .filter { mp ->
            val ambang = mp.qty ?: 0.0
            val harga = mp.harga ?: 0.0
            // Only thresholds above 1 with a positive price count, and the highest reached one
            // wins; the 1e-4 tolerance lets a total of 2.99995 reach a threshold of 3.
            ambang > 1.0 && harga > 0.0 && ambang <= totalQtyDasar + 1e-4
        }
        .maxByOrNull { it.qty ?: 0.0 }
}

fun totalQtyDasarPerKode(cart: List<JualDetailModel>): Map<String, Double> {
    // Codes are trimmed and uppercased, so "abc " and "ABC" add up together; a null qty counts as
    // 0.
    return cart.groupBy { it.kodeBarang.orEmpty().trim().uppercase() }
        .filterKeys { it.isNotBlank() }
        .mapValues { (_, rows) -> rows.sumOf { it.qty ?: 0.0 } }
}

fun terapkanHargaTierCart(
    cart: List<JualDetailModel>,
    tierMultiPrice: Map<String, List<BarangMultiPriceModel>>,
    hargaSebelum: MutableMap<String, Double>,
    hargaManual: MutableSet<String>
): List<JualDetailModel> {
    // An empty cart also forgets all remembered and manual prices.
    if (cart.isEmpty()) {
        hargaSebelum.clear()
        hargaManual.clear()
        return cart
    }
    val totalPerKode = totalQtyDasarPerKode(cart)
    var berubah = false
    val baru = cart.map { row ->
        val kode = row.kodeBarang.orEmpty().trim().uppercase()
        if (kode.isBlank()) return@map row
        if (row.unitId != null) return@map row
        if (row.id in hargaManual) return@map row

        val multiPrices = tierMultiPrice[kode] ?: return@map row
        val total = totalPerKode[kode] ?: 0.0
        val tier = pilihHargaTier(multiPrices, total)

        // The tier applies only when it is cheaper than the price before any tier by more than half
        // a cent, so it never raises a price above that.
        val hargaAsal = hargaSebelum[row.id] ?: row.harga ?: 0.0
        if (tier != null && hargaAsal > (tier.harga ?: 0.0) + 0.005) {
            // Only the first tier pass records the price, so later passes still restore the
            // untiered price.
            if (row.id !in hargaSebelum) {
                hargaSebelum[row.id] = row.harga ?: 0.0
            }
            // Rounds to two decimals, e.g. 1234.567 becomes 1234.57.
            val hargaTier = round((tier.harga ?: 0.0) * 100) / 100
            if (row.harga == hargaTier) return@map row
            berubah = true
            row.copy(
                harga = hargaTier,
                subTotal = hitungSubTotalTier(row, hargaTier)
            )
        } else if (row.id in hargaSebelum) {
            // Reached when the quantity falls below every threshold or the tier is no longer
            // cheaper.
            val asli = hargaSebelum.remove(row.id)
            if (asli != null) {
                berubah = true
                row.copy(harga = asli, subTotal = hitungSubTotalTier(row, asli))
            } else {
                row
            }
        } else {
            row
        }
    }
    // Returning the same list lets the caller detect "no change" by identity.
    return if (berubah) baru else cart
}

private fun hitungSubTotalTier(
    row: JualDetailModel,
    hargaPerDasar: Double
): Double {
    val qty = row.qty ?: 0.0
    val diskon = row.subDiscount ?: row.discount ?: 0.0
    // `subDiscount` wins over `discount`; e.g. price 2500, qty 3, discount 500 gives 7000.0.
    return round(((hargaPerDasar * qty) - diskon) * 100) / 100
}

fun PenjualanViewModel.cacheTierHarga(
    kode: String,
    multiPrices: List<BarangMultiPriceModel>
) {
    val k = kode.trim().uppercase()
    if (k.isBlank()) return
    // Replaces any list cached earlier for the same code.
    tierMultiPrice[k] = multiPrices
}

fun PenjualanViewModel.applyHargaTier() {
    if (state.manualPrice || state.flexiblePrice) return
    val baru = terapkanHargaTierCart(
        cart = state.cartItems,
        tierMultiPrice = tierMultiPrice,
        hargaSebelum = tierHargaSebelum,
        hargaManual = tierHargaManual
    )
    if (baru !== state.cartItems) {
        state = state.copy(cartItems = baru)
    }
}
