/*
 * Login screen for Voyager navigation whose Compose content keeps the form, sync and license state
 * in remembered variables. A login attempt first checks license expiry and stops there if the
 * license has run out. Otherwise it resets the cancel and error flags, sets isProcessing, and
 * launches a coroutine. That coroutine builds a session repository switcher, then pulls the user
 * and access-right deltas. isProcessing is cleared when the coroutine ends, whether or not it
 * failed.
 */
package snr.keikopos.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.core.screen.Screen
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.security.LicenseExpiry
import snr.keikopos.security.LicenseExpiryGate
import snr.keikopos.services.AutoSalinDb
import snr.keikopos.services.BaseUrl
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SyncProgress

class LoginMasterScreen : Screen {

    @Composable
    override fun Content() {
        val sessionManager = koinInject<SessionManager>()
        val scope = rememberCoroutineScope()

        // ===== State =====
        var email by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var rememberMe by remember { mutableStateOf(false) }
        var errorMessage by remember { mutableStateOf("") }
        var isProcessing by remember { mutableStateOf(false) }
        var tungguDetik by remember { mutableStateOf(0) }

        // Sampai 60 detik ditampilkan dalam detik, di atasnya dibulatkan ke atas dalam menit.
        fun teksTunggu(detik: Int): String {
            // Example: 60 gives "60 detik", while 61 gives (61 + 59) / 60 = 2, so "2 menit".
            return if (detik <= 60) "$detik detik"
            else "${(detik + 59) / 60} menit"
        }

        var showInitialLoading by remember { mutableStateOf(true) }
        var syncMessage: String? by remember { mutableStateOf(null) }
        var dibatalkanOlehOperator by remember { mutableStateOf(false) }
        var masterSiap by remember { mutableStateOf(false) }

        // Setelah operator membatalkan, pesan sinkronisasi hanya boleh dikosongkan, tidak ditimpa.
        fun tulisPesanSinkronisasi(pesan: String?) {
            // A null message always gets through, so clearing still works after cancelling, while
            // a non-null message such as "x" is dropped.
            if (dibatalkanOlehOperator && pesan != null) return
            syncMessage = pesan
        }

        // Tarik user dan hak akses yang dibutuhkan untuk login; kegagalan hanya dicatat.
        suspend fun unduhDataMinimalLogin() {
            // If reading the switcher throws or gives null, nothing is downloaded.
            val switcher = runCatching { RepositoryHelper.switcher }.getOrNull() ?: return
            // Each pull is wrapped on its own, so a failed user pull does not stop the
            // access-right pull, and no failure reaches the caller.
            runCatching { switcher.userRepository.downloadDelta() }
                .onFailure { println("[LoginMaster] tarik user gagal: ${it.message}") }
            runCatching { switcher.hakAksesRepository.downloadDelta() }
                .onFailure { println("[LoginMaster] tarik hak akses gagal: ${it.message}") }
        }

        var showMasaAktifHabis by remember { mutableStateOf(false) }

        // Mengembalikan true bila masa aktif sudah habis (login tidak boleh dilanjutkan).
        fun terapkanMasaAktif(): Boolean {
            val masaAktif: LicenseExpiry = LicenseExpiryGate.periksa(sessionManager.muExpired)
            // This is written on every call, so the flag is cleared again once the license is
            // valid.
            showMasaAktifHabis = masaAktif.kedaluwarsa
            if (!masaAktif.kedaluwarsa) return false
            showInitialLoading = false
            return true
        }

        fun performLogin() {
            // Each attempt creates a fresh HttpClient with a 15 s request, 8 s connect and 15 s
            // socket timeout. OperationMode.valueOf throws if the stored mode matches no constant.
            fun siapkanSwitcherSesi(): RepositorySwitcher {
                return RepositoryHelper.bangunSwitcherSesi(
                    HttpClient {
                        install(HttpTimeout) {
                            requestTimeoutMillis = 15_000
                            connectTimeoutMillis = 8_000
                            socketTimeoutMillis = 15_000
                        }
                    },
                    BaseUrl.BASE_URL,
                    BaseUrl.ROOT_URL,
                    OperationMode.valueOf(sessionManager.operationMode),
                )
            }

            // The check comes before any reset, so an expired license leaves errorMessage and
            // isProcessing as they were.
            if (terapkanMasaAktif()) return
            // Clearing the cancel flag lets sync messages be written again for this attempt.
            dibatalkanOlehOperator = false
            errorMessage = ""
            isProcessing = true
            scope.launch {
                try {
                    // This runs inside try, so a bad operation mode or a failed client setup ends
                    // up in errorMessage.
                    siapkanSwitcherSesi()
                    unduhDataMinimalLogin()
                } catch (e: Exception) {
                    // An exception without a message sets an empty string.
                    errorMessage = e.message ?: ""
                } finally {
                    // finally clears the processing flag after both success and failure.
                    isProcessing = false
                }
            }
        }

        // ── UI ──────────────────────────────────────────────────────────
        Box {
            // State sinkronisasi per-tabel (untuk progress bar)
            var currentProgress: SyncProgress? by remember { mutableStateOf(null) }
            var statusSalin: AutoSalinDb.StatusSalin? by remember { mutableStateOf(null) }

            Column {
                var showPengaturanKoneksi by remember { mutableStateOf(false) }
            }
        }
    }

    companion object
}
