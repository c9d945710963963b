package snr.keikopos.feature.transaksi.resto

import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.v_BarangModel

/**
 * Bangun model detail jual Resto dari keranjang + master barang. Helper murni. hpp diambil dari master
 * (0 bila tidak ada); lokasi dari master, atau [lokasiDefault] bila kosong; dis = 0.
 */
fun bangunDetailResto(
    cartItems: List<CartItem>,
    masterByKode: Map<String, v_BarangModel>,
    noTrx: String,
    tanggal: String,
    lokasiDefault: String,
): List<JualDetailModel> = cartItems.mapIndexed { idx, ci ->
    val master = masterByKode[ci.kodeBarang]
    // A missing master gives hpp 0, so total_hpp becomes 0 for that line.
    val hpp = master?.hpp ?: 0.0
    // Line numbers start at 1: the third cart item of "T01" becomes "T01-3" with urut 3.
    JualDetailModel(
        no_transaksi = "$noTrx-${idx + 1}",
        no_determinant = noTrx,
        tanggal = tanggal,
        urut = idx + 1,
        jenis = master?.jenis,
        kode = ci.kodeBarang,
        nama = ci.namaBarang,
        hpp = hpp,
        harga = ci.harga,
        dis = 0.0,
        qty = ci.qty,
        satuan = master?.satuan,
        total_hpp = Math.rint(hpp * ci.qty * 100.0) / 100.0,
        total_jual = Math.rint(ci.harga * ci.qty * 100.0) / 100.0,
        total_dis = 0.0,
        bkp = master?.bkp ?: 0,
        pointEnabled = master?.pointEnabled ?: 1,
        satuan_utama = master?.satuan,
        faktor_konversi_utama = 1.0,
        lokasi = master?.lokasi ?: lokasiDefault,
        timestamp = System.currentTimeMillis(),
        status = 0,
    )
}
