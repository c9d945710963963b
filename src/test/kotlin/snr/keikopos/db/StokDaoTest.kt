/*
 * Tests per-location stock movement through the stock DAO, syncing goods stock from variants, and
 * the production material calls. The first two tests use a private temporary KeikoDatabase. The
 * stok helper turns one item's rows into a location-to-quantity map. The production test calls
 * ProductionUnitSync with no database argument, so it points user.dir at the folder, opens
 * DatabaseHelper's database, and undoes both in finally.
 */
package snr.keikopos.db

import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity

/** Gerak stok per lokasi lewat DAO, seperti dipanggil layar jual/beli/transfer/produksi. */
class StokDaoTest {
    private val folder = Files.createTempDirectory("stok").toFile()
    private val db = KeikoDatabase(folder.resolve("toko.db").path)

    @AfterTest
    fun tutup() {
        db.close(); folder.deleteRecursively()
    }

    /**
     * associate keeps the last quantity if two rows share a location.
     */
    private fun stok(kode: String) = db.stockDao().selectByKode(kode).associate { it.lokasi to it.qty }

    @Test
    fun belinaikJualTurunTransferPindahLokasi() {
        val dao = db.stockDao()
        dao.gerakStok("A", "TK", 10.0)   // pembelian
        dao.gerakStok("A", "TK", -3.0)   // penjualan
        dao.transferStok("A", "TK", "GD", 4.0)
        // Worked: TK gets 10 − 3 − 4 = 3, and GD gets 0 + 4 = 4.
        assertEquals(mapOf("GD" to 4.0, "TK" to 3.0), stok("A"))

        // Pemakaian bahan (layar penggunaan stok) memotong baris stok itu sendiri.
        dao.kurangiStok(dao.selectByKode("A").first { it.lokasi == "GD" }.id, 1.5)
        // The GD row goes from 4 to 4 − 1.5 = 2.5.
        assertEquals(2.5, stok("A")["GD"])
    }

    @Test
    fun stokBarangMengikutiVarianSetelahJual() {
        val varian = db.barangVarianDao()
        varian.upsert(BarangVarianEntity(id = "V1", kodeBarang = "K", barcode = "111", stok = 3.0))
        varian.upsert(BarangVarianEntity(id = "V2", kodeBarang = "K", barcode = "222", stok = 2.0))
        db.stockDao().gerakStok("K", "TK", 5.0)
        db.stockDao().gerakStok("B", "TK", 7.0)   // barang tanpa varian

        // Seperti simpan penjualan: stok varian dikurangi, lalu stok barang disinkronkan.
        varian.updateStok("V1", varian.selectById("V1")!!.stok - 2.0, 1L)
        // After the sale, the variants hold 1 + 2 = 3, which is expected to replace the 5 that was
        // set directly on K.
        syncStockFromVariants("K", db.stockDao())
        // B has no variants, so its stock of 7 is expected to stay as it is.
        syncStockFromVariants("B", db.stockDao())

        assertEquals(mapOf("TK" to 3.0), stok("K"))
        assertEquals(mapOf("TK" to 7.0), stok("B"))
    }

    @Test
    fun bahanProduksiDipotongDikembalikanRollHabis() {
        val dirLama = System.getProperty("user.dir")
        System.setProperty("user.dir", folder.path)
        DatabaseHelper.openFor("produksi@toko.id")
        try {
            val d = DatabaseHelper.database
            d.stockDao().gerakStok("KAIN", "TK", 20.0)
            ProductionUnitSync.deductStockForMaterial("KAIN", 8.0, "TK")
            ProductionUnitSync.restoreStockForMaterial("KAIN", 3.0, null)
            // Worked: 20 − 8 + 3 = 15. The restore with a null location is expected to land on the
            // only row, TK.
            assertEquals(15.0, d.stockDao().selectByKode("KAIN").single().qty)

            d.barangUnitDao().upsert(BarangUnitEntity(id = "R1", kodeBarang = "KAIN", barcode = "R1", stok = 30.0, status = "WIP"))
            ProductionUnitSync.consumeUnit("R1")
            val roll = d.barangUnitDao().selectById("R1")!!
            // Consuming the roll is expected to mark it HABIS and set its stock to 0.
            assertEquals("HABIS" to 0.0, roll.status to roll.stok)
        } finally {
            // Run in finally so that a failed assertion still leaves no open database and restores
            // user.dir.
            DatabaseHelper.tutupUntukGantiFile()
            System.setProperty("user.dir", dirLama)
        }
    }
}
