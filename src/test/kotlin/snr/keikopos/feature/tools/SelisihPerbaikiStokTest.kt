package snr.keikopos.feature.tools

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.transfer_stock.TokoStokUji

/** Selisih stok (buku vs aplikasi, minus) dan perbaikan stok barang dari jumlah stok variannya. */
class SelisihPerbaikiStokTest {
    private val toko = TokoStokUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun selisihDanMinusTerdeteksiVarianDiperbaiki() {
        val db = toko.db
        // Stok awal uji tanpa riwayat: selisih buku 20 / 50; transfer tidak menambah selisih, minus terdeteksi.
        db.stockDao().transferStok("BRS", "TK", "GD", 25.0)
        val selisih = muatSelisihStok(db).associateBy { it.kode }
        assertEquals(20.0, selisih.getValue("BRS").selisih)
        assertEquals(listOf("TK (-5)"), selisih.getValue("BRS").lokasiMinus)

        db.barangVarianDao().upsert(BarangVarianEntity(id = "V1", kodeBarang = "GLA", stok = 30.0))
        val issues = periksaStok(db, setOf("GLA"))
        assertEquals(listOf(IssueSeverity.ERROR, IssueSeverity.INFO), issues.map { it.severity })
        perbaikiStok(db, issues)
        assertEquals(mapOf("TK" to 30.0), toko.stok("GLA"))
        assertEquals(listOf(IssueSeverity.INFO), periksaStok(db, setOf("GLA")).map { it.severity })
    }
}
