/*
 * Round-trips the Barang table through EksporImporData. ekspor writes a semicolon-separated file
 * with a header, and impor reads it back and returns the number of rows stored. A handwritten file
 * with only some columns is also accepted.
 */
package snr.keikopos.feature.tools

import java.io.File
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.db.entities.BarangEntity

/** Ekspor tabel master ke CSV lalu impor kembali; CSV buatan tangan dengan kolom sebagian. */
class EksporImporDataTest {
    private val toko = TokoToolsUji()

    @AfterTest
    fun tutup() = toko.tutup()

    private fun barang() = toko.db.daftar<BarangEntity>("SELECT * FROM Barang ORDER BY kode")

    @Test
    fun eksporLaluImporMengembalikanBaris() {
        // The name contains the ';' separator, and jenis is null.
        toko.db.upsert(BarangEntity("B1", nama = "Roti; tawar", h_jual = 12_500.0, jenis = null, berat = 0.25))
        val berkas = EksporImporData.ekspor(toko.db, "Barang", File(toko.folder, "export"))
        assertTrue(berkas.readLines().first().startsWith("kode;barcode;nama;"))

        // The table is emptied so the single row afterwards can only have come from the import.
        toko.db.tulis("DELETE FROM Barang")
        assertEquals(1, EksporImporData.impor(toko.db, "Barang", berkas))
        val b = barang().single()
        // After import, the ';' in the name comes back as ',' and the null jenis stays null.
        assertEquals(listOf<Any?>("B1", "Roti, tawar", 12_500.0, null, 0.25), listOf(b.kode, b.nama, b.h_jual, b.jenis, b.berat))
        // Imported rows carry a positive rowVersion.
        assertTrue(b.rowVersion > 0)
    }

    @Test
    fun csvKolomSebagianDanAngkaIndonesia() {
        // The unknown column kolom_lain must be ignored, "1.500,5" uses Indonesian separators, and
        // the second row has an empty kode.
        val csv = File(toko.folder, "barang.csv").apply { writeText("kode;nama;h_jual;kolom_lain\nB2;Susu;1.500,5;x\n;tanpa kode;1;x\n") }
        // Only one row is counted because the row without a kode is skipped.
        assertEquals(1, EksporImporData.impor(toko.db, "Barang", csv))
        val b = barang().single()
        // 1.500,5 is read as 1500.5, and aktif, which the file lacks, comes out as 1.
        assertEquals(listOf<Any?>("B2", "Susu", 1500.5, 1), listOf(b.kode, b.nama, b.h_jual, b.aktif))
    }
}
