/*
 * Checks the purchase reports against the March 2025 purchase data seeded by TokoLaporanUji: one
 * supplier row, a per-invoice report ending in a RINGKASAN group of totals, and an empty result
 * for April. A new store is built for each test instance and closed afterwards by tutup.
 */
package snr.keikopos.feature.laporan

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.sections.dataLaporan

/** Laporan pembelian: rekap per pemasok dan ringkasan per nota (DPP/PPN). */
class LaporanPembelianTest {
    private val toko = TokoLaporanUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun rekapPerSupplierDanRingkasanNota() {
        val s = RepositoryHelper.switcher
        val rekap = dataLaporan("Pembelian per Supplier", filter("2025-03-01", "2025-03-31"), s)!!
        assertEquals(listOf(listOf("PT Sumber", "1", "120,000", "120,000", "0")), rekap.rows)
        val nota = dataLaporan("Pembelian per Nota", filter("2025-03-01", "2025-03-31"), s)!!
        // The summary is always the last group, after the per-invoice groups.
        val ringkasan = nota.groups.last()
        assertEquals(listOf("RINGKASAN"), ringkasan.headerData)
        // Zips the summary's headers with its footer values; 13,200 is 11% of the 120,000 DPP.
        assertEquals(mapOf("Jml Nota" to "1", "Total Bruto" to "120,000", "DPP" to "120,000", "PPN" to "13,200"),
            ringkasan.detailHeaders.zip(ringkasan.detailFooterData).toMap().filterKeys { it in setOf("Jml Nota", "Total Bruto", "DPP", "PPN") })
        // Periode tanpa nota: tidak ada baris.
        assertEquals(emptyList(), dataLaporan("Pembelian per Supplier", filter("2025-04-01", "2025-04-30"), s)!!.rows)
    }
}
