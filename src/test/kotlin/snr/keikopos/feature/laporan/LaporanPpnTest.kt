/*
 * Builds the output and input VAT lists directly from the report data source for March 2025, then
 * loads the tax package for a VAT-registered store. It checks its REKAP PPN sheet and the order of
 * all its sheets. The data comes from TokoLaporanUji, which is closed after the test.
 */
package snr.keikopos.feature.laporan

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.pajak.muatPaketPajak
import snr.keikopos.feature.laporan.ppn.susunPpnKeluaran
import snr.keikopos.feature.laporan.ppn.susunPpnMasukan

/** PPN keluaran/masukan per nota dan rekap PPN di paket pajak toko PKP. */
class LaporanPpnTest {
    private val toko = TokoLaporanUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun ppnKeluaranMasukanDanRekap() {
        val sumber = RepositoryHelper.sumberDataLaporan
        val keluar = susunPpnKeluaran(sumber.jualHeads("2025-03-01", "2025-03-31"), "")
        assertEquals(listOf("J1"), keluar.rows.map { it[1] })
        // Columns 3–5 are base, rate and tax: 30,000 × 11% = 3,300.
        assertEquals(listOf("30,000", "11", "3,300"), keluar.rows.single().subList(3, 6))
        val masuk = susunPpnMasukan(sumber.beliHeads("2025-03-01", "2025-03-31"), "")
        assertEquals(listOf("TOTAL", "1 faktur", "", "", "120,000", "", "13,200"), masuk.footerRow)

        val paket = muatPaketPajak(RepositoryHelper.switcher, "2025-03-01", "2025-03-31", SessionManager.getInstance().currentPerusahaan,
            ::formatReportNumber, "2025-04-01").keLaporan()
        val rekap = paket.single { it.title == "REKAP PPN" }
        // Input VAT 13,200 minus output VAT 3,300 leaves 9,900 overpaid.
        assertEquals(listOf("PPN Lebih Bayar", "9,900"), rekap.footerRow)
        assertEquals(listOf("IDENTITAS", "PENJUALAN PER CARA BAYAR", "LAPORAN PPN KELUARAN", "LAPORAN PPN MASUKAN", "REKAP PPN",
            "BIAYA OPERASIONAL", "LAPORAN LABA RUGI", "NERACA"), paket.map { it.title })
    }
}
