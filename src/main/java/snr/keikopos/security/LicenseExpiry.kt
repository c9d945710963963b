/*
 * Turns the master account's end-date string into a status and a count of days left; only the
 * first ten characters are parsed as a date.
 */
package snr.keikopos.security

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/** Status masa aktif lisensi akun master. */
enum class LicenseStatus { ACTIVE, EXPIRING, EXPIRED, UNKNOWN }

/**
 * Hasil pemeriksaan masa aktif: [daysRemaining] = hari tersisa sampai tanggal akhir (null bila
 * tanggal tidak terbaca); [kedaluwarsa] true hanya untuk [LicenseStatus.EXPIRED].
 */
data class LicenseExpiry(val status: LicenseStatus, val daysRemaining: Int?) {
    val kedaluwarsa: Boolean get() = status == LicenseStatus.EXPIRED
}

/**
 * Gerbang masa aktif dari tanggal akhir yang dibawa akun master (`yyyy-MM-dd`, boleh diikuti jam).
 * Lisensi berlaku sampai akhir tanggal itu; sejak hari berikutnya EXPIRED. Dalam
 * [HARI_PERINGATAN] hari terakhir statusnya EXPIRING.
 */
object LicenseExpiryGate {
    const val HARI_PERINGATAN = 7

    fun periksa(expired: String?): LicenseExpiry {
        // Null, blank or unparsable input gives UNKNOWN with no day count instead of throwing.
        val akhir = expired?.trim()?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: return LicenseExpiry(LicenseStatus.UNKNOWN, null)
        // Counted from today's local date: an end date of today gives 0 (EXPIRING), seven days
        // ahead is still EXPIRING, eight days ahead is ACTIVE, and yesterday gives −1 (EXPIRED).
        val sisa = ChronoUnit.DAYS.between(LocalDate.now(), akhir).toInt()
        val status = when {
            sisa < 0 -> LicenseStatus.EXPIRED
            sisa <= HARI_PERINGATAN -> LicenseStatus.EXPIRING
            else -> LicenseStatus.ACTIVE
        }
        return LicenseExpiry(status, sisa)
    }
}
