package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel

// Syncs the prepaid and postpaid PPOB price lists, applying the per-category upsell from the session.
fun PenjualanViewModel.reloadMopulPriceList() {
    scope.launch {
        state = state.copy(mopulLoading = true)
        try {
            // A setting that is blank or not a number becomes 0.0, so that category syncs with no
            // upsell instead of failing the whole reload.
            val upsells = mapOf(
                "pulsa" to (sessionManager.pulsaUpsell.toDoubleOrNull() ?: 0.0),
                "data" to (sessionManager.dataUpsell.toDoubleOrNull() ?: 0.0),
                "pln" to (sessionManager.plnUpsell.toDoubleOrNull() ?: 0.0),
                "etoll" to (sessionManager.etollUpsell.toDoubleOrNull() ?: 0.0),
                "voucher" to (sessionManager.voucherUpsell.toDoubleOrNull() ?: 0.0),
                "game" to (sessionManager.gameUpsell.toDoubleOrNull() ?: 0.0),
                "pgn" to (sessionManager.pgnUpsell.toDoubleOrNull() ?: 0.0),
                "emeterai" to (sessionManager.emeteraiUpsell.toDoubleOrNull() ?: 0.0)
            )
            val otherUpsell = sessionManager.otherUpsell.toDoubleOrNull() ?: 0.0

            repositorySwitcher.localMopulPrepaidRepository.syncPricelist(
                sessionManager.iakPhone,
                sessionManager.iakApiKey,
                upsells,
                otherUpsell
            )
            
            // Postpaid sync gets no upsells; it runs only after the prepaid sync, and a failure in
            // either skips the category refresh.
            repositorySwitcher.localMopulPostpaidRepository.syncPricelist(
                sessionManager.iakPhone,
                sessionManager.iakApiKey
            )

            state = state.copy(mopulLoading = false)
            notify(
                "Berhasil memuat ulang daftar harga PPOB",
                ToastLevel.Success
            )
            selectPrabayarCategory()
        } catch (e: Exception) {
            // Clear the loading flag on failure too, or the spinner would stay on.
            state = state.copy(mopulLoading = false)
            notify(
                "Gagal memuat daftar harga: ${pesanGalatTransaksiPpob(e)}",
                ToastLevel.Danger
            )
        }
    }
}

/**
 * True only when the number has at least 4 characters after trimming; null or blank counts as 0,
 * so "  123 " is false and "0812" is true.
 */
fun nomorSiapUntukBeli(noHp: String?): Boolean = (noHp?.trim()?.length ?: 0) >= 4
