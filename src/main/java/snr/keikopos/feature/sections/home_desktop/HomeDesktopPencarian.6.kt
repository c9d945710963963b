package snr.keikopos.feature.sections.home_desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Search
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.help.HelpData
import snr.keikopos.feature.help.HelpRequest
import snr.keikopos.feature.sections.MenuRequest
import snr.keikopos.feature.sections.home_android.LAPORAN_SIDEBAR
import snr.keikopos.feature.sections.home_android.RecentMenuStore
import snr.keikopos.global.formatNumber
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

/**
 * Cari "laporan" = daftar statis [LAPORAN_SIDEBAR], disaring hak akses user.
 * Cocokkan label (tanpa beda huruf besar/kecil); label dobel cuma muncul sekali.
 */
internal fun cariLaporan(kata: String, hak: HakAksesEntity?): List<HasilCari> {
    val q = kata.trim().lowercase()
    if (q.isBlank()) return emptyList()
    // hasFitur is skipped when hak is null, so punya yields null and the `!= false` filter keeps
    // every report; only an explicit false hides one.
    val punya = { kunci: String -> hak?.hasFitur(kunci) }
    return LAPORAN_SIDEBAR.asSequence()
        .flatMap { grup ->
            grup.item.asSequence().filter { punya(it.jenisLaporan) != false }
        }
        .filter { q in it.label.lowercase() }
        .distinctBy { it.label }
        .map { item ->
            HasilCari("LAPORAN", item.label, "Laporan", Icons.Default.Search,
                warnaGrup("LAPORAN"), onKlik = {
                    RecentMenuStore.catat(item.label)
                })
        }
        .toList()
}

/**
 * Cari "bantuan" di [HelpData] (minimal 2 huruf). Klik = buka dialog bantuan
 * per-item ([HelpRequest.buka]).
 */
internal fun cariBantuan(kata: String): List<HasilCari> {
    val q = kata.trim()
    // Input under 2 chars after trimming returns nothing, e.g. " a ".
    if (q.length < 2) return emptyList()
    // When the same title appears in several sections, only the first section's entry is kept.
    return HelpData.searchHelp(q).distinctBy { it.second.title }.map { (seksi, item) ->
        HasilCari("BANTUAN", item.title, "Bantuan · ${seksi.title}", Icons.AutoMirrored.Filled.HelpOutline,
            warnaGrup("BANTUAN"), onKlik = { HelpRequest.buka(item.title) })
    }
}

/**
 * Cari "data" = DB lintas-tabel (barang/customer/nota), maksimal 5 baris per tabel.
 * Tiap baris membuka tab-nya masing-masing via [MenuRequest]; tabel yang gagal
 * dicari cukup di-log, tabel lain tetap jalan.
 */
internal suspend fun cariData(kata: String): List<HasilCari> {
    val hasil = ArrayList<HasilCari>()
    // Each table has its own runCatching so a failing query still leaves the other tables' rows in
    // hasil.
    runCatching {
        DatabaseHelper.database.barangDao().selectFilteredPaged(kata, 5, 0).forEach { b ->
            val nama = b.nama ?: b.kode
            val subjudul = listOfNotNull(
                b.kode.takeIf { it.isNotBlank() },
                b.harga?.takeIf { it > 0 }?.let { "Rp ${formatNumber(it)}" },
            ).joinToString(" · ")
            hasil += HasilCari("BARANG", nama, subjudul, Icons.Default.Search, successSoft, onKlik = {
                RecentMenuStore.catat("Barang")
                MenuRequest.open(NavigationItem.MasterData, "Barang")
            })
        }
    }.onFailure { println("[HomeDesktopPencarian] cari barang gagal: ${it.message}") }

    runCatching {
        DatabaseHelper.database.customerDao().selectFilteredPaged(kata, 5, 0).forEach { c ->
            val subjudul = listOfNotNull(
                c.kode.takeIf { it.isNotBlank() },
                c.alamat?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            hasil += HasilCari("CUSTOMER", c.nama, subjudul, Icons.Default.Search, neonAqua, onKlik = {
                RecentMenuStore.catat("Customer")
                MenuRequest.open(NavigationItem.MasterData, "Customer")
            })
        }
    }.onFailure { println("[HomeDesktopPencarian] cari customer gagal: ${it.message}") }

    // Deleted notas are removed after the 5-row page is fetched, so this table can add fewer than
    // 5 rows.
    runCatching {
        // Header nota (tanpa detail), fixed-window 5 baris; nota terhapus dibuang.
        DatabaseHelper.database.jualDao().selectHeadPaged(kata, null, null, 5, 0)
            .filter { it.isDeleted == 0 }
            .forEach { h ->
                val jam = h.tanggal?.takeIf { it.length >= 16 }?.substring(11, 16).orEmpty()
                val subjudul = listOfNotNull(
                    h.namaCustomer?.takeIf { it.isNotBlank() } ?: "Umum",
                    "Rp ${formatNumber(h.total)}",
                    jam.takeIf { it.isNotBlank() },
                ).joinToString(" · ")
                hasil += HasilCari("NOTA", h.noTrx, subjudul, Icons.Default.Search, violet, onKlik = {
                    RecentMenuStore.catat("Penjualan")
                    MenuRequest.open(NavigationItem.Transaksi, "Penjualan")
                })
            }
    }.onFailure { println("[HomeDesktopPencarian] cari nota gagal: ${it.message}") }

    // Order is barang, customer, nota, with at most 15 rows.
    return hasil
}
