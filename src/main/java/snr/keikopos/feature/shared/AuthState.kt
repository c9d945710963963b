/*
 * Holds the state of the supervisor-authorization dialog, with a custom copy that also accepts the
 * names isVisible and authPasswordError.
 */
package snr.keikopos.feature.shared

import snr.keikopos.db.entities.UserEntity

/**
 * Isi dialog otorisasi atasan: daftar user yang berhak, user terpilih, password yang diketik dan
 * pesan galatnya. [isVisible] dan authPasswordError (di copy) adalah nama lain yang dipakai
 * sebagian layar.
 */
data class AuthState(
    val showAuthDialog: Boolean = false,
    val authUsers: List<UserEntity> = emptyList(),
    val selectedAuthUser: UserEntity? = null,
    val authPasswordInput: String = "",
    val authError: String? = null,
) {
    /**
     * Mirrors showAuthDialog and stores nothing of its own.
     */
    val isVisible: Boolean get() = showAuthDialog

    /**
     * isVisible defaults to the showAuthDialog argument and wins when both are passed;
     * authPasswordError likewise defaults to authError and overrides it.
     */
    fun copy(
        showAuthDialog: Boolean = this.showAuthDialog, authUsers: List<UserEntity> = this.authUsers,
        selectedAuthUser: UserEntity? = this.selectedAuthUser, authPasswordInput: String = this.authPasswordInput,
        authError: String? = this.authError, isVisible: Boolean = showAuthDialog, authPasswordError: String? = authError,
    ) = AuthState(isVisible, authUsers, selectedAuthUser, authPasswordInput, authPasswordError)
}
