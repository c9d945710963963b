package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.NavigationItem
import snr.keikopos.global.AppState
import snr.keikopos.util.BackHandler

// Nama-nama sub-laporan khusus.
private const val NAMA_STOK_SUPPLIER_INTERAKTIF = "Stok per Supplier (Interaktif)"
/**
 * This name must match the menu entry exactly, or the request is never recognised.
 */
private const val NAMA_CUSTOM_REPORT = "Custom Report"

// Sub-laporan khusus yang dibuka sebagai sub-screen di dalam section ini.
private val SUB_LAPORAN_KHUSUS = setOf(
    "Rekap Kasir",
    "Log Void",
    "Diskon Override",
    "Jurnal List",
    "PPN Keluaran",
    "PPN Masukan",
    NAMA_STOK_SUPPLIER_INTERAKTIF,
    NAMA_CUSTOM_REPORT
)

@Composable
fun LaporanSection(sessionManager: SessionManager, onNavigate: (NavigationItem) -> Unit) {
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // Jadikan layar detail/sub-laporan sebagai "layar dalam" agar tombol Android Back
    // menutupnya kembali ke daftar laporan alih-alih keluar aplikasi.
    BackHandler(enabled = currentSubScreen != null) { currentSubScreen = null }
    // Written from an effect, so the global flag follows the sub-screen state after each change
    // rather than during composition.
    LaunchedEffect(currentSubScreen) { AppState.subScreenOpen = currentSubScreen != null }

    // Permintaan menu tertunda yang menunjuk sub-laporan khusus: ambil permintaannya
    // lalu buka layar sub-laporan tersebut.
    val permintaanLaporan = MenuRequest.pending
    // Keyed on the pending value so a new menu request re-runs this even while the section stays
    // on screen.
    LaunchedEffect(permintaanLaporan) {
        // Only peek here, because a pending request naming any other report stays queued for
        // whoever handles it; it is taken off only when this section will open it.
        val nama = MenuRequest.intip(NavigationItem.Laporan) ?: return@LaunchedEffect
        if (nama in SUB_LAPORAN_KHUSUS) {
            MenuRequest.ambil(NavigationItem.Laporan)
            currentSubScreen = nama
        }
    }

    val navigator = LocalNavigator.currentOrThrow

    // A null target means the report list; any name means that sub-report is open.
    AnimatedContent(
        targetState = currentSubScreen,
        label = "LaporanNav"
    ) { screen ->
        laporanNavContent(navigator, sessionManager, onNavigate, currentSubScreen, screen) { currentSubScreen = it }
    }
}
