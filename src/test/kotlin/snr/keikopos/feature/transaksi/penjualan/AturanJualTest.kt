/*
 * Tests the cashier's sale rules through view models from TokoUji, along with pure checks on
 * PenjualanState and caraBayarNota. Whenever a setting on TokoUji.sesi changes, the test builds a
 * new view model to exercise it. A scan that breaks a rule leaves the cart empty, or raises a
 * confirmation flag instead of adding the line.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.feature.transaksi.penjualan.ui.onCustomerKodeChange
import snr.keikopos.models.JualDetailModel

/** Aturan harga, stok, potongan dan pembayaran yang dipakai layar kasir. */
class AturanJualTest {
    /**
     * Opened per test instance and closed in tutup, so each test starts from TokoUji's initial
     * data.
     */
    private val db = TokoUji.buka()

    @AfterTest
    fun tutup() = TokoUji.tutup()

    @Test
    fun hargaTerendahDanHargaBertingkat() {
        val vm = TokoUji.vm()
        // 14,000 is below B1's lowest price of 15,000.
        vm.scan("B1", harga = "14000")
        assertTrue(vm.state.cartItems.isEmpty())       // di bawah harga terendah (15.000) ditolak

        TokoUji.sesi.sellBelowLowest = true
        // Built after sellBelowLowest is switched on, so the same scan is accepted at 14,000.
        val bebas = TokoUji.vm()
        bebas.scan("B1", harga = "14000")
        assertEquals(14000.0, bebas.state.cartItems.single().harga)

        // 12 pcs Kopi mencapai ambang DUS (isi 10): harga per pcs turun ke 1.800.
        db.barangMultiPriceDao().upsert(BarangMultiPriceEntity(id = "B2-PAK", kodeBarang = "B2", satuan = "PAK", qty = 5.0, harga = 1900.0))
        val tier = TokoUji.vm()
        tier.scan("B2", qty = "12")
        assertEquals(1800.0, tier.state.cartItems.single().harga)
        assertEquals(21600.0, tier.state.subtotal)
        // Diubah ke 6 pcs: harga naik lagi ke ambang PAK (isi 5), bukan tetap harga DUS.
        tier.openEditItem(0); tunggu { tier.state.isEditItemVisible }
        // The edit qty is set directly on the state before saving. At 6 pcs only the PAK threshold
        // of 5 is reached, so the price goes back up to 1,900.
        tier.state = tier.state.copy(editQtyInput = "6"); tier.saveEditItem()
        assertEquals(1900.0, tier.state.cartItems.single().harga)
    }

    @Test
    fun aturanStokKosongDariSesi() {
        val tolak = TokoUji.vm()
        // B1 has 10 in stock, so 11 is rejected under the default setting.
        tolak.scan("B1", qty = "11")
        assertTrue(tolak.state.cartItems.isEmpty())

        // With "WARNING" the scan asks first, and the line is added only after
        // jawabStokKosong(true).
        TokoUji.sesi.jualStokKosong = "WARNING"
        val tanya = TokoUji.vm()
        tanya.scan("B1", qty = "11")
        assertTrue(tanya.state.showStokKosongConfirm && tanya.state.cartItems.isEmpty())
        tanya.jawabStokKosong(true)
        assertEquals(listOf(11.0), tanya.state.cartItems.map { it.qty })
    }

    @Test
    fun totalPpnChargeDanKembalian() {
        val baris = listOf(
            JualDetailModel(kodeBarang = "A", qty = 2.0, harga = 50000.0, subTotal = 100000.0, bkp = 1),
            JualDetailModel(kodeBarang = "B", qty = 1.0, harga = 20000.0, subTotal = 20000.0, subDiscount = 0.0, bkp = 0),
        )
        val s = PenjualanState(cartItems = baris, discAkhirInput = "10000", tipePpn = "EXCLUDED", ppnRate = 11.0,
            metodeBayar = MetodeBayarJual.KARTU_KREDIT, chargePersenInput = "2", cardInput = "100000", cashInput = "30000")
        // 100,000 + 20,000 − 10,000 = 110,000.
        assertEquals(110000.0, s.grandTotal)           // 120.000 - potongan akhir 10.000
        // The DPP is the BKP line's 100,000, not reduced by the final discount: 11% = 11,000.
        assertEquals(11000.0, s.ppnAmount)             // 11% dari DPP barang BKP saja (100.000)
        // 110,000 + 11,000 = 121,000, and 2% of that is 2,420.
        assertEquals(2420.0, s.chargeKartu)            // 2% dari 121.000
        assertEquals(123420.0, s.totalBayar)
        // Paid 100,000 card + 30,000 cash = 130,000, minus 123,420 = 6,580 change.
        assertEquals(6580.0, s.kembali)
        assertEquals(0.0, s.copy(metodeBayar = MetodeBayarJual.TUNAI).chargeKartu)
    }

    @Test
    fun bayarKurangHanyaUntukPelangganTerdaftar() {
        val vm = TokoUji.vm()
        // 2 × 15,000 = 30,000 against 10,000 cash, so the note is underpaid.
        vm.scan("B1", qty = "2")
        vm.onCashInputChange("10000")
        vm.simpan()
        assertFalse(vm.state.showUnderpaidConfirmation)  // pelanggan umum: ditolak
        assertEquals(1, vm.state.cartItems.size)

        vm.onCustomerKodeChange("C1"); vm.addCustomerFromKodeInput()
        tunggu { vm.state.customerModel != null }
        val nota = vm.state.noTrx
        vm.simpan()
        assertTrue(vm.state.showUnderpaidConfirmation)
        // confirmUnderpaid may return a job; join waits for the save before the database is read.
        kotlinx.coroutines.runBlocking { vm.confirmUnderpaid()?.join() }
        val head = db.jualDao().selectHeadByNoTrx(nota)!!
        assertEquals(0, head.lunas)
        // 30,000 − 10,000 = 20,000 stays open on the note and goes to the customer saldo.
        assertEquals(20000.0, head.sisa)
        assertEquals(20000.0, db.customerDao().selectByKode("C1")!!.saldo)
    }

    @Test
    fun caraBayarNota() {
        assertEquals(CaraBayarNota.TUNAI, caraBayarNota("tunai", 50000.0, 0.0, 0.0))
        assertEquals(CaraBayarNota.MIX, caraBayarNota(null, 50000.0, 20000.0, 0.0))
        assertEquals(CaraBayarNota.DEBET_QRIS, caraBayarNota("non_tunai", 50000.0, 50000.0, 0.0))
        assertEquals(CaraBayarNota.PIUTANG, caraBayarNota("kredit", 0.0, 0.0, 0.0))
        assertEquals(30000.0, snr.keikopos.feature.transaksi.penjualan.logic.NotaPembayaran.tunaiMasukLaci(100000.0, 20000.0, 0.0, 50000.0))
    }
}
