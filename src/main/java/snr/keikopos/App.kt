/*
 * Builds the main window content. It starts Koin, takes the single session, and shows a spinner
 * until the database step finishes; after that, a Voyager navigator starting at the master login
 * screen takes over. The startup effect runs its steps strictly in order, so hostLanCheck,
 * muatJejakSync and startBackgroundSync begin only after dbSiap flips. A second effect runs
 * simpanJejakBerkala alongside it. The session manager and the database error text are shared
 * state: the error text appears as a banner above whichever screen is current.
 */
package snr.keikopos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.LoginMasterScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonErrorBanner

/**
 * Isi jendela utama: tema, Koin, sesi untuk layar ([LocalSessionManager],
 * [LocalRepositorySwitcher]) dan navigasi yang mulai di login master. Saat mulai, database sesi
 * disiapkan lebih dulu; sesudahnya server host LAN, jejak sinkron dan sinkron latar dijalankan
 * sekali, jejak disimpan berkala, dan "Ingat Saya" boleh langsung masuk.
 */
@Composable
fun App() {
    // Wrapped in remember so the Koin start runs on first composition only. mulaiKoin also skips
    // on its own when a global context already exists.
    remember { mulaiKoin() }
    val sessionManager = remember { SessionManager.getInstance() }
    // Filled by the database setup step and read later inside the navigator. It stays false until
    // that step sets it, so direct entry is off by default.
    val canSkipMasterLogin = remember { mutableStateOf(false) }
    val galatDatabase = remember { mutableStateOf<String?>(null) }
    var dbSiap by remember { mutableStateOf(false) }

    // LaunchedEffect(Unit) runs once while App stays in composition. The steps are sequential
    // suspend calls, so setting dbSiap before hostLanCheck lets the navigator appear without
    // waiting for the later steps.
    LaunchedEffect(Unit) {
        setupDbSesi(sessionManager, canSkipMasterLogin, galatDatabase)
        dbSiap = true
        hostLanCheck(sessionManager)
        muatJejakSync(sessionManager)
        startBackgroundSync()
    }
    // A separate effect, so the periodic save runs concurrently and is not held up by the startup
    // sequence above.
    LaunchedEffect(Unit) { simpanJejakBerkala() }

    ProvideKeikoPOSTheme {
        CompositionLocalProvider(LocalSessionManager provides sessionManager) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // No screen is composed until dbSiap is true, so screens never read the session
                // database before setupDbSesi has returned.
                if (!dbSiap) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                } else {
                    Navigator(LoginMasterScreen()) { navigator ->
                        LaunchedEffect(Unit) {
                            // Direct entry needs all three conditions: the master login may be
                            // skipped, remember-me is set for the user, and a user id is stored. A
                            // null or blank id keeps the normal login flow.
                            val bolehMasukLangsung = canSkipMasterLogin.value && sessionManager.rememberMeUser &&
                                !sessionManager.userId.isNullOrBlank()
                            masukLangsung(bolehMasukLangsung, navigator)
                        }
                        // Switcher sesi dibaca ulang tiap pindah layar (login membangun switcher baru).
                        val switcher = remember(navigator.lastItem, AppState.dbSwitcherEpoch) { RepositoryHelper.getSwitcher() }
                        CompositionLocalProvider(LocalRepositorySwitcher provides switcher) {
                            Column(Modifier.fillMaxSize()) {
                                // The banner sits above the current screen in the column and
                                // disappears when the error text is null.
                                galatDatabase.value?.let { CommonErrorBanner(message = it, modifier = Modifier.padding(8.dp)) }
                                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CurrentScreen() }
                            }
                        }
                    }
                }
            }
        }
    }
}
