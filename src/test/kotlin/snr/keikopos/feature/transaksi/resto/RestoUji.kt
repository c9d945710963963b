/*
 * Builds the restaurant test store. buka opens a database in a new temp folder with two menu
 * items, their stock at TK and two tables, then sets the session and kitchen printer names. tutup
 * closes the database. stok and cetakan let tests read stock and printed output.
 */
package snr.keikopos.feature.transaksi.resto

import java.nio.file.Files
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.stubs.PerangkatStandIn

/**
 * Resto uji di folder sementara: Nasi Goreng (N1, 20.000, stok 10 di TK) dan Es Teh (E1, 5.000,
 * stok 20), meja 01 dan 02; sesi kasir di TK, printer struk "Struk Uji", printer dapur "Dapur Uji".
 */
internal object RestoUji {
    const val STRUK = "Struk Uji"
    const val DAPUR = "Dapur Uji"

    fun buka(): KeikoDatabase {
        System.setProperty("user.dir", Files.createTempDirectory("resto").toString())
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        val db = DatabaseHelper.openFor("resto@toko.uji")
        db.barangDao().upsert(BarangEntity(kode = "N1", nama = "Nasi Goreng", satuan = "PRS", hpp = 12000.0, h_jual = 20000.0))
        db.barangDao().upsert(BarangEntity(kode = "E1", nama = "Es Teh", satuan = "GLS", hpp = 1000.0, h_jual = 5000.0))
        db.stockDao().gerakStok("N1", "TK", 10.0)
        db.stockDao().gerakStok("E1", "TK", 20.0)
        db.mejaDao().upsert(MejaEntity(id = "M1", nomor = "01"))
        db.mejaDao().upsert(MejaEntity(id = "M2", nomor = "02"))
        with(SessionManager.getInstance()) { lokasi = "TK"; printerName = STRUK; printerWidth = "58"; userId = "kasir" }
        // The kitchen printer is set through AppSettingService, while the receipt printer is set
        // on the session.
        AppSettingService().kitchenPrinterName = DAPUR
        return db
    }

    fun tutup() = DatabaseHelper.tutupUntukGantiFile()

    /**
     * Sums qty over the item's stock rows at TK. Starting from 10 with one portion sold, it reads
     * 9.
     */
    fun stok(db: KeikoDatabase, kode: String): Double =
        db.stockDao().selectByKode(kode).filter { it.lokasi == "TK" }.sumOf { it.qty }

    fun cetakan(printer: String): String =
        PerangkatStandIn.berkas(printer).takeIf { it.isFile }?.readText(Charsets.ISO_8859_1).orEmpty()
}
