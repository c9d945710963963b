package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.v_BarangModel

/** Tambahkan produk tagihan pascabayar ke keranjang: nominal diisi dari harga item (0 bila
 *  kosong), qty 1, satuan dari barang generik, varian = [vBrg], lalu langsung masuk keranjang. */
internal fun PenjualanViewModel.addPostpaidToCartAction(item: MopulPostpaidModel, genericBrg: v_BarangModel, vBrg: v_BarangModel) {
    // State is filled first because addItemToCart reads the nominal, qty, unit and variant from
    // state; a missing price becomes 0.
    state = state.copy(
        inputNominal = formatInputNumber(item.price ?: 0.0),
        inputQty = "1",
        u_brg = genericBrg.satuan ?: "",
        selectedVarianBrg = vBrg
    )
    // applyNomorHp is true, so the phone number is applied to this cart line.
    addItemToCart(applyNomorHp = true)
}
