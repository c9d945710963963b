/*
 * Creates a sales order with a TokoUji view model in ORDER mode, then invoices it from a cashier
 * view model opened with sumberOrder. It checks the order status, its link to the invoice, and
 * that stock moves only when the invoice is saved.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.db.RepositoryHelper

/** Sales Order dibuat di layar SO lalu difakturkan di kasir: SO jadi TERKIRIM, stok baru turun saat faktur. */
class PenjualanSalesOrderTest {
    private val db = TokoUji.buka()

    @AfterTest
    fun tutup() = TokoUji.tutup()

    @Test
    fun salesOrderDijadikanFaktur() {
        val so = TokoUji.vm(PenjualanState.TrxMode.ORDER)
        val noSo = so.state.noTrx
        assertTrue(noSo.startsWith("SO-"))
        so.scan("B1", qty = "4")
        // Saving runs asynchronously; the wait ends when noTrx has moved on to the next number.
        so.saveSalesOrder(false)
        tunggu { !so.state.isSaving && so.state.noTrx != noSo }
        val orderRepo = RepositoryHelper.getJualOrderRepository()
        assertEquals("OPEN", orderRepo.getByNoOrder(noSo)!!.status)
        // Saved with status OPEN, and B1 is still at 10.
        assertEquals(10.0, TokoUji.stok(db, "B1"))

        val kasir = TokoUji.vm(sumberOrder = noSo)
        // The cashier loads the order's lines asynchronously.
        tunggu { kasir.state.cartItems.isNotEmpty() }
        assertEquals(noSo, kasir.state.sourceNoOrder)
        val noNota = kasir.state.noTrx
        kasir.onCashInputChange("60000")
        // 4 × 15,000 = 60,000, paid exactly; afterwards the order is TERKIRIM, linked to the note,
        // and B1 has dropped from 10 to 6.
        kasir.simpan(isPrint = false)

        val order = orderRepo.getByNoOrder(noSo)!!
        assertEquals("TERKIRIM", order.status)
        assertEquals(noNota, order.noTrx)
        assertEquals(6.0, TokoUji.stok(db, "B1"))
    }
}
