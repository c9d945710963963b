package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel

/**
 * Membatalkan pembelian Mopul.
 *
 * Menutup input pembayaran dan mengosongkan nilainya.
 */
fun PenjualanViewModel.cancelBuyMopul() {
    state = state.copy(
        showMopulPaymentInput = false,
        mopulPaymentInput = ""
    )
}

/**
 * Menampilkan riwayat transaksi Mopul prepaid.
 *
 * Membuka panel riwayat, memuat daftar dari repository lokal, lalu
 * memberi info bila daftarnya kosong.
 */
fun PenjualanViewModel.checkMopulStatus() {
    // The panel opens in the loading state before the fetch starts.
    state = state.copy(
        // Riwayat transaksi
        showMopulRiwayat = true,
        mopulRiwayatLoading = true
    )

    scope.launch {
        try {
            // Ambil riwayat dari local database
            val riwayatList = repositorySwitcher.localMopulPrepaidRepository.getRiwayat()

            // The state is copied again after the suspending call, so changes made while loading
            // are kept and not overwritten.
            state = state.copy(
                mopulRiwayatList = riwayatList,
                mopulRiwayatLoading = false
            )

            if (riwayatList.isEmpty()) {
                notify("Tidak ada data transaksi prepaid", ToastLevel.Info)
            }

        } catch (e: Exception) {
            // On failure only the loading flag is cleared, so the panel stays open, the previous
            // list remains and no message is shown.
            state = state.copy(
                mopulRiwayatLoading = false
            )
        }
    }
}
