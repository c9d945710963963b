/*
 * Looks up the signed-in email's license through the auth repository with a five-second limit. It
 * writes the returned expiry, and the type when present, into the session, then passes the
 * returned email and token to the local registry seeding.
 */
package snr.keikopos.feature

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.withTimeoutOrNull
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.services.seedRegistryServerLokal

/**
 * Refresh license dari server: update expired dan type di session, lalu seed registry server lokal.
 * Gagal atau timeout tidak menghentikan app, hanya dicatat.
 */
suspend fun licenseExpiryCheck(sessionManager: SessionManager) {
    try {
        val email = sessionManager.muEmail
        if (email.isNullOrBlank()) return
        val authRepo = RepositoryHelper.switcher.authRepository
        // A timeout or a null result returns early, leaving the session and registry untouched.
        val freshUser = withTimeoutOrNull(5_000.milliseconds) {
            refreshLicenseCall(authRepo, email)
        } ?: return
        val newExpired = freshUser.expired?.trim()
        val newType = freshUser.type?.trim()
        if (newExpired != null) {
            sessionManager.muExpired = newExpired
            // Type changes only when an expiry also came back; a null type keeps the stored one.
            newType?.let { sessionManager.muType = it }
            println("LicenseExpiryCheck: Refreshed license expiry to $newExpired")
        }
        // Seeding runs even when no expiry was returned.
        seedRegistryServerLokal(
            email = freshUser.email,
            token = freshUser.licenseToken
        )
    } catch (e: Exception) {
        // Errors from the call or from seeding are logged and swallowed.
        println("LicenseExpiryCheck: Failed to refresh license: ${e.message}")
    }
}
