package snr.keikopos.import_data

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverManager
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.StockEntity

/**
 * Impor dari database program lama. Sumbernya berkas SQLite yang dilayani driver uji untuk URL
 * `jdbc:sqlserver:`, jadi SqlServerReader dan query
 * aslinya yang dipakai.
 */
class DataImporterTest {
    private val folderAsli = System.getProperty("user.dir")
    private val folder = Files.createTempDirectory("impor").toFile().also {
        System.setProperty("user.dir", it.path)
        PenyimpanPengaturan.muatUlang()
    }
    private val sumber = File(folder, "lama.db")
    private val driver = DriverUji(sumber.path).also { DriverManager.registerDriver(it) }
    private val reader = SqlServerReader("localhost", "LAMA", "sa", 1433, "").also { buatSumber(); it.connect() }

    init {
        DatabaseHelper.openFor("impor@toko")
    }

    @AfterTest
    fun tutup() {
        reader.close()
        DriverManager.deregisterDriver(driver)
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", folderAsli)
        PenyimpanPengaturan.muatUlang()
        folder.deleteRecursively()
    }

    private fun buatSumber() = DriverManager.getConnection("jdbc:sqlite:${sumber.path}").use { c ->
        c.createStatement().use { st ->
            listOf(
                "CREATE TABLE Jenis (Kode TEXT, Nama TEXT)", "INSERT INTO Jenis VALUES ('MKN', 'Makanan'), ('', 'tanpa kode')",
                "CREATE TABLE Lokasi (Kode TEXT, Nama TEXT)", "INSERT INTO Lokasi VALUES ('tk', 'Toko')",
                "CREATE TABLE Barang (KodeBrg TEXT, Barcode TEXT, NamaBrg TEXT, Jenis TEXT, Satuan TEXT, HPP REAL, HBeli REAL, HJual TEXT, " +
                    "Supplier TEXT, Berat REAL, Harga_G TEXT, Harga_GS REAL, Harga_DO REAL)",
                "INSERT INTO Barang VALUES (' B1 ', '899', 'Roti', 'MKN', 'PCS', 900, 950, '1,250.5', 'S1', 0.2, '1,200', 0, NULL)",
                "CREATE TABLE BarangMultiHarga (KodeBrg TEXT, Satuan TEXT, Qty REAL, Harga REAL)", "INSERT INTO BarangMultiHarga VALUES ('B1', 'DUS', 12, 14000)",
                "CREATE TABLE Customer (Kode TEXT, Nama TEXT, Alamat TEXT, Telp TEXT, Tipe TEXT)", "INSERT INTO Customer VALUES ('C1', 'Budi', NULL, NULL, 'G')",
                "CREATE TABLE Supplier (Kode TEXT, Nama TEXT, Alamat TEXT, Telp TEXT)", "INSERT INTO Supplier VALUES ('S1', 'Pabrik', NULL, NULL)",
                "CREATE TABLE Stok (KodeBrg TEXT, Lokasi TEXT, Qty REAL)", "INSERT INTO Stok VALUES ('B1', 'tk', 7)",
                "CREATE TABLE BeliHead (NoFaktur TEXT, TglFaktur TEXT, JTempo TEXT, Supplier TEXT, Total REAL, Discount REAL, PPN REAL, Bayar REAL, " +
                    "Sisa REAL, Sisa_Faktur REAL, Lunas INTEGER, Disc_Akhir REAL)",
                "INSERT INTO BeliHead VALUES ('F1', '2026-02-01 10:00:00.000', NULL, ' S1', 5000, 0, NULL, 5000, 0, NULL, 1, NULL), " +
                    "('F2', '2026-02-02', NULL, 'S1', 100, 0, 0, 0, 100, 100, 0, 0), ('F3', '2025-12-31', NULL, 'S1', 1, 0, 0, 0, 1, 1, 0, 0)",
                "CREATE TABLE BeliDetail (NoFak TEXT, Idx INTEGER, TglFak TEXT, KodeBrg TEXT, HPP REAL, Discount REAL, Qty REAL, SubTotal REAL, " +
                    "SubDiscount REAL, Lokasi TEXT)",
                "INSERT INTO BeliDetail VALUES ('F1', 1, '2026-02-01', 'B1', 1000, 0, 2, 2000, 0, 'TK'), ('F1', 1, '2026-02-01', 'B1', 1000, 0, 3, 3000, 0, 'TK'), " +
                    "('F1', 2, '2026-02-01', 'B1', 1000, 0, 0, 0, 0, 'XX'), ('F1', 3, '2026-02-01', 'B1', 1000, 0, 1, 1000, 0, 'XX'), " +
                    "('F3', 1, '2025-12-31', 'B1', 1, 0, 1, 1, 0, 'TK')",
            ).forEach { st.execute(it) }
        }
    }

    @Test
    fun masterDanStokDipetakanKeTabelLokal() = runBlocking {
        val hasil = DataImporter(reader).importAll {}
        assertEquals(DataImporter.ImportResult(jenis = 1, lokasi = 1, barang = 1, barangMultiHarga = 1, tipeHarga = 3,
            barangHargaCustomer = 1, customer = 1, supplier = 1, stock = 1), hasil)
        val db = DatabaseHelper.database
        val b = db.satu<BarangEntity>("SELECT * FROM Barang WHERE kode = ?", "B1")!!
        assertEquals(listOf(1250.5, 900.0), listOf(b.h_jual, b.hpp))
        assertEquals(1200.0, db.satu<BarangHargaCustomerEntity>("SELECT * FROM BarangHargaCustomer WHERE id = ?", "B1|G")?.harga)
        assertEquals(7.0, db.satu<StockEntity>("SELECT * FROM Stock WHERE kode = ? AND lokasi = ?", "B1", "TK")?.qty)
    }

    @Test
    fun historyBeliDisaringDigabungDanDiberiAwalan() = runBlocking {
        val teks = DataImporter(reader).importTerpilih(ImportOpsi(setOf(BagianImport.BELI), "LAMA", "2026-01-01", "2026-10-01")) {}
        val db = DatabaseHelper.database
        val detail = db.daftar<BeliDetailEntity>("SELECT * FROM BeliDetail ORDER BY idx")
        // Idx 1 kembar digabung (2 + 3), idx 2 qty nol dibuang, lokasi XX tak dikenal menjadi TK.
        assertEquals(listOf(Triple(1, 5.0, "TK"), Triple(3, 1.0, "TK")), detail.map { Triple(it.idx, it.qty, it.lokasi) })
        assertEquals(setOf("LAMA-F1"), detail.map { it.noTrx }.toSet())
        assertEquals("S1", db.satu<BeliHeadEntity>("SELECT * FROM BeliHead WHERE noTrx = ?", "LAMA-F1")?.supplier)
        // F2 tanpa detail dilewati, F3 di luar rentang tanggal.
        assertNull(db.satu<BeliHeadEntity>("SELECT * FROM BeliHead WHERE noTrx = ?", "LAMA-F2"))
        assertNull(db.satu<BeliHeadEntity>("SELECT * FROM BeliHead WHERE noTrx = ?", "LAMA-F3"))
        assertTrue("Qty dibuang 1, detail kembar digabung 1, nota tanpa detail 1" in teks, teks)
        assertTrue("XX 2" in teks, teks)
    }
}

/** Driver uji: URL SQL Server dilayani berkas SQLite [path]. */
private class DriverUji(private val path: String) : Driver by org.sqlite.JDBC() {
    override fun acceptsURL(url: String) = url.startsWith("jdbc:sqlserver:")

    override fun connect(url: String, info: Properties): Connection? {
        if (!acceptsURL(url)) return null
        // SQLite membaca ISNULL sebagai operator, jadi fungsi ISNULL(a, b) SQL Server dijalankan sebagai IFNULL.
        val c = DriverManager.getConnection("jdbc:sqlite:$path")
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Connection::class.java)) { _, m, args ->
            val a = args?.map { if (m.name == "prepareStatement" && it is String) it.replace("ISNULL(", "IFNULL(") else it }
            try { m.invoke(c, *(a?.toTypedArray() ?: emptyArray())) } catch (e: InvocationTargetException) { throw e.targetException }
        } as Connection
    }
}
