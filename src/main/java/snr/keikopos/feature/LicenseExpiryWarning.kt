/*
 * Rates the session's stored expiry with LicenseExpiryGate.periksa and acts on the status: it
 * navigates on EXPIRED and fills the caller-owned Compose state on EXPIRING.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.data.SessionManager
import snr.keikopos.security.LicenseExpiryGate
import snr.keikopos.security.LicenseStatus

/**
 * Cek status lisensi: EXPIRED → redirect ke login; EXPIRING → set sisa hari dan tampilkan warning; ACTIVE/UNKNOWN → tidak ganggu.
 */
suspend fun licenseExpiryWarning(
    sessionManager: SessionManager,
    navigator: Navigator,
    licenseExpiryDays: MutableIntState,
    showLicenseExpiryWarning: MutableState<Boolean>
) {
    val masaAktif = LicenseExpiryGate.periksa(sessionManager.muExpired)
    when (masaAktif.status) {
        LicenseStatus.EXPIRED -> {
            // replaceAll clears the whole back stack, so back navigation cannot return to the
            // expired session's screens.
            navigator.replaceAll(LoginMasterScreen())
        }
        LicenseStatus.EXPIRING -> {
            // A missing day count is shown as 0 rather than left at its previous value.
            licenseExpiryDays.intValue = masaAktif.daysRemaining ?: 0
            showLicenseExpiryWarning.value = true
        }
        // No state is touched here, so an earlier warning stays visible.
        LicenseStatus.ACTIVE, LicenseStatus.UNKNOWN -> { /* tidak ganggu */ }
    }
}
