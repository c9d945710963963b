/*
 * Sets up a throwaway shop for Home-screen tests in a fresh temp folder. Construction points the
 * working directory there, reloads settings and opens a new database. isiPenjualan then adds four
 * items with stock and four sales, all saved through JualRepository, and tutup undoes every step.
 * The working directory and PenyimpanPengaturan are process-wide, so each instance must be closed
 * with tutup before another test builds its own.
 */
package snr.keikopos.feature.sections.home_desktop

import java.nio.file.Files
import java.time.LocalDate
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.shared.repository.JualRepository

/**
 * Toko uji Home: folder kerja sementara, database baru berisi 4 barang dan nota lewat
 * JualRepository (hari ini: 42.000 tunai "ani", 36.000 non-tunai "budi", 5.000 kredit "ani";
 * kemarin 30.000). Stok sesudahnya: Teh 3 dan Gula 3 (menipis), Kopi 38, Roti 16.
 */
class TokoHomeUji {
    /**
     * Each instance gets its own folder, and tutup deletes it.
     */
    private val folder = Files.createTempDirectory("home").toFile()
    /**
     * Read while properties are initialized, which happens before init changes user.dir, so this
     * holds the directory that tutup restores.
     */
    private val userDirLama = System.getProperty("user.dir")
    val db: KeikoDatabase
    /**
     * Today's date at construction; three sales use it and one uses the day before.
     */
    val hari: LocalDate = LocalDate.now()

    init {
        System.setProperty("user.dir", folder.path)
        // Called after user.dir is changed; tutup repeats the pair in reverse so settings are
        // reloaded from the restored directory.
        PenyimpanPengaturan.muatUlang()
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        db = DatabaseHelper.openFor("home@toko")
    }

    fun isiPenjualan() {
        // Stock is stored per item at location UTAMA, the same location every sale line uses.
        listOf(
            BarangEntity(kode = "B1", nama = "Kopi Susu", hpp = 9000.0) to 40.0,
            BarangEntity(kode = "B2", nama = "Roti Bakar", hpp = 7000.0) to 20.0,
            BarangEntity(kode = "B3", nama = "Teh Botol", hpp = 3000.0) to 4.0,
            BarangEntity(kode = "B4", nama = "Gula", hpp = 14000.0) to 3.0,
        ).forEach { (b, q) -> db.barangDao().upsert(b); db.upsert(StockEntity(kode = b.kode, lokasi = "UTAMA", qty = q)) }
        // Items must be upserted first because jual looks each code up with a non-null assertion.
        // Worked: 2 × 15,000 + 1 × 12,000 = 42,000 total, and kembali 8,000 makes bayar 50,000.
        jual("J1", hari, "ani", 0.0, true, Triple("B1", 2.0, 15000.0), Triple("B2", 1.0, 12000.0), kembali = 8000.0)
        jual("J2", hari, "budi", 36000.0, true, Triple("B2", 3.0, 12000.0))
        // Unpaid sale: bayar is 0, sisa equals the 5,000 total and customer becomes "C1".
        jual("J3", hari, "ani", 0.0, false, Triple("B3", 1.0, 5000.0))
        jual("J0", hari.minusDays(1), "ani", 0.0, true, Triple("B1", 2.0, 15000.0))
    }

    private fun jual(no: String, tgl: LocalDate, user: String, nonTunai: Double, lunas: Boolean, vararg d: Triple<String, Double, Double>, kembali: Double = 0.0) {
        // The minute digit is the detail index, giving 10:00:00, 10:01:00 and so on, which is a
        // valid time only for up to ten lines.
        val rinci = d.mapIndexed { i, (kode, qty, harga) ->
            val b = db.barangDao().selectById(kode)!!
            // b.hpp!! requires every item to have hpp set.
            JualDetailModel(noTrx = no, tanggal = "$tgl 10:0$i:00", urutan = i + 1, kodeBarang = kode, namaBarang = b.nama,
                hpp = b.hpp!!, harga = harga, qty = qty, subTotal = qty * harga, lokasi = "UTAMA")
        }
        val total = rinci.sumOf { it.subTotal }
        // A paid sale pays total plus change and owes nothing; an unpaid one pays 0 and owes the
        // whole total.
        JualRepository().saveTransaction(
            JualHeadModel(noTrx = no, tanggal = "$tgl 10:00:00", total = total, bayar = if (lunas) total + kembali else 0.0, change = kembali, nonTunai = nonTunai, lunas = lunas,
                sisa = if (lunas) 0.0 else total, userId = user, customer = if (lunas) null else "C1"),
            rinci,
        )
    }

    fun tutup() {
        // The database is closed before the folder holding it is deleted.
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        PenyimpanPengaturan.muatUlang()
        folder.deleteRecursively()
    }
}
