/*
 * Calls StockOpnameViewModel directly without waiting, so each call must finish before it returns;
 * the assertions read stock and the opname table from TokoStokUji's database.
 */
package snr.keikopos.feature.transaksi.stock_opname

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.transaksi.transfer_stock.TokoStokUji

/** Stock opname lewat ViewModel layar: stok lokasi jadi hasil hitung, selisih dicatat, hapus membaliknya. */
class StockOpnameTest {
    private val toko = TokoStokUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun opnameMenyetelStokDanMencatatSelisih() {
        val vm = StockOpnameViewModel(toko.switcher, SessionManager.getInstance())
        vm.cariBarang("BRS")
        // The lookup shows the 20 seeded at TK.
        assertEquals(20.0, vm.state.barang?.stok)
        vm.onQtyFisikChange("17")
        vm.tambahBaris()
        // Stok bergerak sebelum disimpan (mis. ada penjualan): selisih dihitung dari stok saat simpan.
        toko.db.stockDao().gerakStok("BRS", "TK", -2.0)
        vm.simpan()

        assertEquals(mapOf("TK" to 17.0), toko.stok("BRS"))
        val baris = toko.db.stockOpnameDao().selectAll("0000", "9999").single()
        // Stock was 18 at save time and 17 was counted: selisih 17 − 18 = −1, and −1 × hpp 60000 =
        // −60000.
        assertEquals(listOf(18.0, 17.0, -1.0, -60000.0), listOf(baris.sebelum, baris.sekarang, baris.selisih, baris.subTotal))

        vm.toggleHistory()
        // Deleting puts back the 18 that stood at save time, not the 20 seen when the row was
        // added; restoring sets 17 again.
        vm.hapusHistory(vm.state.history.single())
        assertEquals(mapOf("TK" to 18.0), toko.stok("BRS"))
        vm.pulihkanHistory(vm.state.history.single())
        assertEquals(mapOf("TK" to 17.0), toko.stok("BRS"))
    }
}
