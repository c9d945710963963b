/*
 * Handles the PPOB panel's state changes: typing the destination number, opening and closing the
 * price list, choosing a product and closing the postpaid list. Each action replaces state with a
 * copy. The top-level functions at the end take the view model as their first argument and forward
 * to its extension functions.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.v_BarangModel

// Aksi panel PPOB kasir: isian nomor, daftar harga (ikon Cari di kolom Kode), daftar tagihan.

/** Nomor tujuan diketik; hasil cek pra-beli nomor sebelumnya tidak berlaku lagi. */
fun PenjualanViewModel.onNoHpInputChange(value: String) {
    // The earlier check stays valid while the trimmed input still equals the verified number, so
    // adding a trailing space keeps it. Any other change clears the verified number, the number in
    // use and the check result, so the number must be checked again.
    state = if (value.trim() == state.praBeliNomorDiverifikasi) state.copy(noHpInput = value)
    else state.copy(noHpInput = value, praBeliNomorDiverifikasi = "", praBeliNomorPakai = "", cekPpobHasil = "")
}

/** Buka daftar harga PPOB untuk memilih produk (katalog dimuat bila belum). */
fun PenjualanViewModel.openFindMopul() {
    state = state.copy(isFindMopulVisible = true)
    // The catalog is loaded through selectPrabayarCategory only when it is still empty.
    if (state.katalogPpob.isEmpty()) selectPrabayarCategory()
}

fun PenjualanViewModel.searchPpobProduk() = openFindMopul()

fun PenjualanViewModel.closeFindMopul() {
    state = state.copy(isFindMopulVisible = false)
}

/** Produk dipilih dari daftar harga: kodenya masuk kolom Kode. */
fun PenjualanViewModel.pilihProdukPpob(kode: String) {
    // The chosen code is uppercased before it fills the Kode column, and the price list closes.
    state = state.copy(isFindMopulVisible = false, kodePulsaInput = kode.uppercase())
}

fun PenjualanViewModel.closePostpaidList() {
    state = state.copy(isPostpaidListVisible = false)
}

// Bentuk panggilan dengan ViewModel sebagai argumen pertama, seperti ditulis pemanggilnya.
fun bersihkanFormPpob(viewModel: PenjualanViewModel, nomor: String?) = viewModel.bersihkanFormPpob(nomor)

fun buangPrepaidDariKeranjang(viewModel: PenjualanViewModel, item: MopulPrepaidModel?) = viewModel.buangPrepaidDariKeranjang(item)

fun tambahKeKeranjangSekali(viewModel: PenjualanViewModel, item: MopulPrepaidModel) = viewModel.tambahKeKeranjangSekali(item)

internal fun tambahPrepaidKeKeranjang(viewModel: PenjualanViewModel, finalHarga: Double, barang: v_BarangModel, vBrg: v_BarangModel) =
    viewModel.addPrepaidToCartAction(finalHarga, barang, vBrg)
