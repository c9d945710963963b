/*
 * Imports from an old SQL Server database into the local database. A SQL script written into the
 * working folder serves as the source, and DataImporterTest runs both the full master import and
 * the filtered history import. The fields must be set up in order. The temp folder becomes
 * user.dir and the settings are reloaded. Then the script is written and the reader connects. The
 * init block then opens the local database for one account. Teardown reverses each step and
 * deletes the folder.
 */
package snr.keikopos.import_data

import java.io.File
import java.nio.file.Files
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
 * Impor dari database program lama. Sumbernya skrip `sqlserver-stand-in/LAMA.sql` di folder kerja,
 * yang dibuka stand-in SQL Server (H2 mode MSSQLServer) lewat DriverManager, jadi SqlServerReader
 * dan query aslinya yang dipakai.
 */
class DataImporterTest {
    /**
     * The working directory before the test, restored in tutup so that later tests see the real
     * one.
     */
    private val folderAsli = System.getProperty("user.dir")
    /**
     * Field initialisers run in order, so this happens before the reader below connects. Reloading
     * PenyimpanPengaturan makes the settings read from the new folder.
     */
    private val folder = Files.createTempDirectory("impor").toFile().also {
        System.setProperty("user.dir", it.path)
        PenyimpanPengaturan.muatUlang()
    }
    /**
     * buatSumber must run before connect, because the connection opens the script under the
     * working folder. It also relies on folder, which is already set.
     */
    private val reader = SqlServerReader("localhost", "LAMA", "sa", 1433, "").also { buatSumber(); it.connect() }

    /**
     * Runs after all field initialisers, so the local database is opened inside the temp folder.
     */
    init {
        DatabaseHelper.openFor("impor@toko")
    }

    /**
     * Closes the reader and the local database before restoring user.dir and deleting the folder.
     * Deleting first could fail while the files are still open.
     */
    @AfterTest
    fun tutup() {
        reader.close()
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", folderAsli)
        PenyimpanPengaturan.muatUlang()
        folder.deleteRecursively()
    }

    /**
     * The script holds edge cases the tests rely on. These are a Jenis row with an empty code, a
     * Barang code with spaces around it, and selling prices stored as text with comma thousands.
     * There are lower-case locations, a supplier code with a leading space, and duplicate,
     * zero-qty and unknown-location purchase rows. There is also a purchase with no rows, one
     * outside the date range, and a sales return whose customer is not in the master.
     */
    private fun buatSumber() = File(folder, "sqlserver-stand-in/LAMA.sql").apply { parentFile.mkdirs() }.writeText("""
        CREATE TABLE Jenis (Kode VARCHAR(10), Nama VARCHAR(40)); INSERT INTO Jenis VALUES ('MKN', 'Makanan'), ('', 'tanpa kode');
        CREATE TABLE Lokasi (Kode VARCHAR(10), Nama VARCHAR(40)); INSERT INTO Lokasi VALUES ('tk', 'Toko'), ('gd', 'Gudang');
        CREATE TABLE Barang (KodeBrg VARCHAR(20), Barcode VARCHAR(20), NamaBrg VARCHAR(60), Jenis VARCHAR(10), Satuan VARCHAR(10),
            HPP MONEY, HBeli MONEY, HJual VARCHAR(20), Supplier VARCHAR(10), Berat FLOAT, Harga_G VARCHAR(20), Harga_GS MONEY, Harga_DO MONEY);
        INSERT INTO Barang VALUES (' B1 ', '899', 'Roti', 'MKN', 'PCS', 900, 950, '1,250.5', 'S1', 0.2, '1,200', 0, NULL),
            ('B2', NULL, 'Susu', 'MKN', 'KTK', 4000, 4000, '5000', 'S2', 0.25, NULL, 4800, 0);
        CREATE TABLE BarangMultiHarga (KodeBrg VARCHAR(20), Satuan VARCHAR(10), Qty FLOAT, Harga MONEY);
        INSERT INTO BarangMultiHarga VALUES ('B1', 'DUS', 12, 14000), ('B2', 'PAK', 0, 27000);
        CREATE TABLE Customer (Kode VARCHAR(10), Nama VARCHAR(40), Alamat VARCHAR(60), Telp VARCHAR(20), Tipe VARCHAR(5));
        INSERT INTO Customer VALUES ('C1', 'Budi', NULL, NULL, 'G'), ('C2', 'Sari', 'Jl. Mawar 2', '0812', 'GS');
        CREATE TABLE Supplier (Kode VARCHAR(10), Nama VARCHAR(40), Alamat VARCHAR(60), Telp VARCHAR(20));
        INSERT INTO Supplier VALUES ('S1', 'Pabrik', NULL, NULL), ('S2', 'Agen Susu', NULL, '021');
        CREATE TABLE Stok (KodeBrg VARCHAR(20), Lokasi VARCHAR(10), Qty FLOAT); INSERT INTO Stok VALUES ('B1', 'tk', 7), ('B2', 'gd', 3);
        CREATE TABLE BeliHead (NoFaktur VARCHAR(20), TglFaktur DATETIME, JTempo DATETIME, Supplier VARCHAR(10), Total MONEY, Discount MONEY,
            PPN MONEY, Bayar MONEY, Sisa MONEY, Sisa_Faktur MONEY, Lunas BIT, Disc_Akhir MONEY);
        INSERT INTO BeliHead VALUES ('F1', '2026-02-01 10:00:00', NULL, ' S1', 6000, 0, NULL, 6000, 0, NULL, 1, NULL),
            ('F2', '2026-02-02', NULL, 'S1', 100, 0, 0, 0, 100, 100, 0, 0), ('F3', '2025-12-31', NULL, 'S1', 1, 0, 0, 0, 1, 1, 0, 0);
        CREATE TABLE BeliDetail (NoFak VARCHAR(20), Idx INT, TglFak DATETIME, KodeBrg VARCHAR(20), HPP MONEY, Discount MONEY, Qty FLOAT,
            SubTotal MONEY, SubDiscount MONEY, Lokasi VARCHAR(10));
        INSERT INTO BeliDetail VALUES ('F1', 1, '2026-02-01', 'B1', 1000, 0, 2, 2000, 0, 'TK'), ('F1', 1, '2026-02-01', 'B1', 1000, 0, 3, 3000, 0, 'TK'),
            ('F1', 2, '2026-02-01', 'B1', 1000, 0, 0, 0, 0, 'XX'), ('F1', 3, '2026-02-01', 'B1', 1000, 0, 1, 1000, 0, 'XX'),
            ('F3', 1, '2025-12-31', 'B1', 1, 0, 1, 1, 0, 'TK');
        CREATE TABLE ReturJualHead (NoTrx VARCHAR(20), Tanggal DATETIME, Kode_Customer VARCHAR(10), Nama_Customer VARCHAR(40), Nominal MONEY,
            Metode VARCHAR(10), Jual_ID VARCHAR(20));
        INSERT INTO ReturJualHead VALUES ('RJ1', '2026-03-01', 'C1', 'Budi', 2500, 'TUNAI', 'J1'), ('RJ2', '2026-03-02', 'C9', 'Tamu', 5000, 'TUNAI', 'J2');
        CREATE TABLE ReturJual (NoTrx VARCHAR(20), Idx INT, Tanggal DATETIME, KodeBrg VARCHAR(20), NamaBrg VARCHAR(60), Qty FLOAT, Harga MONEY,
            SubHarga MONEY, SubHPP MONEY, Keterangan VARCHAR(60), Lokasi VARCHAR(10));
        INSERT INTO ReturJual VALUES ('RJ1', 1, '2026-03-01', 'B1', 'Roti', 2, 1250, 2500, 1800, 'rusak', 'TK'),
            ('RJ2', 1, '2026-03-02', 'B2', 'Susu', 1, 5000, 5000, 4000, NULL, 'GD');
        CREATE TABLE ReturBeliHead (NoTrx VARCHAR(20), Tanggal DATETIME, Kode_Supplier VARCHAR(10), Nama_Supplier VARCHAR(40), Nominal MONEY,
            Metode VARCHAR(10), Beli_ID VARCHAR(20));
        INSERT INTO ReturBeliHead VALUES ('RB1', '2026-03-03', 'S1', 'Pabrik', 1000, 'TUNAI', 'F1'), ('RB2', '2026-03-04', 'S2', 'Agen Susu', 4000, 'TUNAI', NULL);
        CREATE TABLE ReturBeli (NoTrx VARCHAR(20), Idx INT, Tanggal DATETIME, KodeBrg VARCHAR(20), NamaBrg VARCHAR(60), Qty FLOAT, HPP MONEY,
            SubHPP MONEY, Keterangan VARCHAR(60), Lokasi VARCHAR(10));
        INSERT INTO ReturBeli VALUES ('RB1', 1, '2026-03-03', 'B1', 'Roti', 1, 1000, 1000, 'kemasan', 'TK'),
            ('RB2', 1, '2026-03-04', 'B2', 'Susu', 1, 4000, 4000, NULL, 'GD');
    """.trimIndent())

    @Test
    fun masterDanStokDipetakanKeTabelLokal() = runBlocking {
        // importAll gets a progress callback that is ignored here.
        val hasil = DataImporter(reader).importAll {}
        // The counts follow the script. Only one Jenis is kept, because the empty-code row is
        // dropped. Both multi-price rows are kept, including the one with qty 0. Two
        // customer-price rows match the two nonzero, non-null Harga_G and Harga_GS values.
        assertEquals(DataImporter.ImportResult(jenis = 1, lokasi = 2, barang = 2, barangMultiHarga = 2, tipeHarga = 3,
            barangHargaCustomer = 2, customer = 2, supplier = 2, stock = 2), hasil)
        val db = DatabaseHelper.database
        val b = db.satu<BarangEntity>("SELECT * FROM Barang WHERE kode = ?", "B1")!!
        // The text "1,250.5" is parsed with the comma as a thousands separator, giving 1250.5. hpp
        // takes HPP (900), not HBeli (950). The padded code " B1 " is found as "B1", so codes are
        // trimmed.
        assertEquals(listOf(1250.5, 900.0), listOf(b.h_jual, b.hpp))
        // The customer price id joins the item code and the price type with "|". The value comes
        // from the text "1,200", giving 1200.
        assertEquals(1200.0, db.satu<BarangHargaCustomerEntity>("SELECT * FROM BarangHargaCustomer WHERE id = ?", "B1|G")?.harga)
        // Stock location "tk" is stored upper case, so it is looked up as "TK".
        assertEquals(7.0, db.satu<StockEntity>("SELECT * FROM Stock WHERE kode = ? AND lokasi = ?", "B1", "TK")?.qty)
    }

    @Test
    fun historyDisaringDigabungDanDiberiAwalan() = runBlocking {
        // Imports every section, prefixes the transaction numbers with "LAMA" and keeps only
        // documents inside the date range. It returns a text report that is checked below.
        val teks = DataImporter(reader).importTerpilih(ImportOpsi(ImportOpsi.semuaBagian(), "LAMA", "2026-01-01", "2026-10-01")) {}
        val db = DatabaseHelper.database
        val detail = db.daftar<BeliDetailEntity>("SELECT * FROM BeliDetail ORDER BY idx")
        // Idx 1 kembar digabung (2 + 3), idx 2 qty nol dibuang, lokasi XX tak dikenal menjadi TK.
        assertEquals(listOf(Triple(1, 5.0, "TK"), Triple(3, 1.0, "TK")), detail.map { Triple(it.idx, it.qty, it.lokasi) })
        // The prefix is joined with a dash, so F1 becomes "LAMA-F1".
        assertEquals(setOf("LAMA-F1"), detail.map { it.noTrx }.toSet())
        // The source supplier " S1" is stored trimmed.
        assertEquals("S1", db.satu<BeliHeadEntity>("SELECT * FROM BeliHead WHERE noTrx = ?", "LAMA-F1")?.supplier)
        // F2 tanpa detail dilewati, F3 di luar rentang tanggal.
        assertNull(db.satu<BeliHeadEntity>("SELECT * FROM BeliHead WHERE noTrx = ?", "LAMA-F2"))
        assertNull(db.satu<BeliHeadEntity>("SELECT * FROM BeliHead WHERE noTrx = ?", "LAMA-F3"))
        // The report counts each cleanup: one zero-qty row dropped, one duplicate merged and one
        // note without rows skipped.
        assertTrue("Qty dibuang 1, detail kembar digabung 1, nota tanpa detail 1" in teks, teks)
        // Two rows had the unknown location XX. The zero-qty row is counted here too, so locations
        // are counted before zero-qty rows are dropped.
        assertTrue("XX 2" in teks, teks)
        // The purchase total is 1 note with 2 rows after merging. Both sales returns are imported
        // even though one has an unknown customer.
        assertTrue("beli 1 nota/2 baris, retur jual 2/2, retur beli 2/2" in teks, teks)
        // The unknown customer is reported by code as a warning and does not stop the import.
        assertTrue("Customer tidak ada di master: C9" in teks, teks)
    }
}
