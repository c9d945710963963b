package snr.keikopos.security

/** Program tidak membawa kunci publik penanda lisensi, jadi tidak ada token yang bisa diverifikasi: selalu false. */
fun isSignedLicenseTokenValid(token: String, email: String): Boolean = false
