package snr.keikopos.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import snr.keikopos.data.SessionManager
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.shared.repository.SyncProgress

class LoginMasterScreen : Screen {

    @Composable
    override fun Content() {
        val runtime = rememberLoginMasterRuntime()
        val state = runtime.state
        val scope = runtime.scope
        val authRepository = runtime.authRepository
        val sessionManager = runtime.sessionManager
        val navigator = runtime.navigator
        // Each var delegates to state held in the runtime, so the setter lambdas passed below
        // write straight into that shared state and trigger recomposition.
        var tungguDetik by state.tungguDetik
        var showInitialLoading by state.showInitialLoading
        var syncMessage by state.syncMessage
        var email by state.email
        var password by state.password
        var rememberMe by state.rememberMe
        var isProcessing by state.isProcessing
        var dibatalkanOlehOperator by state.dibatalkanOlehOperator
        var masterSiap by state.masterSiap
        var showMasaAktifHabis by state.showMasaAktifHabis
        var errorMessage by state.errorMessage
        val klienLanMurni = state.klienLanMurni

        fun performLogin() {
            // Client for the switched session: lenient JSON and the current JWT on every request
            fun siapkanSwitcherSesi(): HttpClient = HttpClient {
                install(ContentNegotiation) {
                    // Unknown keys are ignored and lenient parsing is on, so extra or loosely
                    // formatted fields in server responses do not fail decoding.
                    json(Json {
                        ignoreUnknownKeys = true
                        isLenient = true
                    })
                }
                defaultRequest {
                    // The token is read inside defaultRequest, so each request made with this
                    // client picks up whatever JWT the session holds at send time, including one
                    // stored after the client was built.
                    val token = SessionManager.getInstance().jwtToken
                    // A null or blank token sends the request with no Authorization header rather
                    // than an empty bearer value.
                    if (!token.isNullOrBlank()) {
                        header("Authorization", "Bearer $token")
                    }
                }
            }
            loginMasterSubmit(screen = this@LoginMasterScreen, scope = scope, sessionManager = sessionManager, authRepository = authRepository, klienLanMurni = klienLanMurni, navigator = navigator, email = email, password = password, rememberMe = rememberMe, setErrorMessage = { errorMessage = it }, setTungguDetik = { tungguDetik = it }, setIsProcessing = { isProcessing = it }, setShowMasaAktifHabis = { showMasaAktifHabis = it }, setShowInitialLoading = { showInitialLoading = it }, setSyncMessage = { syncMessage = it }, setMasterSiap = { masterSiap = it }, setDibatalkanOlehOperator = { dibatalkanOlehOperator = it }, siapkanSwitcherSesi = { siapkanSwitcherSesi() })
        }

        // Any reason other than TIDAK_ADA replaces the login form with the overlay, so the form
        // cannot be submitted while loading or syncing is shown.
        val alasanLoading = alasanOverlay(showInitialLoading, syncMessage)
        if (alasanLoading != AlasanOverlay.TIDAK_ADA) {
            // Progress and copy status are remembered only while the overlay branch is in the
            // composition; leaving it drops both and the next overlay starts from a fresh
            // SyncProgress and a null status.
            var currentProgress by remember { mutableStateOf(SyncProgress()) }
            // Keyed on Unit, the collector starts once when the overlay appears and is cancelled
            // when it leaves the composition.
            LaunchedEffect(Unit) {
                SyncProgressBus.progress.collect { currentProgress = it }
            }
            var statusSalin by remember { mutableStateOf<String?>(null) }
            LaunchedEffect(Unit) {
                SalinStatusBus.status.collect { statusSalin = it }
            }
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CommonSurfaceCard(modifier = Modifier.widthIn(max = 360.dp)) {
                    LoginMasterOverlayContent(alasan = alasanLoading, klienLanMurni = klienLanMurni, scope = scope, screen = this@LoginMasterScreen, navigator = navigator, statusSalin = statusSalin, progress = currentProgress, syncMessage = syncMessage, setSyncMessage = { syncMessage = it }, setDibatalkanOlehOperator = { dibatalkanOlehOperator = it }, setShowInitialLoading = { showInitialLoading = it }, setIsProcessing = { isProcessing = it }, setErrorMessage = { errorMessage = it }, setMasterSiap = { masterSiap = it })
                }
            }
        } else {
            // On wide screens the card takes 30% of the width; otherwise it fills the width.
            CommonSurfaceCard(modifier = Modifier.fillMaxWidth(if (CommonUiDimens.isWideScreen) 0.3f else 1f).padding(16.dp)) {
                LoginMasterForm(email = email, setEmail = { email = it }, password = password, setPassword = { password = it }, rememberMe = rememberMe, setRememberMe = { rememberMe = it }, errorMessage = errorMessage, tungguDetik = tungguDetik, isProcessing = isProcessing, showMasaAktifHabis = showMasaAktifHabis, setShowMasaAktifHabis = { showMasaAktifHabis = it }, onLogin = { performLogin() })
            }
        }
    }

    companion object
}
