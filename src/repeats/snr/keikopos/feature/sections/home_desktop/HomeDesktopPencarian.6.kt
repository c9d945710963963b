/*
 * Turns a search query into report hits for the desktop home search. The query is trimmed and
 * lowercased, then matched against labels from every group of LAPORAN_SIDEBAR, and reports the
 * user's access record rules out are dropped. Each hit becomes a HasilCari whose click first
 * records the label in RecentMenuStore and then opens the Laporan screen on that report's panel
 * through MenuRequest.
 */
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
    // An empty query would be contained in every label, so without this check a blank search would
    // list all reports.
    if (q.isBlank()) return emptyList()
    // Gives null when no access record is loaded; the filter below hides an item only on an
    // explicit false, so with no record every report stays visible.
    val punya = { kunci: String -> hak?.hasFitur(kunci) }
    // Groups are flattened in list order, so for a duplicated label the copy from the earliest
    // group is the one kept.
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
                    MenuRequest.open(item = NavigationItem.Laporan, panelLaporan = item.label)
                })
        }
        .toList()
}
