/*
 * Saves a sale through JualRepository the way the sales screen does, then reads it back and checks
 * stock and customer points. Saving the same note again undoes the old version's effects before
 * applying the new one, and deleting restores stock and points. The temp folder becomes user.dir
 * in init, before the test opens the database, and tutup closes the database before restoring and
 * deleting it.
 */
package snr.keikopos.shared.repository

import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel

/** Simpan nota seperti layar penjualan, baca lagi, stok dan point ikut; hapus mengembalikannya. */
class JualRepositoryTest {
    private val folder = Files.createTempDirectory("repo").toFile()
    private val userDirLama = System.getProperty("user.dir")

    init {
        System.setProperty("user.dir", folder.path)
    }

    @AfterTest
    fun tutup() {
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }

    @Test
    fun simpanNotaMenurunkanStokDanHapusMengembalikannya() {
        // Starting state: item B1 with 10 in stock at TK, and customer C1 with 10 points.
        val db = DatabaseHelper.openFor("uji@toko")
        db.barangDao().upsert(BarangEntity(kode = "B1", nama = "Gula", h_jual = 15000.0))
        db.upsert(CustomerEntity(kode = "C1", nama = "Ani", point = 10.0))
        db.stockDao().gerakStok("B1", "TK", 10.0)
        val repo = JualRepository()

        val head = JualHeadModel(noTrx = "FJ-1", tanggal = "2025-03-01 10:00:00", customer = "C1", total = 45000.0,
            bayar = 45000.0, pointGet = 2.0, lunas = true, userId = "kasir")
        repo.saveTransaction(head, listOf(JualDetailModel(kodeBarang = "B1", qty = 3.0, harga = 15000.0, subTotal = 45000.0, lokasi = "TK")))
        // Simpan ulang (edit) nota yang sama: efek versi lama dibatalkan dulu.
        repo.saveTransaction(head, listOf(JualDetailModel(kodeBarang = "B1", qty = 4.0, harga = 15000.0, subTotal = 60000.0, lokasi = "TK")))

        val nota = repo.getRecentSales(1, 5, "2025-03-01 00:00:00", "2025-03-01 23:59:59")!!
        assertEquals(listOf("FJ-1"), nota.items.map { it.noTrx })
        assertEquals(listOf(4.0), db.jualDao().selectDetailsByNoTrx("FJ-1").map { it.qty })
        // 10 − 4 = 6: only the latest quantity is taken from stock.
        assertEquals(6.0, db.stockDao().selectByKode("B1").single().qty)
        // 10 + pointGet 2 = 12, counted once even though the note was saved twice.
        assertEquals(12.0, db.customerDao().selectByKode("C1")?.point)

        // Deleting returns true and puts back both the 4 items and the 2 points.
        assertEquals(true, repo.deleteTransaction("FJ-1"))
        assertEquals(10.0, db.stockDao().selectByKode("B1").single().qty)
        assertEquals(10.0, db.customerDao().selectByKode("C1")?.point)
        assertEquals(0, repo.getRecentSales(1, 5, "2025-03-01 00:00:00", "2025-03-01 23:59:59")!!.totalCount)
    }
}
