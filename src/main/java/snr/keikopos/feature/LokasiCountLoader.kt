package snr.keikopos.feature

import androidx.compose.runtime.MutableIntState
import snr.keikopos.db.RepositoryHelper

/**
 * Load jumlah lokasi untuk sidebar lalu update state.
 * Jika query gagal, jumlah dianggap 1.
 */
suspend fun loadLokasiCount(lokasiCount: MutableIntState) {
    val count = try {
        RepositoryHelper.lokasiRepository.getLokasiList().size
    } catch (e: Exception) {
        println("[MainScreen] Error load lokasi count (sidebar): ${e.message}")
        // Falling back to 1 keeps the sidebar as if a single location exists rather than showing
        // none.
        1
    }
    lokasiCount.intValue = count
}
