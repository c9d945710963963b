package snr.keikopos.shared.pecah

import snr.keikopos.models.v_BarangModel

/** Bantuan daftar produk untuk resep pecah stok dan laporan produk. */
object ResepPecahStock {
    /** Produk urut nama (tanpa beda huruf besar/kecil), lalu kode. */
    fun urutkanProduk(produk: List<v_BarangModel>): List<v_BarangModel> =
        produk.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, v_BarangModel::nama).thenBy { it.kode })
}
