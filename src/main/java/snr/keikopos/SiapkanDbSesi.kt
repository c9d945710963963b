/*
 * Prepares the store database at startup for the master account stored in the session, and decides
 * whether the master login may be skipped. It opens the database, reloads the session's in-memory
 * company, user and rights lists, then computes the skip flag. Any exception along the way becomes
 * the returned message, and the flag stays false.
 */
package snr.keikopos

import androidx.compose.runtime.MutableState
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.security.LicenseExpiryGate
import snr.keikopos.security.isSignedLicenseTokenValid

/**
 * Saat startup: buka database toko akun master tersimpan di sesi lalu muat data lokalnya.
 * [canSkipMasterLogin] true hanya bila "Ingat Saya" master aktif, masa aktif belum habis dan
 * token lisensi bertanda tangan sah untuk akun itu. Hasil: pesan galat, atau null bila tidak ada
 * akun tersimpan atau database terbuka.
 */
internal suspend fun siapkanDbSesi(sessionManager: SessionManager, canSkipMasterLogin: MutableState<Boolean>): String? {
    // Reset first, so an early return or an exception always leaves the skip flag false.
    canSkipMasterLogin.value = false
    val email = sessionManager.muEmail?.takeIf { it.isNotBlank() } ?: return null
    return try {
        DatabaseHelper.openFor(email)
        sessionManager.refreshLocalData()
        // All three conditions must hold. A missing jwtToken makes the let null, and null == true
        // is false.
        canSkipMasterLogin.value = sessionManager.rememberMeMaster &&
            !LicenseExpiryGate.periksa(sessionManager.muExpired).kedaluwarsa &&
            sessionManager.jwtToken?.let { isSignedLicenseTokenValid(it, email) } == true
        null
    } catch (e: Exception) {
        "Database akun tidak bisa dibuka: ${e.message}"
    }
}
