package snr.keikopos

import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.MainScreen

/** Auto-masuk ke MainScreen jika "Ingat saya" aktif dan MainScreen belum tampil. */
internal suspend fun masukLangsung(bolehMasukLangsung: Boolean, navigator: Navigator) {
    // Skipping when MainScreen is already on top avoids replacing it again on recomposition.
    if (bolehMasukLangsung && navigator.lastItem !is MainScreen) {
        println("[App] Ingat Saya aktif — langsung masuk (tanpa layar login)")
        // replaceAll clears the stack, so Back cannot return to the login screen.
        navigator.replaceAll(MainScreen())
    }
}
