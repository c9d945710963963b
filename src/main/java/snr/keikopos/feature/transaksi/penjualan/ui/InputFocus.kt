package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.ui.focus.FocusState
import snr.keikopos.feature.transaksi.penjualan.PenjualanState.FocusTarget
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.onHargaOptionSelected
import snr.keikopos.feature.transaksi.penjualan.openFindBarang
import snr.keikopos.feature.transaksi.penjualan.openFindCustomer
import snr.keikopos.feature.transaksi.penjualan.updateFocusTarget

// Penanganan fokus dan pilihan isian kasir yang dipanggil panel isian dan panel pelanggan.

private fun catatFokus(viewModel: PenjualanViewModel, focusState: FocusState, target: FocusTarget) {
    if (focusState.isFocused) updateFocusTarget(viewModel, target)
}

internal fun onKodeInputFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) = catatFokus(viewModel, focusState, FocusTarget.Kode)
internal fun onQtyInputFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) = catatFokus(viewModel, focusState, FocusTarget.Qty)
internal fun onSatuanInputFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) = catatFokus(viewModel, focusState, FocusTarget.Satuan)
internal fun onItemDiscInputFocusChanged(viewModel: PenjualanViewModel, focusState: FocusState) = catatFokus(viewModel, focusState, FocusTarget.Disc)

/** Pilih opsi harga fleksibel berlabel [tipeKey]. */
internal fun selectHargaOption(viewModel: PenjualanViewModel, tipeKey: String) {
    val opsi = viewModel.state.availableHargaOptions.firstOrNull { it.first == tipeKey } ?: return
    onHargaOptionSelected(viewModel, opsi.first, opsi.second)
}

/** Tombol cari di baris isian: buka cari barang dengan kode yang sudah diketik. */
internal class SearchAction(private val viewModel: PenjualanViewModel) : () -> Unit {
    override fun invoke() = viewModel.openFindBarang(viewModel.state.kodeInput)
}

fun PenjualanViewModel.onCustomerKodeChange(value: String) { state = state.copy(customerKode = value) }
fun PenjualanViewModel.openPelangganSearchDialog() = openFindCustomer()

/** Tambah pelanggan baru lewat layar master pelanggan. */
fun PenjualanViewModel.openTambahPelangganDialog() { state = state.copy(isAddCustomerVisible = true) }
