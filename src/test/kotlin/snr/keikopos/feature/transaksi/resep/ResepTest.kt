/*
 * Checks the prescription helpers in two ways. First, parseSignatura splits a usage instruction
 * into its parts. Second, a prescription is saved with its items in a temporary database, and the
 * running number advances.
 */
package snr.keikopos.feature.transaksi.resep

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ResepEntity

/** Signatura dari aturan pakai; resep tersimpan dengan pasien dan obatnya. */
class ResepTest {
    @Test
    fun uraiSignatura() {
        // The count comes before the x and the amount after it, then the timing phrase, with the
        // text after the comma as the last part.
        assertEquals(Signatura("3", "1 tablet", "sesudah makan", "habiskan"), parseSignatura("3 x 1 tablet sesudah makan, habiskan"))
        assertEquals(Signatura("2", "1/2", "", ""), parseSignatura("2x1/2"))
        // Without an x, the first two parts stay empty. The timing phrase is still found even
        // though it follows the other words.
        assertEquals(Signatura("", "", "sebelum tidur", "bila perlu"), parseSignatura("bila perlu sebelum tidur"))
    }

    @Test
    fun simpanResepDenganObat() {
        val folder = Files.createTempDirectory("resep").toFile()
        val lama = System.getProperty("user.dir")
        System.setProperty("user.dir", folder.path)
        try {
            val db = DatabaseHelper.openFor("uji@toko")
            val no = nomorResepBaru(db)
            // The first number in the fresh database is RSP-0001.
            assertEquals("RSP-0001", no)
            simpanResep(db, ResepEntity(noResep = no, namaPasien = "Budi", dokter = "Sari", noSip = "SIP-1", asalResep = "LOKAL"),
                listOf(ResepItemUi("OB1", "Amoksisilin", "TAB", "10", "3", "1 tablet", "sesudah makan"), ResepItemUi(namaBarang = "")))
            assertEquals(listOf("Budi"), db.resepDao().selectAll().map { it.namaPasien })
            // The quantity text "10" is stored as the number 10.0.
            assertEquals(listOf(Triple("Amoksisilin", 10.0, "sesudah makan")), db.resepDao().selectItems(no).map { Triple(it.namaBarang, it.qty, it.waktuMinum) })
            assertEquals("RSP-0002", nomorResepBaru(db))
        } finally {
            // Closes the database and restores user.dir even when an assertion fails.
            DatabaseHelper.tutupUntukGantiFile()
            System.setProperty("user.dir", lama)
            folder.deleteRecursively()
        }
    }
}
