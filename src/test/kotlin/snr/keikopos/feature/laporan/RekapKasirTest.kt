/*
 * Builds one cashier's daily recap from the TokoLaporanUji data and checks the cash components and
 * the derived totals. It then feeds that same recap into susunRekapKasirPerUser and reads the
 * formatted table cells by their header names.
 */
package snr.keikopos.feature.laporan

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.penjualan.susunRekapKasirPerUser
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.rekap_kasir.KunciKomponen
import snr.keikopos.feature.laporan.rekap_kasir.rekapSatuKasir

/** Rekap kasir: kas = modal + masuk tunai − keluar tunai, selisih = setoran − kas; tabel per user. */
class RekapKasirTest {
    private val toko = TokoLaporanUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun rekapKasirHarian() {
        val r = runBlocking { rekapSatuKasir(RepositoryHelper.switcher, "kasir", "2025-03-01") }
        // Only nota J1 counts here. J2 falls on the next day and is paid non-cash.
        assertEquals(32000.0, r.komponen(KunciKomponen.JUAL_TUNAI)?.nilai)
        assertEquals(120000.0, r.komponen(KunciKomponen.BELI_TUNAI)?.nilai)
        // Only J1 appears for this day; J2 belongs to the following day.
        assertEquals(listOf("J1"), r.komponen(KunciKomponen.PENJUALAN)!!.baris.map { it.dokumen.noTrx })
        // 100.000 + 32.000 − 120.000 = 12.000; setoran 130.000.
        assertEquals(listOf(100000.0, 12000.0, 130000.0, 118000.0), with(r.rekap) { listOf(modal, totalDenganModal, setoran, selisih) })

        val tabel = susunRekapKasirPerUser(listOf(r), "2025-03-01", "2025-03-01", ::formatReportNumber)
        // Pairing headers with the single row lets the test look up cells by name, so a change in
        // column order does not break it.
        val baris = tabel.headers.zip(tabel.rows.single()).toMap()
        assertEquals(listOf("kasir", "32,000", "12,000", "118,000"), listOf(baris["Kasir"], baris["Penjualan"], baris["Total Kas"], baris["Selisih"]))
        // There is one style per row, and the only row, with selisih 118,000, gets "danger".
        assertEquals(listOf("danger"), tabel.rowStyles)
    }
}
