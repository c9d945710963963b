/*
 * Drives PecahStockViewModel in the screen's order: look up the source by code, set its qty, look
 * up the result item, set its qty, then save. It checks stock per location through TokoStokUji.
 * Flipping the deleted flag on the dao reverses both stock movements, and clearing it applies them
 * again.
 */
package snr.keikopos.feature.transaksi.pecah_stock

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.feature.transaksi.transfer_stock.TokoStokUji

/** Pecah stok lewat ViewModel layar: 2 SAK beras dipecah jadi 100 bungkus; hapus/pulihkan membalik stok. */
class PecahStockTest {
    private val toko = TokoStokUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun pecahSumberKeluarHasilMasukDenganHppAlokasi() {
        toko.db.barangDao().upsert(BarangEntity(kode = "BRS1", nama = "Beras 1/2 kg", satuan = "BKS", hpp = 5000.0))
        val vm = PecahStockViewModel(toko.switcher, SessionManager.getInstance())
        // BRS is not created here; it starts with 20 at TK, as the check after deletion shows.
        vm.updateKodeSumberInput("BRS"); vm.cariSumberBarang()
        vm.updateQtySumberInput("2")
        vm.updateKodeHasilInput("BRS1"); vm.cariHasilBarang()
        vm.updateQtyHasilInput("100")
        // 2 units × 60,000 gives 120,000, so the source carries a cost of 60,000 per unit.
        assertEquals(120000.0, vm.totalNilaiSumber)
        // The whole source value is spread over the result qty, 120,000 ÷ 100 = 1,200, instead of
        // the 5,000 stored on BRS1.
        assertEquals(1200.0, vm.state.hasilList.single().hpp)   // 2 × 60.000 ÷ 100
        vm.save()

        assertEquals(true, vm.state.showSuccessModal)
        // The source drops 20 − 2 = 18 and the result rises to 100, both at location TK.
        assertEquals(mapOf("TK" to 18.0), toko.stok("BRS"))
        assertEquals(mapOf("TK" to 100.0), toko.stok("BRS1"))

        val dao = toko.db.pecahStockDao()
        // Only the flag is set here, yet stock moves back: BRS returns to 20 and BRS1 to 0;
        // setting it to 0 brings 18 and 100 back.
        dao.setDeleted(vm.state.noTrx, 1)
        assertEquals(20.0 to 0.0, toko.stok("BRS")["TK"] to toko.stok("BRS1")["TK"])
        dao.setDeleted(vm.state.noTrx, 0)
        assertEquals(18.0 to 100.0, toko.stok("BRS")["TK"] to toko.stok("BRS1")["TK"])
    }
}
