/*
 * Checks the four results LicenseExpiryGate.periksa gives for an end-date string: active,
 * expiring, expired and unknown. Dates are built from today, so the test gives the same results
 * whenever it runs.
 */
package snr.keikopos.security

import java.time.LocalDate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LicenseExpiryGateTest {
    /**
     * ISO date n days from today; a negative n gives a past day.
     */
    private fun hari(n: Long) = LocalDate.now().plusDays(n).toString()

    @Test
    fun empatHasilDariTanggalAkhir() {
        // 30 days left is still ACTIVE, while 3 days left is EXPIRING, so the warning window falls
        // between those two.
        val aktif = LicenseExpiryGate.periksa(hari(30))
        assertEquals(LicenseStatus.ACTIVE, aktif.status)
        assertFalse(aktif.kedaluwarsa)

        // A date with a time of day is accepted. daysRemaining counts whole calendar days, so it
        // is 3.
        val hampir = LicenseExpiryGate.periksa("${hari(3)} 23:59:59")
        assertEquals(LicenseStatus.EXPIRING, hampir.status)
        assertEquals(3, hampir.daysRemaining)
        // Berlaku sampai akhir tanggalnya: hari terakhir belum kedaluwarsa.
        assertEquals(LicenseStatus.EXPIRING, LicenseExpiryGate.periksa(hari(0)).status)

        val habis = LicenseExpiryGate.periksa(hari(-1))
        assertEquals(LicenseStatus.EXPIRED, habis.status)
        assertTrue(habis.kedaluwarsa)

        // A missing, empty or unreadable date gives UNKNOWN with no day count and is not treated
        // as expired.
        for (tak in listOf(null, "", "bukan tanggal")) {
            val r = LicenseExpiryGate.periksa(tak)
            assertEquals(LicenseStatus.UNKNOWN, r.status)
            assertEquals(null, r.daysRemaining)
            assertFalse(r.kedaluwarsa)
        }
    }
}
