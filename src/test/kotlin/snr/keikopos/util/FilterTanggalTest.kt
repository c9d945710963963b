/*
 * Fixes today at 14 March 2024 and checks how mapLabelToDateFilter and resolveDateRange turn each
 * history label into a RentangTanggal whose end carries 23:59:59, so the last day counts whole. A
 * label written in other capitals, or an unknown label, gives the same range as Hari Ini.
 */
package snr.keikopos.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.datetime.LocalDate

class FilterTanggalTest {
    // Kamis, 14 Maret 2024 (tahun kabisat).
    private val today = LocalDate(2024, 3, 14)

    private fun rentang(label: String, dari: String = "", sampai: String = "") =
        resolveDateRange(mapLabelToDateFilter(label), today, dari, sampai)

    @Test
    fun labelRiwayatMenjadiRentangInklusif() {
        assertEquals(RentangTanggal("2024-03-14", "2024-03-14 23:59:59"), rentang("Hari Ini"))
        assertEquals(rentang("Hari Ini"), rentang("HARI INI"))
        assertEquals(rentang("Hari Ini"), rentang("label tak dikenal"))
        // Kemarin is the single day before, 13 March, at both start and end.
        assertEquals(RentangTanggal("2024-03-13", "2024-03-13 23:59:59"), rentang("Kemarin"))
        // The week starts on Monday, so three days back from the 14th gives the 11th.
        assertEquals(RentangTanggal("2024-03-11", "2024-03-14 23:59:59"), rentang("Minggu Ini"))
        // Bulan Ini, like Tahun Ini below, ends today rather than at the end of the month or year.
        assertEquals(RentangTanggal("2024-03-01", "2024-03-14 23:59:59"), rentang("Bulan Ini"))
        // Bulan Lalu covers the whole previous month, up to its last day, the 29th.
        assertEquals(RentangTanggal("2024-02-01", "2024-02-29 23:59:59"), rentang("Bulan Lalu"))
        assertEquals(RentangTanggal("2024-01-01", "2024-03-14 23:59:59"), rentang("Tahun Ini"))
    }

    @Test
    fun customMemakaiTanggalPilihanAtauHariIni() {
        assertEquals(
            RentangTanggal("2024-02-10", "2024-02-20 23:59:59"),
            rentang("Custom", "2024-02-10", "2024-02-20 23:59:59"),
        )
        // With no dates chosen, Custom gives today alone.
        assertEquals(RentangTanggal("2024-03-14", "2024-03-14 23:59:59"), rentang("Custom"))
    }
}
