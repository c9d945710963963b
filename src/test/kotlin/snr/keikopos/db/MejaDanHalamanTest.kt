/*
 * Tests the soft delete and keyed re-save of tables by their number, and paged search over goods
 * and sales notes. Each test runs on a fresh KeikoDatabase file in a temporary folder, which is
 * closed and deleted afterwards. siapkan asks siapkanUpsertBerkunci for the row to upsert, keyed
 * on nomor. Its timpa merges the new row onto an existing tombstone, keeping the tombstone's id
 * and taking a version from versiSetelahTombstone.
 */
package snr.keikopos.db

import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import snr.keikopos.db.dao.siapkanUpsertBerkunci
import snr.keikopos.db.dao.versiSetelahTombstone
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.MejaEntity

/** Hapus lunak + simpan ulang berkunci (nomor meja) dan pencarian berhalaman. */
class MejaDanHalamanTest {
    private val folder = Files.createTempDirectory("meja").toFile()
    private val db = KeikoDatabase(folder.resolve("toko.db").path)

    @AfterTest
    fun tutup() {
        db.close(); folder.deleteRecursively()
    }

    /** Seperti SaveMejaAction: nomor yang sama menghidupkan tombstone, nomor milik meja aktif ditolak. */
    private fun siapkan(m: MejaEntity) = siapkanUpsertBerkunci(
        db = db, tabel = "Meja", kunci = listOf("nomor" to m.nomor), baru = m, getId = MejaEntity::id,
        timpa = { e, t -> e.copy(t.id, e.nomor, e.nama, e.kapasitas, e.lokasi, e.status, versiSetelahTombstone(e.rowVersion, t), 0, 0) },
    )

    @Test
    fun mejaTerhapusHidupLagiDenganIdLamaDanVersiLebihTinggi() {
        val dao = db.mejaDao()
        dao.upsert(MejaEntity(id = "M1", nomor = "01", nama = "Depan", rowVersion = 100))
        dao.softDelete("M1")
        assertEquals(emptyList(), dao.selectAll())

        // M2 uses the number 01, which hits M1's tombstone. The result is expected to keep the id
        // M1 and get a version above 100, even though its own rowVersion is 5.
        val hidup = siapkan(MejaEntity(id = "M2", nomor = "01", nama = "Baru", rowVersion = 5))!!
        dao.upsert(hidup)
        val tersimpan = dao.selectAll().single()
        assertEquals("M1" to "Baru", tersimpan.id to tersimpan.nama)
        assert(tersimpan.rowVersion > 100)

        // Number 01 now belongs to a live table, so siapkan is expected to return null.
        assertNull(siapkan(MejaEntity(id = "M3", nomor = "01")))
    }

    @Test
    fun pencarianBarangDanNotaPerHalaman() {
        listOf("Apel", "Anggur", "Alpukat", "Jeruk").forEachIndexed { i, n ->
            db.barangDao().upsert(BarangEntity(kode = "B$i", nama = n, h_jual = 1000.0 * (i + 1)))
        }
        // Filter "A" with limit 2 and offset 0. Apel, Anggur and Alpukat match, and Jeruk does
        // not. Ordered by name, page one is Alpukat and Anggur, and page two is Apel.
        val hal1 = db.barangDao().selectFilteredPaged("A", 2, 0).map { it.nama }
        val hal2 = db.barangDao().selectFilteredPaged("A", 2, 2).map { it.nama }
        assertEquals(listOf("Alpukat", "Anggur"), hal1)
        assertEquals(listOf("Apel"), hal2)
        // B0 got h_jual 1000.0 × 1, and it is read back through harga.
        assertEquals(1000.0, db.barangDao().selectByKode("B0")?.harga)

        (1..3).forEach { db.upsert(JualHeadEntity(noTrx = "J$it", tanggal = "2025-01-0$it 10:00:00", total = 1.0)) }
        // Three notes, J1 to J3, ordered newest first; with limit 2 and offset 1, J3 is skipped,
        // giving J2 and then J1.
        assertEquals(listOf("J2", "J1"), db.jualDao().selectHeadPaged("J", null, null, 2, 1).map { it.noTrx })
    }
}
