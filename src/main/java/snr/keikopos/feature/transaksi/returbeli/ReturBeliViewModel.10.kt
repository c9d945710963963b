package snr.keikopos.feature.transaksi.returbeli

import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission

// ─── ViewModel ───────────────────────────────────────────────────────────────
class ReturBeliViewModel(
    private val sessionManager: SessionManager
) {
    private val scope: CoroutineScope = MainScope()
    private var pendingAuthAction: (() -> Unit)? = null

    // ─── Authorization Flow ──────────────────────────────────────────

    /**
     * Fungsi ini akan dipanggil ketika user mencoba melakukan aksi yang membutuhkan hak akses tinggi.
     * - Jika user aktif (sudah login) memiliki izin "Editing", maka 'action' akan dieksekusi langsung.
     * - Jika tidak, sistem akan membuka Dialog (Auth Modal) untuk meminta Password dari user
     *   lain yang memiliki izin "Editing".
     *
     * @param action Callback (lambda) yang berisi logika yang ingin dijalankan jika otorisasi berhasil.
     */
    fun checkAuthorization(action: () -> Unit) {
        val currentHakAkses = sessionManager.getCurrentHakAkses()

        // Cek apakah level user aktif memiliki permission "Editing" berdasarkan fungsi extension:
        // snr.keikopos.db.entities.hasPermission: HakAksesEntity.hasPermission(permission: String): Boolean
        if (currentHakAkses != null && currentHakAkses.hasPermission("Editing")) {
            // Jika diizinkan langsung, lanjutkan eksekusi
            action()
        } else {
            // Simpan aksi asli ke memory class reference agar bisa dieksekusi nanti lepas dari Dialog
            pendingAuthAction = action
            
            // Siapkan data user yang 'berwenang' untuk ditampilkan di modal dialog.
            scope.launch {
                val allUsers = userRepository.getAllUsers()
                val allHakAkses = hakAksesRepository.getAllHakAkses()
                
                // Rekam daftar dari `HakAksesModel.level` untuk hak akses yang punya rights valid "Editing"
                val authorizedLevels = allHakAkses
                    .filter { it.hasPermission("Editing") }
                    .map { it.level }

                val authUsers = allUsers.filter { 
                    (it.level ?: "") in authorizedLevels 
                }

                state = state.copy(
                    authState = state.authState.copy(
                        showAuthDialog = true,
                        authUsers = authUsers.map {
                            UserEntity(
                                it.id, it.userId, it.userName, "",
                                it.level, it.rowVersion, it.isDeleted, 0
                            )
                        },
                        // Konversi UsersModel pertama menjadi UserEntity
                        selectedAuthUser = authUsers.firstOrNull()?.let {
                            UserEntity(
                                it.id, it.userId, it.userName, "",
                                it.level, it.rowVersion, it.isDeleted, 0
                            )
                        }, // Secara otomatis load default
                        authPasswordInput = "",
                        authPasswordError = null
                    )
                )
            }
        }
    }

    // Penangan Event Interaksi Dialog Modal Auth
    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(
            authState = state.authState.copy(selectedAuthUser = user)
        )
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(
            authState = state.authState.copy(authPasswordInput = value)
        )
    }

    fun closeAuth() {
        state = state.copy(
            authState = state.authState.copy(showAuthDialog = false)
        )
        pendingAuthAction = null
    }

    fun confirmAuth() {
        val selectedUser = state.authState.selectedAuthUser ?: return
        val passwordInput = state.authState.authPasswordInput

        scope.launch {
            // Ambil password tersimpan langsung dari repository, bukan dari UI state
            val allHakAkses = hakAksesRepository.getAllHakAkses()
            val authorizedLevels = allHakAkses
                .filter { it.hasPermission("Editing") }
                .map { it.level }
            val storedUser = userRepository.getAllUsers()
                .firstOrNull { it.id == selectedUser.id && (it.level ?: "") in authorizedLevels }
            val storedPassword = storedUser?.password

            // Cek password validasi standardisasi
            if (storedPassword != null && MessageDigest.isEqual(
                    storedPassword.toByteArray(Charsets.UTF_8),
                    passwordInput.toByteArray(Charsets.UTF_8)
                )
            ) {
                // Password cocok (Berdasarkan selection dropdown). Close dan eksekusi!
                val action = pendingAuthAction
                state = state.copy(
                    authState = state.authState.copy(showAuthDialog = false)
                )
                pendingAuthAction = null
                action?.invoke()
            } else {
                // Berikan preview visual error bila wrong-password dari ini list.
                state = state.copy(
                    authState = state.authState.copy(authPasswordError = "Password salah")
                )
            }
        }
    }
}
