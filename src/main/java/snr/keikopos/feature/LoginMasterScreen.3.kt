package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import snr.keikopos.data.FallbackManager
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.DbSeeder
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.HakAksesModel
import snr.keikopos.services.AutoSalinDb
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.services.BaseUrl
import snr.keikopos.shared.repository.RemoteAuthRepository

class LoginMasterScreen() : Screen {
    companion object

    private suspend fun Content_performLogin(authRepository: RemoteAuthRepository, sessionManager: SessionManager, klienLanMurni: Boolean, scope: CoroutineScope, navigator: Navigator, errMsg: MutableState<String?>, isLoading: MutableState<Boolean>, saveCredentials: MutableState<Boolean>, showMasaAktifDialog: MutableState<Boolean>, showLoadingOverlay: MutableState<Boolean>, loadingMessage: MutableState<String?>, masterLoggedIn: MutableState<Boolean>, loadingDibatalkan: MutableState<Boolean>, countdownDetik: MutableState<Int>, loginEmail: String, loginPassword: String) {
        if (loginEmail.isBlank() || loginPassword.isBlank()) {
            Content_lambda_12(errMsg, "Masukkan Email dan Password")
            return
        }

        Content_lambda_15(isLoading, true)
        Content_lambda_12(errMsg, null)
        try {
            val response = authRepository.loginMaster(loginEmail, loginPassword)
            val user = response.user
            if (response.success && user != null) {
                val finalUid = user.uid.trim()

                // --- PENYIMPANAN SESSION ---
                sessionManager.setRememberMeMaster(Content_lambda_8(saveCredentials))
                sessionManager.setMuEmail(loginEmail)
                sessionManager.setMuPassword(if (Content_lambda_8(saveCredentials)) loginPassword else null)
                sessionManager.setId(finalUid)
                sessionManager.setMuType(user.type?.trim())
                sessionManager.setMuNama(user.nama?.trim())
                sessionManager.setMuExpired(user.expired?.trim())
                sessionManager.setMuRegistered(user.registered?.trim())
                response.token?.let { sessionManager.setKeikoToken(it) }
                user.licenseToken?.let { sessionManager.setJwtToken(it) }

                // Simpan hasil login sebagai cadangan untuk login offline berikutnya.
                FallbackManager.saveFallback(loginEmail, loginPassword, response, sessionManager.getOperationMode())

                // --- DATABASE INIT ---
                DatabaseHelper.openFor(loginEmail)
                Content_performLogin_siapkanSwitcherSesi(sessionManager)

                BackgroundSyncManager.start()

                // Cek Masa Aktif
                val masaAktifHabis = Content_terapkanMasaAktif(sessionManager, showMasaAktifDialog, showLoadingOverlay)
                if (masaAktifHabis) {
                    Content_lambda_12(errMsg, null)
                    Content_lambda_15(isLoading, false)
                    Content_lambda_22(showLoadingOverlay, false)
                    Content_lambda_25(loadingMessage, null)
                    return
                }

                // Lanjut hanya bila token lisensi bertanda tangan valid untuk email ini.
                val signedLicense = sessionManager.getJwtToken()?.takeIf { token ->
                    snr.keikopos.security.isSignedLicenseTokenValid(token, loginEmail)
                }
                if (signedLicense == null) {
                    Content_lambda_12(errMsg, "Lisensi lokal belum valid. Hubungi admin / sync license.")
                    Content_lambda_22(showLoadingOverlay, false)
                    Content_lambda_15(isLoading, false)
                    return
                }
                sessionManager.setJwtToken(signedLicense)

                Content_lambda_31(masterLoggedIn, true)

                val rawUsers = response.users
                val dataPerusahaan = response.perusahaan
                val cleanHakAkses = response.hakAkses.ifEmpty {
                    listOf(HakAksesModel(finalUid + "Admin", "Admin", Json.encodeToString(HakAksesKeys.allKeys)))
                }

                if (rawUsers.isEmpty()) {
                    val switcher = RepositoryHelper.switcher
                    Content_lambda_12(errMsg, "Data Local User tidak ditemukan. Membuat data ...")
                    DbSeeder.seedNewTenant(DatabaseHelper.database, switcher)
                    sessionManager.refreshLocalData()
                    Content_lambda_22(showLoadingOverlay, false)
                    return
                }

                val companyTipeUsaha = dataPerusahaan.firstOrNull()?.tipeUsaha

                val db = snr.keikopos.db.DatabaseHelper.database
                snr.keikopos.db.seeder.CoASeeder.seed(db, companyTipeUsaha)
                snr.keikopos.db.seeder.ConnectedAccountSeeder.seed(db)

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
                        Content_tulisPesanSinkronisasi(loadingDibatalkan, loadingMessage, "Memeriksa data lokal di server...")
                        val hasil = AutoSalinDb.salinJikaLokalKosong(loginEmail, BaseUrl.BASE_URL)
                        if (hasil != null && hasil.sukses) println("[LoginMaster] DB diambil utuh dari server: ${hasil.pesan}")
                    } catch (e: Exception) {
                        // Gagal menyalin tidak menghentikan login.
                        println("[LoginMaster] salin DB otomatis dilewati: ${e.message}")
                    }
                }

                // Tahap 1 (Users & Hak Akses)
                Content_tulisPesanSinkronisasi(loadingDibatalkan, loadingMessage, null)
                val switcher = Content_performLogin_siapkanSwitcherSesi(sessionManager)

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
                    snr.keikopos.services.BackgroundSyncManager.triggerImmediateSyncAndWait()
                    labelJob.cancel()
                    Content_tulisPesanSinkronisasi(loadingDibatalkan, loadingMessage, "Memproses data...")
                    delay(300)
                }

                Content_lambda_25(loadingMessage, null)
                Content_lambda_22(showLoadingOverlay, false)
                navigator.push(LoginScreen(finalUid))

            } else {
                Content_lambda_12(errMsg, response.message ?: "Email atau Password salah.")
                response.retryAfterDetik?.let { detik -> Content_lambda_18(countdownDetik, detik) }
                Content_lambda_22(showLoadingOverlay, false)
            }
        } catch (e: Exception) {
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
            if (fb != null && fbUser != null && dbSiap) {
                // Password wajib sama dengan login terakhir (kita TIDAK bisa verifikasi ke server).
                if (fb.password != loginPassword) {
                    Content_lambda_12(errMsg, "Password salah. Mode offline hanya menerima password yang sama dengan login terakhir.")
                    Content_lambda_22(showLoadingOverlay, false)
                    return
                }
                val finalUid = fbUser.uid.trim()
                println("[Login] Mode offline dipakai untuk ${fb.email} (uid=$finalUid)")

                sessionManager.setRememberMeMaster(Content_lambda_8(saveCredentials))
                sessionManager.setMuEmail(fb.email)
                sessionManager.setId(finalUid)
                sessionManager.setMuType(fbUser.type?.trim())
                sessionManager.setMuNama(fbUser.nama?.trim())
                sessionManager.setMuExpired(fbUser.expired?.trim())
                sessionManager.setMuRegistered(fbUser.registered?.trim())
                fb.token?.let { sessionManager.setKeikoToken(it) }
                fbUser.licenseToken?.let { sessionManager.setJwtToken(it) }

                DatabaseHelper.openFor(fb.email)

                // Tetap terapkan guard masa aktif: akun offline yang sudah expired tidak boleh lanjut.
                val masaAktifHabisOffline = Content_terapkanMasaAktif(sessionManager, showMasaAktifDialog, showLoadingOverlay)
                if (masaAktifHabisOffline) {
                    Content_lambda_22(showLoadingOverlay, false)
                    Content_lambda_25(loadingMessage, null)
                    return
                }

                Content_tulisPesanSinkronisasi(loadingDibatalkan, loadingMessage, "Mode offline — memakai data login terakhir. Perubahan terkirim saat internet kembali.")
                delay(1200)
                Content_lambda_25(loadingMessage, null)
                Content_lambda_22(showLoadingOverlay, false)
                navigator.push(LoginScreen(finalUid))
            } else {
                val lastErr = snr.keikopos.db.DatabaseHelper.galatTerakhir
                Content_lambda_12(errMsg, if (lastErr != null) "Database akun tidak bisa dibuka: $lastErr" else "Gagal menghubungi server: ${e.message}")
                Content_lambda_22(showLoadingOverlay, false)
            }
        } finally {
            Content_lambda_15(isLoading, false)
        }
    }
}
