/*
 * Sells through TokoUji view models and checks stock per item, the stored note head and the
 * receipt text from TokoUji.struk. It also checks a PPN output report row built from the day's
 * sales, and a pending note that is resumed and then paid.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.laporan.ppn.susunPpnKeluaran
import snr.keikopos.models.PerusahaanModel

/** Satu penjualan dua barang dari layar kasir: stok turun di lokasi, nota tersimpan, struk tercetak. */
class PenjualanJualTest {
    private val db = TokoUji.buka()

    @AfterTest
    fun tutup() = TokoUji.tutup()

    @Test
    fun jualDuaBarangTunaiCetakStruk() {
        val vm = TokoUji.vm()
        // Captured before saving because a successful simpan clears the cart and starts a new note
        // number.
        val noNota = vm.state.noTrx
        vm.scan("B1", qty = "3")                       // kode barang
        // The barcode resolves to B2; 2 DUS × 10 = 20 pcs, priced at 1,800 each.
        vm.scan("899002", qty = "2", satuan = "DUS")   // barcode, satuan DUS isi 10
        assertEquals(listOf(3.0, 20.0), vm.state.cartItems.map { it.qty })
        // 3 × 15,000 + 20 × 1,800 = 81,000.
        assertEquals(45000.0 + 36000.0, vm.state.subtotal)

        vm.onDiscAkhirInputChange("1000")
        vm.onCashInputChange("100000")
        vm.simpan(isPrint = true)

        assertTrue(vm.state.showChangeModal)
        // 81,000 − 1,000 = 80,000, and 100,000 cash leaves 20,000 change.
        assertEquals(20000.0, vm.state.lastChange)
        assertTrue(vm.state.cartItems.isEmpty() && vm.state.noTrx != noNota)
        assertEquals(7.0, TokoUji.stok(db, "B1"))
        // B1 goes from 10 to 7 and B2 drops by 20 pcs to 30.
        assertEquals(30.0, TokoUji.stok(db, "B2"))
        val head = db.jualDao().selectHeadByNoTrx(noNota)!!
        assertEquals(80000.0, head.total)
        assertEquals(20000.0, head.change)

        val struk = TokoUji.struk()
        assertTrue("Gula 1kg" in struk && "Kopi Sachet" in struk && noNota in struk, struk)
        // The receipt formats amounts with dot thousand separators; the regex accepts any spacing
        // before them.
        assertTrue(Regex("TOTAL +80\\.000").containsMatchIn(struk) && Regex("Kembali +20\\.000").containsMatchIn(struk), struk)
    }

    @Test
    fun jualBerPpnMasukLaporanPpnKeluaran() {
        // Turns on PPN and a PKP company for this test only; the finally block resets both so
        // other tests run without PPN.
        PenyimpanPengaturan.simpan("ppn_flag", "1")
        PenyimpanPengaturan.simpan("tipe_ppn", "EXCLUDED")
        runBlocking { TokoUji.sesi.replacePerusahaan(listOf(PerusahaanModel("P1", "Toko PKP", pkp = 1, ppnVal = 11.0))) }
        try {
            val vm = TokoUji.vm()
            vm.scan("B1", qty = "4")
            // 4 × 15,000 = 60,000 DPP, plus 11% PPN of 6,600, makes 66,600, paid exactly.
            vm.onCashInputChange("66600")
            vm.simpan(isPrint = false)
            val hari = todayStr()
            val ppn = susunPpnKeluaran(RepositoryHelper.sumberDataLaporan.jualHeads(hari, hari), "")
            // Columns 3 to 6 of the single row hold DPP, rate, PPN and total, formatted with comma
            // separators.
            assertEquals(listOf("60,000", "11", "6,600", "66,600"), ppn.rows.single().subList(3, 7))
        } finally {
            PenyimpanPengaturan.simpan("ppn_flag", null)
            PenyimpanPengaturan.simpan("tipe_ppn", null)
            runBlocking { TokoUji.sesi.replacePerusahaan(emptyList()) }
        }
    }

    @Test
    fun pendingDanLanjutkan() {
        val vm = TokoUji.vm()
        vm.scan("B1", qty = "2")
        vm.simpan(pending = true)
        assertTrue(vm.state.cartItems.isEmpty())
        // Pending clears the cart but leaves B1 at its starting 10.
        assertEquals(10.0, TokoUji.stok(db, "B1"))   // nota pending tidak menggerakkan stok

        vm.openPendingList()
        tunggu { vm.state.isPendingVisible }
        val pending = vm.state.pendingList.single()
        // Joining waits until the pending note has been loaded back, keeping its original noTrx.
        runBlocking { vm.resumePending(pending)?.join() }
        assertEquals(listOf(2.0), vm.state.cartItems.map { it.qty })
        assertEquals(pending.noTrx, vm.state.noTrx)

        vm.onCashInputChange("30000")
        vm.simpan(isPrint = false)
        // 2 × 15,000 = 30,000, paid exactly; stock goes from 10 to 8, and the note is no longer
        // listed as pending.
        assertEquals(8.0, TokoUji.stok(db, "B1"))
        vm.openPendingList()
        tunggu { vm.state.isPendingVisible }
        assertTrue(vm.state.pendingList.isEmpty())
    }
}
