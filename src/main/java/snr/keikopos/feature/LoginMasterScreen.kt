/*
 * Runs the master-account sign-in screen, which shows either a form or a waiting overlay depending
 * on the LoginMasterState held by the screen. A login coroutine writes that same state as it goes.
 * Content reads the state through rememberLoginMasterRuntime, which also runs the retry countdown
 * and the optional automatic login. Pressing LOGIN goes through loginMasterSubmit and
 * jalankanLogin into Content_performLogin, which calls the remote auth repository, stores the
 * session, opens and seeds the local database, checks licence expiry and the signed licence token,
 * downloads data and pushes LoginScreen. When the server cannot be reached, it falls back to the
 * last saved login. Overlay text and progress come from the sync message, SyncProgressBus and
 * SalinStatusBus, and cancelling the overlay does not cancel the running login coroutine.
 */
package snr.keikopos.feature

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.FallbackManager
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.DbSeeder
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.feature.registrasi.RegisterWizardScreen
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.KeikoLogoMark
import snr.keikopos.models.HakAksesModel
import snr.keikopos.security.LicenseExpiry
import snr.keikopos.security.LicenseExpiryGate
import snr.keikopos.services.AutoSalinDb
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.services.BaseUrl
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RemoteAuthRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SyncProgress

/**
 * Layar login master (akun pemilik toko di server cloud). Voyager screen; autoLogin defaults to
 * true when omitted.
 *
 * klienLanMurni is fixed per screen instance. It only affects where the cancel button leads once
 * the master is ready.
 */
class LoginMasterScreen(
    val autoLogin: Boolean = true,
    private val klienLanMurni: Boolean = false,
) : Screen {

    /** State layar; dipegang layar agar alur login yang berjalan di coroutine membaca nilai terkini. */
    internal val state = LoginMasterState(klienLanMurni)

    /**
     * Bounds the whole automatic login, including the server call and the initial sync, because
     * rememberLoginMasterRuntime wraps the flow in withTimeoutOrNull with this value.
     */
    companion object {
        const val BATAS_AUTO_LOGIN_MS = 120_000L // 2 menit
    }

    /**
     * Chooses between the waiting overlay and the login form on every recomposition. Both read and
     * write the same LoginMasterState held by the screen, so a login coroutine started earlier
     * keeps driving what is shown.
     */
    @Composable
    override fun Content() {
        val runtime = rememberLoginMasterRuntime()
        val state = runtime.state
        val scope = runtime.scope
        val authRepository = runtime.authRepository
        val sessionManager = runtime.sessionManager
        val navigator = runtime.navigator
        // Each delegated variable reads and writes a MutableState inside state directly, so the
        // setter lambdas below change the same values that the login flow changes.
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

        // Starts an attempt with the email, password and remember flag as they are at the moment
        // of the click; they are passed by value and not read again later.
        fun performLogin() {
            // Client for the switched session: lenient JSON and the current JWT on every request
            fun siapkanSwitcherSesi(): HttpClient = HttpClient {
                // With unknown keys ignored and lenient parsing, responses that carry extra or
                // loosely formatted fields still deserialise.
                install(ContentNegotiation) {
                    json(Json {
                        ignoreUnknownKeys = true
                        isLenient = true
                    })
                }
                defaultRequest {
                    // The token is read from the SessionManager singleton inside the block, and a
                    // null or blank token means the request goes out without an Authorization
                    // header.
                    val token = SessionManager.getInstance().jwtToken
                    if (!token.isNullOrBlank()) {
                        header("Authorization", "Bearer $token")
                    }
                }
            }
            // loginMasterSubmit clears the previous cancel flag and error, then launches the flow
            // in scope. The setter lambdas write the same holders that jalankanLogin hands to
            // Content_performLogin.
            loginMasterSubmit(screen = this@LoginMasterScreen, scope = scope, sessionManager = sessionManager, authRepository = authRepository, klienLanMurni = klienLanMurni, navigator = navigator, email = email, password = password, rememberMe = rememberMe, setErrorMessage = { errorMessage = it }, setTungguDetik = { tungguDetik = it }, setIsProcessing = { isProcessing = it }, setShowMasaAktifHabis = { showMasaAktifHabis = it }, setShowInitialLoading = { showInitialLoading = it }, setSyncMessage = { syncMessage = it }, setMasterSiap = { masterSiap = it }, setDibatalkanOlehOperator = { dibatalkanOlehOperator = it }, siapkanSwitcherSesi = { siapkanSwitcherSesi() })
        }

        // syncMessage takes priority over showInitialLoading. For example, showInitialLoading true
        // with syncMessage "Mendownload data user..." gives SINKRONISASI, while false and null
        // give TIDAK_ADA and the form.
        val alasanLoading = alasanOverlay(showInitialLoading, syncMessage)
        if (alasanLoading != AlasanOverlay.TIDAK_ADA) {
            // These collectors live only while the overlay branch is composed. Leaving it cancels
            // both LaunchedEffects, and a later overlay starts again from the StateFlow's current
            // value.
            var currentProgress by remember { mutableStateOf(SyncProgress()) }
            LaunchedEffect(Unit) {
                SyncProgressBus.progress.collect { currentProgress = it }
            }
            // Copy status arrives from SalinStatusBus as plain text; LoginMasterOverlayContent
            // wraps it into AutoSalinDb.StatusSalin.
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
            // On wide screens the form card takes 30 percent of the width; otherwise it takes the
            // full width inside 16 dp of padding.
            CommonSurfaceCard(modifier = Modifier.fillMaxWidth(if (CommonUiDimens.isWideScreen) 0.3f else 1f).padding(16.dp)) {
                LoginMasterForm(email = email, setEmail = { email = it }, password = password, setPassword = { password = it }, rememberMe = rememberMe, setRememberMe = { rememberMe = it }, errorMessage = errorMessage, tungguDetik = tungguDetik, isProcessing = isProcessing, showMasaAktifHabis = showMasaAktifHabis, setShowMasaAktifHabis = { showMasaAktifHabis = it }, onLogin = { performLogin() })
            }
        }
    }

    /**
     * Runs one master login from start to finish and reports only through the passed
     * MutableStates. A server acceptance leads to session setup and
     * navigator.push(LoginScreen(uid)), and a rejection leads to a form message. Any other
     * exception raised before acceptance goes to the offline fallback, while one raised after
     * acceptance only shows an error. isLoading is reset in finally on every exit, cancellation
     * included.
     */
    private suspend fun Content_performLogin(authRepository: RemoteAuthRepository, sessionManager: SessionManager, klienLanMurni: Boolean, scope: CoroutineScope, navigator: Navigator, errMsg: MutableState<String?>, isLoading: MutableState<Boolean>, saveCredentials: MutableState<Boolean>, showMasaAktifDialog: MutableState<Boolean>, showLoadingOverlay: MutableState<Boolean>, loadingMessage: MutableState<String?>, masterLoggedIn: MutableState<Boolean>, loadingDibatalkan: MutableState<Boolean>, countdownDetik: MutableState<Int>, loginEmail: String, loginPassword: String) {
        // Blank input returns before isLoading is set, so an empty form never puts the button into
        // its loading state.
        if (loginEmail.isBlank() || loginPassword.isBlank()) {
            setErrMsg(errMsg, "Masukkan Email dan Password")
            return
        }

        setIsLoading(isLoading, true)
        setErrMsg(errMsg, null)
        // Becomes true as soon as the server accepts the credentials. The generic catch uses it to
        // tell local setup failures apart from an unreachable server, so an accepted login never
        // enters offline mode.
        var loginOnlineSukses = false
        try {
            val response = authRepository.loginMaster(loginEmail, loginPassword)
            val user = response.user
            if (response.success && user != null) {
                loginOnlineSukses = true
                // The trimmed uid is reused for the default Admin role id, the session id and the
                // LoginScreen argument.
                val finalUid = user.uid.trim()

                // --- PENYIMPANAN SESSION ---
                sessionManager.setRememberMeMaster(isSaveCredentials(saveCredentials))
                sessionManager.setMuEmail(loginEmail)
                // The password is kept only when remember is on; otherwise null is stored, and
                // automatic login later skips because the stored password is blank.
                sessionManager.setMuPassword(if (isSaveCredentials(saveCredentials)) loginPassword else null)
                sessionManager.setId(finalUid)
                sessionManager.setMuType(user.type?.trim())
                sessionManager.setMuNama(user.nama?.trim())
                sessionManager.setMuExpired(user.expired?.trim())
                sessionManager.setMuRegistered(user.registered?.trim())
                // Tokens are overwritten only when the response carries them. A missing licence
                // token therefore leaves whatever JWT the session already holds for the
                // signed-licence check below.
                response.token?.let { sessionManager.setKeikoToken(it) }
                user.licenseToken?.let { sessionManager.setJwtToken(it) }

                // Simpan hasil login sebagai cadangan untuk login offline berikutnya.
                FallbackManager.saveFallback(loginEmail, loginPassword, response, sessionManager.getOperationMode())

                // --- DATABASE INIT ---
                DatabaseHelper.openFor(loginEmail)
                // Builds a session switcher right after the database opens; the return value is
                // not kept here, and another one is built before the user downloads.
                Content_performLogin_siapkanSwitcherSesi(sessionManager)

                // Background sync is started before the expiry and licence checks, so those checks
                // can stop the login after it was started.
                BackgroundSyncManager.start()

                // Cek Masa Aktif
                val masaAktifHabis = Content_terapkanMasaAktif(sessionManager, showMasaAktifDialog, showLoadingOverlay)
                if (masaAktifHabis) {
                    setErrMsg(errMsg, null)
                    setIsLoading(isLoading, false)
                    setShowLoadingOverlay(showLoadingOverlay, false)
                    setLoadingMessage(loadingMessage, null)
                    return
                }

                // Lanjut hanya bila token lisensi bertanda tangan valid untuk email ini.
                val signedLicense = sessionManager.getJwtToken()?.takeIf { token ->
                    snr.keikopos.security.isSignedLicenseTokenValid(token, loginEmail)
                }
                if (signedLicense == null) {
                    setErrMsg(errMsg, "Lisensi lokal belum valid. Hubungi admin / sync license.")
                    setShowLoadingOverlay(showLoadingOverlay, false)
                    setIsLoading(isLoading, false)
                    return
                }
                // Writes the verified token back, so later readers of the session see exactly the
                // token that passed the check.
                sessionManager.setJwtToken(signedLicense)

                // From here on the master counts as logged in. onBatalClick relies on this to send
                // a LAN client straight to user login.
                setMasterLoggedIn(masterLoggedIn, true)

                val rawUsers = response.users
                val dataPerusahaan = response.perusahaan
                // When the server sends no roles, a single Admin role is created holding every key
                // as JSON. For example, uid "abc" gives role id "abcAdmin".
                val cleanHakAkses = response.hakAkses.ifEmpty {
                    listOf(HakAksesModel(finalUid + "Admin", "Admin", Json.encodeToString(HakAksesKeys.allKeys)))
                }

                // A tenant without users is seeded locally, and the flow returns without
                // navigating. The "Membuat data" text stays on the form and the overlay is hidden.
                if (rawUsers.isEmpty()) {
                    val switcher = RepositoryHelper.switcher
                    setErrMsg(errMsg, "Data Local User tidak ditemukan. Membuat data ...")
                    DbSeeder.seedNewTenant(DatabaseHelper.database, switcher)
                    sessionManager.refreshLocalData()
                    setShowLoadingOverlay(showLoadingOverlay, false)
                    return
                }

                // Null when the company list is empty, in which case CoASeeder receives null.
                val companyTipeUsaha = dataPerusahaan.firstOrNull()?.tipeUsaha

                val db = snr.keikopos.db.DatabaseHelper.database
                snr.keikopos.db.seeder.CoASeeder.seed(db, companyTipeUsaha)
                // Both seeders run against the database opened for this email before the session
                // lists are replaced.
                snr.keikopos.db.seeder.ConnectedAccountSeeder.seed(db)

                // Users, companies and roles in the session are replaced only after the seeders
                // ran, using the role list with its Admin default.
                sessionManager.replaceUsers(rawUsers)
                sessionManager.replacePerusahaan(dataPerusahaan)
                sessionManager.replaceHakAkses(cleanHakAkses)

                // Klien LAN murni tidak menyalin DB utuh dari server; data awal diambil
                // loop latar sesudah login.
                if (klienLanMurni) {
                    println("[LoginMaster] klien LAN — salin DB utuh dilewati; data awal diambil loop latar sesudah login")
                } else {
                    // Salin DB utuh dari server bila DB lokal masih kosong.
                    try {
                        // Every progress text goes through Content_tulisPesanSinkronisasi. Because
                        // a non-null syncMessage opens the overlay, these texts cannot reopen it
                        // once the operator has cancelled.
                        Content_tulisPesanSinkronisasi(loadingDibatalkan, loadingMessage, "Memeriksa data lokal di server...")
                        // A null result, or one without sukses, is not logged and the login
                        // continues as usual.
                        val hasil = AutoSalinDb.salinJikaLokalKosong(loginEmail, BaseUrl.BASE_URL)
                        if (hasil != null && hasil.sukses) println("[LoginMaster] DB diambil utuh dari server: ${hasil.pesan}")
                    } catch (e: Exception) {
                        // Gagal menyalin tidak menghentikan login.
                        println("[LoginMaster] salin DB otomatis dilewati: ${e.message}")
                    }
                }

                // Tahap 1 (Users & Hak Akses)
                Content_tulisPesanSinkronisasi(loadingDibatalkan, loadingMessage, null)
                // Built from the session's operation mode name. An unknown name makes
                // OperationMode.valueOf throw, and the outer catch then reports a local setup
                // failure.
                val switcher = Content_performLogin_siapkanSwitcherSesi(sessionManager)

                // STAND_ALONE skips both downloads. Otherwise each download runs in its own try,
                // so a failed user download does not block the access-rights download, and neither
                // failure stops the login.
                if (sessionManager.getOperationMode() != "STAND_ALONE") {
                    try {
                        Content_tulisPesanSinkronisasi(loadingDibatalkan, loadingMessage, "Mendownload data user...")
                        switcher.userRepository.downloadDelta()
                    } catch (e: Exception) {
                        println("Initial sync failed: ${e.message}")
                    }
                    try {
                        Content_tulisPesanSinkronisasi(loadingDibatalkan, loadingMessage, "Mendownload hak akses...")
                        switcher.hakAksesRepository.downloadDelta()
                    } catch (e: Exception) {
                        println("Initial sync (hak akses) failed: ${e.message}")
                    }
                }

                // Store details come from the first company only, and a missing address, phone or
                // NPWP is stored as an empty string.
                if (dataPerusahaan.isNotEmpty()) {
                    sessionManager.setStoreName(dataPerusahaan.first().naPer)
                    sessionManager.setStoreAddress(dataPerusahaan.first().alamat ?: "")
                    sessionManager.setStorePhone(dataPerusahaan.first().tlp ?: "")
                    sessionManager.setStoreNpwp(dataPerusahaan.first().npwp ?: "")
                }

                // ============================================================
                // TAHAP 2: DOWNLOAD SEMUA DATA MASTER + TRANSAKSI DULU.
                //   Navigasi ke halaman utama HANYA setelah sync selesai.
                //   Klien LAN murni tidak menunggu download; sync dijalankan di latar.
                // ============================================================
                if (klienLanMurni) {
                    // A LAN client does not wait: the sync is launched in scope and the flow goes
                    // on to navigation at once.
                    scope.launch { BackgroundSyncManager.triggerImmediateSyncAndWait() }
                } else {
                    Content_tulisPesanSinkronisasi(loadingDibatalkan, loadingMessage, "Mendownload data master & transaksi...")
                    // label progres diperbarui selama sync berjalan
                    val labelJob = scope.launch {
                        var detik = 0
                        while (true) {
                            delay(1000)
                            detik++
                            Content_tulisPesanSinkronisasi(loadingDibatalkan, loadingMessage, "Mendownload data master & transaksi... ($detik dtk)")
                        }
                    }
                    // Tunggu sync selesai sebelum navigasi.
                    try {
                        // If the sync throws, finally still stops the label, and the exception
                        // reaches the outer catch, where loginOnlineSukses turns it into a local
                        // setup error.
                        snr.keikopos.services.BackgroundSyncManager.triggerImmediateSyncAndWait()
                    } finally {
                        labelJob.cancel()
                    }
                    Content_tulisPesanSinkronisasi(loadingDibatalkan, loadingMessage, "Memproses data...")
                    // Keeps "Memproses data..." on screen for 300 ms before the overlay closes.
                    delay(300)
                }

                // The message and overlay are cleared before LoginScreen is pushed with the master
                // uid, so returning to this screen shows the form.
                setLoadingMessage(loadingMessage, null)
                setShowLoadingOverlay(showLoadingOverlay, false)
                navigator.push(LoginScreen(finalUid))

            } else {
                // A rejected login shows the server message or a default text. A retryAfterDetik
                // value starts the countdown that locks LOGIN; for example, 90 shows "TUNGGU 2
                // menit".
                setErrMsg(errMsg, response.message ?: "Email atau Password salah.")
                response.retryAfterDetik?.let { detik -> setCountdownDetik(countdownDetik, detik) }
                setShowLoadingOverlay(showLoadingOverlay, false)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, including the timeout raised by withTimeoutOrNull in
            // automatic login, so it never reaches the offline fallback; finally still resets
            // isLoading.
            throw e
        } catch (e: Exception) {
            // Failures after the server accepted the login are reported as local setup errors and
            // never fall back to offline mode.
            if (loginOnlineSukses) {
                setErrMsg(errMsg, "Gagal menyiapkan data lokal: ${e.message}")
                setLoadingMessage(loadingMessage, null)
                setShowLoadingOverlay(showLoadingOverlay, false)
                return
            }
            // ============================================================
            // Server/API tidak terjangkau (mati / tanpa internet).
            // Kalau akun master ini pernah login online di perangkat ini, izinkan MASUK
            // memakai session terakhir + data lokal. Akun baru tetap butuh internet.
            // ============================================================
            val fb = FallbackManager.loadFallback()
            val fbUser = fb?.user
            // Verifikasi DB lokal benar-benar siap (punya data user + hak akses).
            val dbSiap = runCatching {
                DatabaseHelper.database.userDao().selectAfter(0).isNotEmpty() &&
                    DatabaseHelper.database.hakAksesDao().selectAfter(0).isNotEmpty()
            }.getOrDefault(false)
            // Offline entry needs a saved fallback that has a user, plus a ready database.
            // Otherwise the last database error or the network error is shown.
            if (fb != null && fbUser != null && dbSiap) {
                // Password wajib sama dengan login terakhir (kita TIDAK bisa verifikasi ke server).
                if (fb.password != loginPassword) {
                    setErrMsg(errMsg, "Password salah. Mode offline hanya menerima password yang sama dengan login terakhir.")
                    setShowLoadingOverlay(showLoadingOverlay, false)
                    return
                }
                // The uid comes from the fallback user, so LoginScreen receives the account of the
                // last online login.
                val finalUid = fbUser.uid.trim()
                println("[Login] Mode offline dipakai untuk ${fb.email} (uid=$finalUid)")

                // Session fields are filled from the fallback rather than the server, and
                // muPassword is not written on this path.
                sessionManager.setRememberMeMaster(isSaveCredentials(saveCredentials))
                sessionManager.setMuEmail(fb.email)
                sessionManager.setId(finalUid)
                sessionManager.setMuType(fbUser.type?.trim())
                sessionManager.setMuNama(fbUser.nama?.trim())
                sessionManager.setMuExpired(fbUser.expired?.trim())
                sessionManager.setMuRegistered(fbUser.registered?.trim())
                fb.token?.let { sessionManager.setKeikoToken(it) }
                fbUser.licenseToken?.let { sessionManager.setJwtToken(it) }

                // Opens the database for the email saved in the fallback.
                DatabaseHelper.openFor(fb.email)

                // Tetap terapkan guard masa aktif: akun offline yang sudah expired tidak boleh lanjut.
                val masaAktifHabisOffline = Content_terapkanMasaAktif(sessionManager, showMasaAktifDialog, showLoadingOverlay)
                if (masaAktifHabisOffline) {
                    setShowLoadingOverlay(showLoadingOverlay, false)
                    setLoadingMessage(loadingMessage, null)
                    return
                }

                // The offline notice goes through the same cancel guard, then the flow waits 1200
                // ms so the notice can be read before navigation.
                Content_tulisPesanSinkronisasi(loadingDibatalkan, loadingMessage, "Mode offline — memakai data login terakhir. Perubahan terkirim saat internet kembali.")
                delay(1200)
                setLoadingMessage(loadingMessage, null)
                setShowLoadingOverlay(showLoadingOverlay, false)
                navigator.push(LoginScreen(finalUid))
            } else {
                // A database open error recorded by DatabaseHelper takes precedence over the
                // network error text.
                val lastErr = snr.keikopos.db.DatabaseHelper.galatTerakhir
                setErrMsg(errMsg, if (lastErr != null) "Database akun tidak bisa dibuka: $lastErr" else "Gagal menghubungi server: ${e.message}")
                setShowLoadingOverlay(showLoadingOverlay, false)
            }
        } finally {
            // Runs on every exit, cancellation included, so the LOGIN button is enabled again.
            setIsLoading(isLoading, false)
        }
    }

    /**
     * Applies batalAutoLogin to the state and records the operator cancel. The login coroutine is
     * not cancelled here; it only stops being able to write progress texts.
     */
    private fun onBatalClick(
        klienLanMurni: Boolean,
        scope: CoroutineScope,
        dibatalkanOlehOperator: MutableState<Boolean>,
        showInitialLoading: MutableState<Boolean>,
        syncMessage: MutableState<String?>,
        isProcessing: MutableState<Boolean>,
        errorMessage: MutableState<String?>,
        masterSiap: MutableState<Boolean>,
        navigator: Navigator,
        screen: LoginMasterScreen
    ) {
        // Bila master sudah siap DAN layar ini dibuka oleh Klien LAN, operator
        // diarahkan ke login user; selain itu form login master yang dipakai.
        val sesudah = batalAutoLogin()
        // Must be set, so that later non-null messages from the still-running flow are ignored and
        // the overlay stays closed.
        dibatalkanOlehOperator.value = true
        showInitialLoading.value = sesudah.tampilLoading
        syncMessage.value = sesudah.pesanSinkronisasi
        isProcessing.value = sesudah.sedangProses
        // Clears any old error so the form reopens without a stale banner.
        errorMessage.value = null
        // Only a LAN client whose master already passed the licence checks is sent to user login;
        // everyone else gets the master form back.
        if (masterSiap.value && klienLanMurni) {
            println("[LoginMaster] Batal: master sudah lolos — arahkan ke login user (klien LAN), sync latar tetap jalan")
            scope.launch { navigateToUserLogin(navigator, screen) }
        } else {
            println("[LoginMaster] overlay ditutup operator — form login master dipakai, sync latar tetap jalan")
        }
    }

    /**
     * Draws the overlay body. The title follows the overlay reason, and the cancel button passes
     * to onBatalClick the same holders that the login flow writes.
     */
    @Composable
    private fun LoadingContent(
        alasanLoading: AlasanOverlay,
        klienLanMurni: Boolean,
        scope: CoroutineScope,
        screen: LoginMasterScreen,
        navigator: Navigator,
        statusSalin: MutableState<AutoSalinDb.StatusSalin?>,
        currentProgress: MutableState<SyncProgress>,
        syncMessage: MutableState<String?>,
        dibatalkanOlehOperator: MutableState<Boolean>,
        showInitialLoading: MutableState<Boolean>,
        isProcessing: MutableState<Boolean>,
        errorMessage: MutableState<String?>,
        masterSiap: MutableState<Boolean>
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                strokeWidth = 4.dp
            )

            Text(
                text = alasanLoading.judul,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )

            // Copy progress takes priority over sync progress. The sync bar appears only when both
            // counts are above zero, which keeps the division away from zero; for example, 3 of 12
            // tables gives 0.25.
            val progress = statusSalin.value?.persen()
            if (progress != null) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp),
                    strokeCap = StrokeCap.Round
                )
            } else if (currentProgress.value.totalCount > 0 && currentProgress.value.completedCount > 0) {
                LinearProgressIndicator(
                    progress = {
                        currentProgress.value.completedCount.toFloat() / currentProgress.value.totalCount.toFloat()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp),
                    strokeCap = StrokeCap.Round
                )
            }

            // Pesan status: dari penyalin bila ada, lalu pesan sinkronisasi, lalu teks bawaan.
            Text(
                text = statusSalin.value?.pesan
                    ?: syncMessage.value
                    ?: "Menghubungi server..."
                ,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Opsi eksplisit untuk operator yang tidak mau menunggu
            // meskipun sinkronisasi di belakang layar sedang berlangsung.
            CustomOutlinedButton(
                text = "BATAL / MASUK MANUAL",
                onClick = {
                    onBatalClick(klienLanMurni, scope, dibatalkanOlehOperator, showInitialLoading, syncMessage, isProcessing, errorMessage, masterSiap, navigator, screen)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                tooltip = "Tutup layar tunggu dan isi login manual — data tetap disinkronkan di latar belakang"
            )

            Text(
                text = "Data tetap disinkronkan di latar belakang bila Anda masuk manual.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    private fun onEmailChange(email: MutableState<String>, it: String) {
        email.value = it
    }

    private fun onPasswordChange(password: MutableState<String>, it: String) {
        password.value = it
    }

    private fun onRememberMeChange(rememberMe: MutableState<Boolean>, it: Boolean) {
        rememberMe.value = it
    }

    /**
     * Renders nothing when the held message is null.
     */
    @Composable
    private fun AnimatedVisibilityScope.ErrorBanner(errorMessage: MutableState<String?>) {
        errorMessage.value?.let { msg ->
            CommonErrorBanner(
                message = msg,
                modifier = Modifier.padding(vertical = 8.dp)
            )
        }
    }

    // ── Bagian yang dipakai Content ──────────────────────────────────────────────────────

    /** Yang dipakai Content: state layar, scope, repository akun, sesi dan navigator. */
    private class LoginMasterRuntime(
        val state: LoginMasterState,
        val scope: CoroutineScope,
        val authRepository: RemoteAuthRepository,
        val sessionManager: SessionManager,
        val navigator: Navigator,
    )

    /**
     * Runtime layar; juga menghitung mundur waktu tunggu setelah terlalu banyak percobaan dan,
     * bila [autoLogin] dan "Ingat Saya" master tersimpan, masuk otomatis dengan kredensial
     * tersimpan (dibatasi [BATAS_AUTO_LOGIN_MS]).
     */
    @Composable
    private fun rememberLoginMasterRuntime(): LoginMasterRuntime {
        val sessionManager = LocalSessionManager.current
        val scope = rememberCoroutineScope()
        val navigator = LocalNavigator.currentOrThrow
        /**
         * Taken once from the global switcher on first composition and kept across recompositions.
         */
        val authRepository = remember { RepositoryHelper.switcher.authRepository }
        val tunggu = state.tungguDetik.value
        /**
         * Keyed on the remaining seconds, so each decrement restarts the effect. For example, 3
         * counts down to 2, 1 and 0 one second apart, and the countdown stops at zero.
         */
        LaunchedEffect(tunggu) {
            if (tunggu > 0) {
                delay(1_000)
                state.tungguDetik.value = tunggu - 1
            }
        }
        /**
         * Runs once while the screen is composed, and does nothing unless autoLogin is on,
         * remember was saved for the master, and both email and password are stored.
         */
        LaunchedEffect(Unit) {
            val email = sessionManager.muEmail
            val password = sessionManager.muPassword
            if (!autoLogin || !sessionManager.rememberMeMaster || email.isNullOrBlank() || password.isNullOrBlank()) return@LaunchedEffect
            state.email.value = email
            state.password.value = password
            state.rememberMe.value = true
            // Showing the overlay before the flow starts gives LOGIN_OTOMATIS until the first sync
            // message replaces it.
            state.showInitialLoading.value = true
            // Content_performLogin returns Unit, so null here means only that the 120-second limit
            // cut the login off. The cancelled flow resets isProcessing in its finally, and this
            // block then closes the overlay.
            val selesai = withTimeoutOrNull(BATAS_AUTO_LOGIN_MS) {
                jalankanLogin(authRepository, sessionManager, klienLanMurni, scope, navigator, state, email, password, true)
            }
            if (selesai == null) {
                println("[LoginMaster] auto-login melewati batas ${BATAS_AUTO_LOGIN_MS / 1000} detik — form login manual dipakai")
                val sesudah = batalAutoLogin()
                state.showInitialLoading.value = sesudah.tampilLoading
                state.syncMessage.value = sesudah.pesanSinkronisasi
                state.isProcessing.value = sesudah.sedangProses
            }
        }
        /**
         * The state itself lives on the screen, so rebuilding the runtime when scope, navigator or
         * session changes keeps every value.
         */
        return remember(scope, navigator, sessionManager) {
            LoginMasterRuntime(state, scope, authRepository, sessionManager, navigator)
        }
    }

    /** Alur login master ([Content_performLogin]) atas state layar [s]. */
    private suspend fun jalankanLogin(
        authRepository: RemoteAuthRepository, sessionManager: SessionManager, klienLanMurni: Boolean,
        scope: CoroutineScope, navigator: Navigator, s: LoginMasterState,
        email: String, password: String, rememberMe: Boolean,
    ) = Content_performLogin(
        authRepository, sessionManager, klienLanMurni, scope, navigator,
        errMsg = s.errorMessage, isLoading = s.isProcessing, saveCredentials = mutableStateOf(rememberMe),
        showMasaAktifDialog = s.showMasaAktifHabis, showLoadingOverlay = s.showInitialLoading,
        loadingMessage = s.syncMessage, masterLoggedIn = s.masterSiap, loadingDibatalkan = s.dibatalkanOlehOperator,
        countdownDetik = s.tungguDetik, loginEmail = email.trim(), loginPassword = password,
    )

    /**
     * Tombol LOGIN: mulai percobaan baru (tanda batal dan pesan galat lama dibersihkan) lalu
     * jalankan alur login di [scope]. Alur menulis state layar yang sama dengan setter Content;
     * switcher sesinya dibangun [Content_performLogin_siapkanSwitcherSesi].
     */
    @Suppress("UNUSED_PARAMETER")
    private fun loginMasterSubmit(
        screen: LoginMasterScreen, scope: CoroutineScope, sessionManager: SessionManager,
        authRepository: RemoteAuthRepository, klienLanMurni: Boolean, navigator: Navigator,
        email: String, password: String, rememberMe: Boolean,
        setErrorMessage: (String?) -> Unit, setTungguDetik: (Int) -> Unit, setIsProcessing: (Boolean) -> Unit,
        setShowMasaAktifHabis: (Boolean) -> Unit, setShowInitialLoading: (Boolean) -> Unit,
        setSyncMessage: (String?) -> Unit, setMasterSiap: (Boolean) -> Unit,
        setDibatalkanOlehOperator: (Boolean) -> Unit, siapkanSwitcherSesi: () -> HttpClient,
    ) {
        // Clearing the cancel flag lets the new attempt's progress messages open the overlay
        // again.
        setDibatalkanOlehOperator(false)
        setErrorMessage(null)
        // Reads screen.state at launch, so the flow writes the same holders that Content displays.
        scope.launch {
            jalankanLogin(authRepository, sessionManager, klienLanMurni, scope, navigator, screen.state, email, password, rememberMe)
        }
    }

    /** Layar tunggu ([LoadingContent]) atas state layar; setter Content menulis state yang sama. */
    @Suppress("UNUSED_PARAMETER")
    @Composable
    private fun LoginMasterOverlayContent(
        alasan: AlasanOverlay, klienLanMurni: Boolean, scope: CoroutineScope, screen: LoginMasterScreen,
        navigator: Navigator, statusSalin: String?, progress: SyncProgress, syncMessage: String?,
        setSyncMessage: (String?) -> Unit, setDibatalkanOlehOperator: (Boolean) -> Unit,
        setShowInitialLoading: (Boolean) -> Unit, setIsProcessing: (Boolean) -> Unit,
        setErrorMessage: (String?) -> Unit, setMasterSiap: (Boolean) -> Unit,
    ) {
        // Plain values are wrapped into MutableStates remembered per value, so each new copy
        // status or progress gives LoadingContent a fresh holder.
        val s = screen.state
        LoadingContent(
            alasanLoading = alasan, klienLanMurni = klienLanMurni, scope = scope, screen = screen, navigator = navigator,
            statusSalin = remember(statusSalin) { mutableStateOf(statusSalin?.let { AutoSalinDb.StatusSalin(it) }) },
            currentProgress = remember(progress) { mutableStateOf(progress) },
            syncMessage = s.syncMessage, dibatalkanOlehOperator = s.dibatalkanOlehOperator,
            showInitialLoading = s.showInitialLoading, isProcessing = s.isProcessing,
            errorMessage = s.errorMessage, masterSiap = s.masterSiap,
        )
    }

    /**
     * Form login master: email, password, "Ingat Saya", galat, tombol LOGIN (terkunci selama
     * proses dan waktu tunggu), daftar akun, lupa password, pengaturan koneksi, cek koneksi,
     * bantuan; pemberitahuan masa aktif habis bila [showMasaAktifHabis].
     */
    @Composable
    private fun LoginMasterForm(
        email: String, setEmail: (String) -> Unit, password: String, setPassword: (String) -> Unit,
        rememberMe: Boolean, setRememberMe: (Boolean) -> Unit, errorMessage: String?, tungguDetik: Int,
        isProcessing: Boolean, showMasaAktifHabis: Boolean, setShowMasaAktifHabis: (Boolean) -> Unit,
        onLogin: () -> Unit,
    ) {
        val navigator = LocalNavigator.currentOrThrow
        val sessionManager = LocalSessionManager.current
        val scope = rememberCoroutineScope()
        var showPengaturanKoneksi by remember { mutableStateOf(false) }
        var pesanKoneksi by remember { mutableStateOf<String?>(null) }
        Column(
            modifier = Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            KeikoLogoMark(size = 56.dp, contentDescription = "KeikoPOS")
            Spacer(modifier = Modifier.height(12.dp))
            Text("Login Master", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(24.dp))
            CustomInput(value = email, onValueChange = setEmail, label = "Email", placeholder = "example@mail.com", modifier = Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(16.dp))
            CustomInput(
                value = password, onValueChange = setPassword, label = "Password",
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth(),
            )
            Spacer(modifier = Modifier.height(16.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = rememberMe, onCheckedChange = setRememberMe)
                Text("Ingat Saya", style = MaterialTheme.typography.bodyMedium)
            }
            // Rebuilt whenever errorMessage changes, so the banner holds the latest text.
            val galat = remember(errorMessage) { mutableStateOf(errorMessage) }
            AnimatedVisibility(visible = errorMessage != null) { ErrorBanner(galat) }
            Spacer(modifier = Modifier.height(16.dp))
            // Disabled while a login runs or while the countdown is above zero; the label then
            // shows the remaining time through teksTunggu.
            CustomButton(
                text = if (tungguDetik > 0) "TUNGGU ${teksTunggu(tungguDetik)}" else "LOGIN",
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth(),
                isLoading = isProcessing,
                enabled = !isProcessing && tungguDetik == 0,
                contentDescription = if (tungguDetik > 0) {
                    "Terlalu banyak percobaan. Tombol aktif lagi setelah waktu tunggu habis."
                } else "Masuk dengan akun master"
            )
            Spacer(modifier = Modifier.height(12.dp))
            // This and the following navigation and settings actions are disabled while a login is
            // running.
            CustomOutlinedButton(
                text = "BELUM PUNYA AKUN? DAFTAR",
                onClick = { navigator.push(RegisterWizardScreen()) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !isProcessing,
            )
            TextButton(onClick = { navigator.push(ResetPasswordScreen()) }, modifier = Modifier.padding(top = 8.dp), enabled = !isProcessing) {
                Text("Lupa password?")
            }
            TextButton(onClick = { showPengaturanKoneksi = true }, modifier = Modifier.padding(top = 4.dp), enabled = !isProcessing) {
                Text("Pengaturan Koneksi (IP/Port manual)")
            }
            if (showPengaturanKoneksi) {
                PengaturanKoneksiSheet(sessionManager = sessionManager, onDismiss = { showPengaturanKoneksi = false })
            }
            // Each tap replaces pesanKoneksi with the combined report from cekKoneksiServer.
            TextButton(
                onClick = { scope.launch { pesanKoneksi = cekKoneksiServer() } },
                modifier = Modifier.padding(top = 4.dp),
                enabled = !isProcessing
            ) { Text("Cek koneksi server") }
            pesanKoneksi?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            HelpButton(screenName = "Login")
        }
        // The dialog adds the stored end date from the session when one is present.
        if (showMasaAktifHabis) {
            AlertDialog(
                onDismissRequest = { setShowMasaAktifHabis(false) },
                title = { Text("Masa Aktif Habis") },
                text = {
                    Text(
                        "Masa aktif lisensi akun ini sudah habis" +
                            (sessionManager.muExpired?.let { " (berakhir $it)" } ?: "") +
                            ". Perpanjang langganan lalu login kembali."
                    )
                },
                confirmButton = { TextButton(onClick = { setShowMasaAktifHabis(false) }) { Text("Tutup") } }
            )
        }
    }

    /** Cek server data mode aktif dan server cloud (`/api/ping`); hasilnya untuk operator. */
    private suspend fun cekKoneksiServer(): String {
        // Each ping is bounded by 5-second connect and request timeouts, and use closes the client
        // after both checks.
        val klien = HttpClient { install(HttpTimeout) { requestTimeoutMillis = 5_000; connectTimeoutMillis = 5_000 } }
        // distinctBy on the URL means that when BASE_URL and ROOT_URL are equal, only the first
        // entry, "Server cloud", is pinged.
        return klien.use { http ->
            listOf("Server cloud" to BaseUrl.BASE_URL, "Server data" to BaseUrl.ROOT_URL).distinctBy { it.second }
                .map { (nama, url) ->
                    if (url.isBlank()) return@map "$nama: alamat belum diatur"
                    // Any failure becomes the unreachable text with its message, and a response
                    // outside 2xx is reported with its status.
                    val hasil = runCatching { http.get("$url/api/ping").status }
                    "$nama ($url): " + hasil.fold({ if (it.isSuccess()) "terhubung" else "menjawab $it" }, { "tidak terjangkau (${it.message})" })
                }.joinToString("\n")
        }
    }

    // Sampai 60 detik ditampilkan dalam detik, di atasnya dibulatkan ke atas dalam menit.
    private fun teksTunggu(detik: Int): String {
        // Up to 60 seconds the value is shown as is; above that, minutes are rounded up. For
        // example, 61 gives "2 menit", and 120 also gives "2 menit".
        return if (detik <= 60) "$detik detik"
        else "${(detik + 59) / 60} menit"
    }

    // ── Bagian yang dipanggil Content_performLogin (lambda dan fungsi lokal Content) ─────────

    private fun isSaveCredentials(saveCredentials: MutableState<Boolean>): Boolean = saveCredentials.value
    /**
     * These thin writers let Content_performLogin change state only through the holders passed to
     * it.
     */
    private fun setErrMsg(errMsg: MutableState<String?>, value: String?) { errMsg.value = value }
    private fun setIsLoading(isLoading: MutableState<Boolean>, value: Boolean) { isLoading.value = value }
    private fun setCountdownDetik(countdownDetik: MutableState<Int>, value: Int) { countdownDetik.value = value }
    private fun setShowLoadingOverlay(showLoadingOverlay: MutableState<Boolean>, value: Boolean) { showLoadingOverlay.value = value }
    private fun setLoadingMessage(loadingMessage: MutableState<String?>, value: String?) { loadingMessage.value = value }
    private fun setMasterLoggedIn(masterLoggedIn: MutableState<Boolean>, value: Boolean) { masterLoggedIn.value = value }

    // Mengembalikan true bila masa aktif sudah habis (login tidak boleh dilanjutkan).
    private fun Content_terapkanMasaAktif(
        sessionManager: SessionManager,
        showMasaAktifHabis: MutableState<Boolean>,
        showInitialLoading: MutableState<Boolean>,
    ): Boolean {
        // The dialog flag is written in both cases, so a valid licence also clears a dialog left
        // from an earlier attempt. Only an expired licence hides the overlay and returns true.
        val masaAktif: LicenseExpiry = LicenseExpiryGate.periksa(sessionManager.muExpired)
        showMasaAktifHabis.value = masaAktif.kedaluwarsa
        if (!masaAktif.kedaluwarsa) return false
        showInitialLoading.value = false
        return true
    }

    // Setelah operator membatalkan, pesan sinkronisasi hanya boleh dikosongkan, tidak ditimpa.
    private fun Content_tulisPesanSinkronisasi(
        dibatalkanOlehOperator: MutableState<Boolean>,
        syncMessage: MutableState<String?>,
        pesan: String?,
    ) {
        // Once the operator has cancelled, only null may be written. For example, "Mendownload
        // data user..." is dropped, while null still clears the message.
        if (dibatalkanOlehOperator.value && pesan != null) return
        syncMessage.value = pesan
    }

    /**
     * Builds a separate Ktor client for the session switcher with an 8-second connect timeout and
     * 15-second request and socket timeouts, using both base URLs and the session's operation
     * mode.
     */
    private fun Content_performLogin_siapkanSwitcherSesi(sessionManager: SessionManager): RepositorySwitcher {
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

    /** Ke login user akun master sesi sesudah master lolos (dipakai tombol batal klien LAN). */
    @Suppress("UNUSED_PARAMETER")
    private fun navigateToUserLogin(navigator: Navigator, screen: LoginMasterScreen) {
        // A missing session id becomes an empty string passed to LoginScreen.
        navigator.push(LoginScreen(SessionManager.getInstance().id.orEmpty()))
    }
}

/** State layar login master. */
internal class LoginMasterState(val klienLanMurni: Boolean) {
    /**
     * Every field is a Compose MutableState, so writes from the login coroutine trigger
     * recomposition of Content.
     */
    val email = mutableStateOf("")
    val password = mutableStateOf("")
    val rememberMe = mutableStateOf(false)
    val errorMessage = mutableStateOf<String?>(null)
    /**
     * Seconds left before LOGIN is enabled again; the value is set from retryAfterDetik and
     * counted down by rememberLoginMasterRuntime.
     */
    val tungguDetik = mutableStateOf(0)
    val isProcessing = mutableStateOf(false)
    /** Layar tunggu login otomatis. */
    val showInitialLoading = mutableStateOf(false)
    /** Pesan tahap sinkronisasi saat login; non-null menampilkan layar tunggu. */
    val syncMessage = mutableStateOf<String?>(null)
    /**
     * True after the operator closed the overlay. Content_tulisPesanSinkronisasi then refuses
     * non-null messages until the next LOGIN clears the flag.
     */
    val dibatalkanOlehOperator = mutableStateOf(false)
    /**
     * Set once the licence checks pass, and read by onBatalClick.
     */
    val masterSiap = mutableStateOf(false)
    /**
     * Raised by Content_terapkanMasaAktif and cleared when the dialog is closed or dismissed.
     */
    val showMasaAktifHabis = mutableStateOf(false)
}

/** Alasan layar tunggu menggantikan form login. */
internal enum class AlasanOverlay(val judul: String) {
    /**
     * The title is empty because this value means the form is shown instead of the overlay.
     */
    TIDAK_ADA(""),
    LOGIN_OTOMATIS("Masuk otomatis..."),
    SINKRONISASI("Menyiapkan data toko..."),
}

internal fun alasanOverlay(showInitialLoading: Boolean, syncMessage: String?): AlasanOverlay = when {
    syncMessage != null -> AlasanOverlay.SINKRONISASI
    showInitialLoading -> AlasanOverlay.LOGIN_OTOMATIS
    else -> AlasanOverlay.TIDAK_ADA
}

/** Keadaan layar sesudah operator membatalkan layar tunggu. */
internal data class SesudahBatal(val tampilLoading: Boolean, val pesanSinkronisasi: String?, val sedangProses: Boolean)

/** Batal menunggu: layar tunggu ditutup, form login dipakai; sinkron latar tetap jalan. */
internal fun batalAutoLogin() = SesudahBatal(tampilLoading = false, pesanSinkronisasi = null, sedangProses = false)

/** Progres sinkron per tabel untuk layar tunggu (dari [BackgroundSyncManager]). */
internal object SyncProgressBus {
    /**
     * Declared as a getter, so every read returns BackgroundSyncManager's current flow.
     */
    val progress: StateFlow<SyncProgress> get() = BackgroundSyncManager.syncProgress
}

/** Status penyalinan database utuh untuk layar tunggu; null bila tidak sedang menyalin. */
internal object SalinStatusBus {
    /**
     * Starts at null, which LoadingContent treats as no copy in progress and falls back to sync
     * progress and the sync message.
     */
    val status = MutableStateFlow<String?>(null)
}
