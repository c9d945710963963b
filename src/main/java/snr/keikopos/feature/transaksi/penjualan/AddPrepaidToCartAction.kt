package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.v_BarangModel

/** Tambahkan top-up prepaid ke keranjang dgn nominal tetap [finalHarga], qty 1, satuan dari
 *  [barang], varian = [vBrg], lalu langsung masuk keranjang. */
internal fun PenjualanViewModel.addPrepaidToCartAction(finalHarga: Double, barang: v_BarangModel, vBrg: v_BarangModel) {
    // The nominal is set before addItemToCart, which reads it from state along with qty 1, the
    // unit and the variant.
    state = state.copy(
        inputNominal = formatInputNumber(finalHarga),
        inputQty = "1",
        u_brg = barang.satuan ?: "",
        selectedVarianBrg = vBrg
    )
    addItemToCart(applyNomorHp = true)
}
