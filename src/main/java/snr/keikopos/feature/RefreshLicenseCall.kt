package snr.keikopos.feature

import snr.keikopos.models.UsersMasterModel
import snr.keikopos.shared.repository.AuthRepository

/**
 * Panggil API refresh license.
 * Dipanggil dengan withTimeoutOrNull.
 */
suspend fun refreshLicenseCall(authRepo: AuthRepository, email: String): UsersMasterModel? =
    authRepo.refreshLicense(email)
