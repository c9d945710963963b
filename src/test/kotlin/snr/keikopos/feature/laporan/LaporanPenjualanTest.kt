/*
 * Checks the sales reports built by dataLaporan and generateLaporan against the notes held by
 * TokoLaporanUji, which is closed after each test. dataLaporan takes a report name, a
 * FilterLaporan and RepositoryHelper.switcher and returns rows, groups and footers as formatted
 * strings, which the tests compare directly. Two tests add a J3 head through jualDao before
 * reading, and one of them also adds a detail line, so stored header totals and codes with a
 * leading zero reach the reports. The filter helper fills FilterLaporan by position, leaves every
 * other filter blank and stretches the end date to 23:59:59 so that the last day is covered in
 * full.
 */
package snr.keikopos.feature.laporan

import java.io.File
import java.util.zip.ZipFile
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.sections.FilterLaporan
import snr.keikopos.feature.sections.dataLaporan
import snr.keikopos.feature.sections.generateLaporan
import snr.keikopos.services.FileDownloader

/** Laporan penjualan dari menu Laporan: ringkasan per kelompok, cara bayar, dan ekspor Excel. */
class LaporanPenjualanTest {
    /**
     * Built for each test instance; tutup releases it after each test.
     */
    private val toko = TokoLaporanUji()
    /**
     * The default range covers 1 and 2 March 2025.
     */
    private val f = filter("2025-03-01", "2025-03-02")

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun rekapPerBarangMenjumlahNilaiHppDanLabaPerBarang() {
        // Each column follows from the one before it: Gula has 30,000 in sales and 24,000 in HPP,
        // which gives 6,000 profit, and 6,000 / 30,000 = 20%; Kopi gives 6,000 − 4,500 = 1,500,
        // which is 25%.
        val d = dataLaporan("Rekap per Barang", f, RepositoryHelper.switcher)!!
        // Urut nilai terbesar dulu: Gula 2 × 15.000, Kopi 1 + 2 × 2.000 dari dua nota.
        assertEquals(listOf(
            listOf("B1 — Gula", "1", "2", "30,000", "0", "24,000", "6,000", "20%"),
            listOf("B2 — Kopi", "2", "3", "6,000", "0", "4,500", "1,500", "25%"),
        ), d.rows)
        // The footer margin is total profit over total sales, 7,500 / 36,000 = 20.83%, and not the
        // mean of the row percentages, which would be 22.5%.
        assertEquals(listOf("TOTAL", "3", "5", "36,000", "0", "28,500", "7,500", "20.83%"), d.footerRow)
        // Narrowing the range to 2 March alone leaves one kind, MINUMAN, at 4,000, so the summary
        // groups by kind and applies the date filter.
        val perJenis = dataLaporan("Ringkasan Penjualan", filter("2025-03-02", "2025-03-02"), RepositoryHelper.switcher)!!
        assertEquals(listOf("MINUMAN" to "4,000"), perJenis.rows.map { it[0] to it[3] })
    }

    @Test
    fun caraBayarMengelompokkanNotaDanGrandTotalSamaDenganJumlahKelompok() {
        val d = dataLaporan("Cara Bayar", f, RepositoryHelper.switcher)!!
        // The groups come in the fixed order Tunai, Debet/QRIS, Kartu Kredit, and a method with no
        // notes still yields a group, which is empty in the next assertion.
        assertEquals(listOf("Tunai", "Debet/QRIS", "Kartu Kredit"), d.groups.map { it.infoValues[0] })
        assertEquals(listOf(listOf("J1"), listOf("J2"), emptyList()), d.groups.map { g -> g.rows.map { it[0] } })
        // Tunai J1 = bayar 50.000 − kembali 18.000; QRIS J2 4.000 lewat akun BCA01.
        assertEquals(listOf("32,000", "4,000", "BCA01", "EDC Toko"), listOf(d.groups[0].rows[0][3], d.groups[1].rows[0][4], d.groups[1].rows[0][8], d.groups[1].rows[0][9]))
        // The grand total adds the per-method columns: 32,000 cash + 4,000 QRIS = 36,000 in column
        // 10, the same figure as the rekap total above.
        assertEquals(listOf("GRAND TOTAL", "32,000", "4,000", "36,000"), d.grandTotalRow.let { listOf(it[0], it[3], it[4], it[10]) })
    }

    @Test
    fun penjualanPerCustomerMemakaiTotalNotaYangTersimpan() {
        // J3 Ani: 2 Gula 30.000 − disc akhir 5.000 + charge 500 = total 25.500, dibayar 20.000.
        toko.db.jualDao().upsertHead(JualHeadEntity(noTrx = "J3", tanggal = "2025-03-02 12:00:00", customer = "C1", namaCustomer = "Ani",
            lokasi = "TK", total = 25500.0, discAkhir = 5000.0, charge = 500.0, bayar = 20000.0, sisa = 5500.0, lunas = 0, userId = "kasir"))
        val d = dataLaporan("Penjualan per Customer", filter("2025-03-02", "2025-03-02"), RepositoryHelper.switcher)!!
        val ani = d.groups.single { it.headerData[0] == "Ani" }
        // The detail row ends with the stored 25,500 and not the 30,000 line value, so the header
        // discount and charge are reflected.
        assertEquals("25,500", ani.detailRows.single().last())
        assertEquals(listOf("Total: 25,500", "Bayar: 20,000", "Sisa: 5,500"), ani.headerData.drop(3))
        // The second footer is 29,500, which is Ani's 25,500 plus the 4,000 already sold on 2
        // March.
        assertEquals("Total: 29,500", d.footers[1])
    }

    @Test
    fun eksporExcelMenulisLembarDenganAngka() {
        // Kode barang berawalan nol tetap teks di Excel.
        toko.db.jualDao().upsertHead(JualHeadEntity(noTrx = "J3", tanggal = "2025-03-01 13:00:00", lokasi = "TK", total = 1000.0, bayar = 1000.0, userId = "kasir"))
        // The code 007 has a leading zero, so the export must keep item codes as text.
        toko.db.jualDao().insertDetail(JualDetailEntity(noTrx = "J3", kodeBarang = "007", namaBarang = "Teh", harga = 1000.0, qty = 1.0, subTotal = 1000.0, lokasi = "TK"))
        val hasil = runBlocking {
            generateLaporan("Rekap per Nota", "EXCEL", f, SessionManager.getInstance(), RepositoryHelper.switcher, FileDownloader())
        }
        // For EXCEL the function returns null and writes the workbook to disk instead.
        assertNull(hasil)
        // single fails unless exactly one .xlsx file is in getTempDir().
        val berkas = File(getTempDir()).listFiles()!!.single { it.name.endsWith(".xlsx") }
        ZipFile(berkas).use { z ->
            val lembar = z.getInputStream(z.getEntry("xl/worksheets/sheet1.xml")).readBytes().decodeToString()
            // An .xlsx file is a zip archive; sheet1.xml must hold the title, 32000 as a plain
            // numeric <v> value and 007 as string text, and the whole sheet XML serves as the
            // failure message.
            assertTrue("LAPORAN PENJUALAN PER NOTA" in lembar && "<v>32000</v>" in lembar && ">007</t>" in lembar, lembar)
        }
        // TAMPILKAN returns HTML instead of writing a file; the !! fails the test if the result is
        // null.
        val html = runBlocking {
            generateLaporan("Penjualan per Customer", "TAMPILKAN", f, SessionManager.getInstance(), RepositoryHelper.switcher, FileDownloader())
        }!!
        // Notes without a customer are grouped under TANPA CUSTOMER, and the store name Toko Uji
        // appears in the page.
        assertTrue("Ani" in html && "TANPA CUSTOMER" in html && "Toko Uji" in html)
    }
}

/** Filter laporan untuk rentang [dari]..[sampai] tanpa saringan lain. */
internal fun filter(dari: String, sampai: String, barang: String = "", supplier: String = "") = FilterLaporan(
    dari, "$sampai 23:59:59", "", "", supplier, "", "", "", barang, "", "", "", "", "", false, false, "", "",
)
