/*
 * Sets up a throwaway store for report tests. Init redirects user.dir to a temp folder, reloads
 * settings and opens the database there, then sets the session user and company. It seeds masters,
 * opening stock, one purchase, two sales, a daily cash record and balanced journals. tutup undoes
 * this in reverse order. Because it changes the user.dir property, the SessionManager singleton
 * and DatabaseHelper, only one instance should be live at a time, and every instance must be
 * closed with tutup.
 */
package snr.keikopos.feature.laporan

import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.models.PerusahaanModel

/**
 * Toko uji laporan (folder kerja sementara): Gula B1 (SEMBAKO, HPP 12.000) dan Kopi B2 (MINUMAN,
 * HPP 1.500) dari pemasok S1; 1 Maret: beli 10 Gula (120.000 tunai, PPN 13.200) dan nota J1 Ani
 * 2 Gula + 1 Kopi (32.000 tunai, PPN 3.300); 2 Maret: nota J2 2 Kopi (4.000 QRIS). Semua oleh
 * "kasir"; modal 100.000 dan setoran 130.000 tanggal 1. Jurnal: modal 500.000 (28 Feb), penjualan
 * J1 dan HPP-nya, pembelian.
 */
class TokoLaporanUji {
    /**
     * A new temp directory per instance keeps each test's database files apart.
     */
    private val folder = Files.createTempDirectory("laporan").toFile()
    /**
     * Saved so that tutup can put the property back.
     */
    private val userDirLama = System.getProperty("user.dir")
    val db: KeikoDatabase

    init {
        // Set before the settings reload and the database open that follow, so both work inside
        // the temp folder.
        System.setProperty("user.dir", folder.path)
        PenyimpanPengaturan.muatUlang()
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        db = DatabaseHelper.openFor("laporan@toko.uji")
        // Every seeded purchase, sale and daily record uses userId "kasir", so the recap for this
        // user picks them all up.
        SessionManager.getInstance().userId = "kasir"
        runBlocking { SessionManager.getInstance().replacePerusahaan(listOf(PerusahaanModel("P1", "Toko Uji", pkp = 1))) }
        db.upsert(SupplierEntity("S1", "PT Sumber"))
        db.upsert(CustomerEntity("C1", "Ani", tipe = "MEMBER"))
        db.barangDao().upsert(BarangEntity(kode = "B1", nama = "Gula", jenis = "SEMBAKO", satuan = "PCS", hpp = 12000.0, h_jual = 15000.0, supplier = "S1"))
        db.barangDao().upsert(BarangEntity(kode = "B2", nama = "Kopi", jenis = "MINUMAN", satuan = "PCS", hpp = 1500.0, h_jual = 2000.0, supplier = "S1"))
        // Opening stock of 8 and 7 at location TK is written straight to the stock rows. The
        // purchase and sale rows below are added with plain upsert and insert calls, not
        // gerakStok.
        db.stockDao().gerakStok("B1", "TK", 8.0)
        db.stockDao().gerakStok("B2", "TK", 7.0)
        // Total = 10 × 12,000 = 120,000. Bayar equals total, which matches lunas = 1.
        db.upsert(BeliHeadEntity(noTrx = "P1", tanggal = "2025-03-01 08:00:00", supplier = "S1", namaSupplier = "PT Sumber", lokasi = "TK",
            total = 120000.0, bayar = 120000.0, ppn = 13200.0, lunas = 1, metodeBayar = "TUNAI", userId = "kasir"))
        db.upsert(BeliDetailEntity(noTrx = "P1", tanggal = "2025-03-01 08:00:00", kodeBarang = "B1", namaBarang = "Gula", hpp = 12000.0,
            qty = 10.0, subTotal = 120000.0, lokasi = "TK"))
        // Total = 2 × 15,000 + 1 × 2,000 = 32,000. Bayar 50,000 minus change 18,000 leaves 32,000
        // in cash.
        jual("J1", "2025-03-01 10:00:00", "C1", "Ani", 32000.0, bayar = 50000.0, change = 18000.0, ppn = 3300.0,
            d = listOf(detail("J1", "B1", "Gula", 15000.0, 2.0, 12000.0), detail("J1", "B2", "Kopi", 2000.0, 1.0, 1500.0)))
        // Sold with no customer and paid fully non-cash: nonTunai = bayar = 2 × 2,000 = 4,000,
        // with no change.
        jual("J2", "2025-03-02 11:00:00", null, null, 4000.0, bayar = 4000.0, nonTunai = 4000.0, metode = "qris", bank = "BCA01 - EDC Toko",
            d = listOf(detail("J2", "B2", "Kopi", 2000.0, 2.0, 1500.0)))
        // The id joins the date without dashes and the user. Modal is 100,000 and setoran is
        // 130,000.
        db.dailyUserDao().upsert(snr.keikopos.db.entities.DailyUserEntity("20250301kasir", "2025-03-01", "kasir", 100000.0, 130000.0))
        // The accounts are upserted before the journals below refer to their codes.
        listOf("1111011001" to "Kas", "1111031001" to "Persediaan Barang", "3111011001" to "Modal", "4411011001" to "Penjualan",
            "5511011001" to "Harga Pokok Penjualan").forEach { (k, n) -> db.akunDao().upsert(AkunEntity(kodeAkun = k, nama = n)) }
        // Each journal balances. In JU2 the HPP is 2 × 12,000 + 1 × 1,500 = 25,500, and JU3
        // mirrors the purchase total of 120,000.
        jurnal("JU1", "2025-02-28", "1111011001" to 500000.0, "3111011001" to -500000.0)
        jurnal("JU2", "2025-03-01", "1111011001" to 32000.0, "4411011001" to -32000.0, "5511011001" to 25500.0, "1111031001" to -25500.0)
        jurnal("JU3", "2025-03-01", "1111031001" to 120000.0, "1111011001" to -120000.0)
    }

    /**
     * SubTotal = harga × qty, for example 2 × 15,000 = 30,000. The date is filled in later by
     * jual.
     */
    private fun detail(nota: String, kode: String, nama: String, harga: Double, qty: Double, hpp: Double) =
        JualDetailEntity(noTrx = nota, kodeBarang = kode, namaBarang = nama, harga = harga, qty = qty, hpp = hpp, subTotal = harga * qty, lokasi = "TK")

    private fun jual(
        nota: String, tanggal: String, customer: String?, nama: String?, total: Double, bayar: Double, change: Double = 0.0,
        nonTunai: Double = 0.0, metode: String = "tunai", bank: String? = null, ppn: Double = 0.0, d: List<JualDetailEntity>,
    ) {
        // DPP is worked back from PPN at 11%, for example 3,300 / 0.11 = 30,000. When ppn is 0,
        // dpp, rate and amount all stay null.
        db.jualDao().upsertHead(JualHeadEntity(noTrx = nota, tanggal = tanggal, customer = customer, namaCustomer = nama, lokasi = "TK",
            total = total, bayar = bayar, nonTunai = nonTunai, change = change, sisa = 0.0, metodeBayar = metode, bank = bank, userId = "kasir",
            dpp = if (ppn > 0) ppn / 0.11 else null, ppnRate = if (ppn > 0) 11.0 else null, ppnAmount = if (ppn > 0) ppn else null))
        // idx follows list position, and the head's tanggal is copied onto each detail, because
        // detail() leaves it unset.
        d.forEachIndexed { i, x -> db.jualDao().insertDetail(x.copy(idx = i, tanggal = tanggal)) }
    }

    /** Jurnal bertanggal [tanggal]; nilai positif = debet, negatif = kredit. */
    private fun jurnal(no: String, tanggal: String, vararg baris: Pair<String, Double>) = db.jurnalHeadDao().simpan(
        JurnalHeadEntity(id = no, jurnalNo = no, tanggal = "$tanggal 09:00:00", keterangan = no),
        baris.mapIndexed { i, (k, v) -> JurnalDetailEntity(jurnalNo = no, urutan = i, kodeAkun = k, debet = maxOf(v, 0.0), kredit = maxOf(-v, 0.0)) },
    )

    /**
     * The database is closed before user.dir is restored and the folder deleted, so its files are
     * shut before they are removed.
     */
    fun tutup() {
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }
}
