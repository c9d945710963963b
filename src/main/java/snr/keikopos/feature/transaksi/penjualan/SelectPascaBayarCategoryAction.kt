package snr.keikopos.feature.transaksi.penjualan

import java.util.Locale

import kotlinx.coroutines.flow.first

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.shared.repository.AppErrorLog

import kotlin.comparisons.compareBy

/** Pilih tab “Pascabayar”: gabungkan daftar pascabayar [mopulPricelistPostpaidDao] dengan produk
 *  prabayar bertipe tagihan ([TIPE_TAGIHAN_DI_PRABAYAR]) dari [moPulPriceListDao], urutkan per brand
 *  lalu nama, buang kode ganda, dan pilih entri pertama. Error dicatat lewat [AppErrorLog]. */
internal suspend fun PenjualanViewModel.selectPascaBayarCategoryAction() {
    // Any failure leaves state unchanged; the error is printed and reported, not rethrown.
    try {
        // ── Sumber A: daftar pascabayar ──
        val dariPasca = DatabaseHelper.database.mopulPricelistPostpaidDao().selectAll().first().map { pm ->
            Triple(brandPostpaid(pm.type), pm.code, pm.nama ?: pm.code)   // (brand, kode moId, label)
        }
        // ── Sumber B: produk prabayar yang tipenya termasuk tagihan ──
        val dariPrabayar = DatabaseHelper.database.moPulPriceListDao().selectAllList()
            .filter { it.tipe.orEmpty().lowercase(Locale.ROOT).trim() in TIPE_TAGIHAN_DI_PRABAYAR }
            .map { Triple(brandPostpaid(it.tipe), it.kode, it.operator ?: it.kode) }
        // Sorting happens before distinctBy, so when a code appears in both sources, the entry
        // that sorts first by brand then name is kept.
        val postpaidList = (dariPasca + dariPrabayar)
            .sortedWith(compareBy({ it.first }, { it.third }))   // urut brand, lalu nama A-Z
            .map { Pair(it.second, "${it.first} · ${it.third}") }
            .distinctBy { it.first }
        // If both sources are empty, the selected name and code become empty strings and the list
        // shown is empty.
        state = state.copy(
            selectedMopulProdukName = postpaidList.firstOrNull()?.second ?: "",
            selectedMopulProdukCode = postpaidList.firstOrNull()?.first ?: "",
            selectedTypeProduk = "Pascabayar",
            inventoryList = postpaidList,
            showNominalList = true
        )
    } catch (e: Exception) {
        // The console print is separate from the logged report below.
        println("Error selectPascaBayarCategory: ${e.message}")
        AppErrorLog.lapor("UI", "selectPascaBayarCategory", "Error selectPascaBayarCategory: ${e.message}", e::class.simpleName)
    }
}
