package snr.keikopos.feature.transaksi.penjualan

import kotlin.time.Clock
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.ppob.SaringanJualPpob

internal fun PenjualanViewModel.cekSekarang(refId: String) {
    // A blank refId does nothing and shows no message.
    if (refId.isBlank()) return
    scope.launch {
        try {
            // Postpaid is searched before prepaid, so a refId found in both is always checked as
            // postpaid; in-memory lists come before the stored history.
            val postpaid = state.postpaidList.firstOrNull { it.refId == refId }
                ?: state.selectedPostpaidItem?.takeIf { it.refId == refId }
                ?: repositorySwitcher.localMopulPostpaidRepository.getHistory()
                    .firstOrNull { it.refId == refId }
            if (postpaid != null) {
                checkPostpaidStatus(postpaid)
                return@launch
            }
            val prepaid = state.prepaidList.firstOrNull { it.refId == refId }
                ?: repositorySwitcher.localMopulPrepaidRepository.getHistory()
                    .firstOrNull { it.refId == refId }
            if (prepaid != null) {
                cekStatusPrepaid(prepaid)
                return@launch
            }
            notify(
                "Transaksi $refId tidak ditemukan di riwayat — cek dari daftar riwayat",
                ToastLevel.Warning,
            )
        } catch (e: Exception) {
            println("cekSekarang gagal (refId=$refId): ${e.message}")
            notify("Gagal cek status: ${e.message}", ToastLevel.Danger)
        }
    }
}

/**
 * Cocokkan `gamecode` IAK untuk top-up game.
 * Memuat `gamelist` sekali (memoisasi) menjadi peta nama→gamecode, lalu mencari
 * nama produk [kodeProduk] di `moPulPriceList` lokal dan mencocokkan nama game-nya.
 * Tidak cocok → null.
 */
private suspend fun PenjualanViewModel.cariGameCode(kodeProduk: String): String? {
    // A blank code skips loading, but an existing map is still used below.
    if (petaGameCode == null && kodeProduk.isNotBlank()) {
        val daftar = try {
            mopulPrepaidRepository.gameList(sessionManager.iakPhone ?: "", sessionManager.iakApiKey ?: "")
        } catch (e: Exception) {
            println("cariGameCode: gagal memuat gamelist: ${e.message}")
            emptyList()
        }
        if (daftar.isNotEmpty()) {
            petaGameCode = daftar
                .filter { normNamaGame(it.nama).isNotBlank() }
                .associate { normNamaGame(it.nama) to it.gameCode }
        }
    }
    // If the gamelist failed or came back empty, the map stays null, so the next call tries
    // loading again instead of caching an empty result.
    val peta = petaGameCode ?: return null
    // Nama produk dari pricelist lokal.
    val namaProduk = try {
        DatabaseHelper.database.moPulPriceListDao().selectAllList()
            .firstOrNull { it.kode.equals(kodeProduk, true) }
            ?.let { SaringanJualPpob.namaProduk(it) }
    } catch (e: Exception) {
        println("cariGameCode: gagal membaca pricelist lokal: ${e.message}")
        null
    }
    // A product missing from the pricelist gives a null name, which is still passed through
    // normNamaGame, so the lookup may miss rather than throw.
    return peta[normNamaGame(namaProduk)]
}

/**
 * Peringatan beli ulang untuk nomor [hp], berdasarkan transaksi terakhir ke nomor
 * itu di riwayat prepaid lokal. Kosong bila tak pernah beli atau bila gagal.
 */
private suspend fun PenjualanViewModel.periksaBeliUlang(hp: String): String {
    try {
        // The first history entry for this number is used as the latest one, which relies on
        // getHistory returning newest first.
        val terakhir = repositorySwitcher.localMopulPrepaidRepository.getHistory()
            .firstOrNull { it.tujuan == hp } ?: return ""
        return pesanPeringatanBeliUlang(
            hp = hp,
            tglTrx = terakhir.tglTrx,
            kode = terakhir.code,
            status = terakhir.status,
            sekarangMillis = Clock.System.now().toEpochMilliseconds(),
        )
    } catch (e: Exception) {
        // Any failure gives an empty string, the same as "no warning", so a read error never
        // blocks the sale.
        println("periksaBeliUlang gagal: ${e.message}"); return ""
    }
}
