/*
 * Records sales orders, restaurant orders, a stock transfer with an opname, and a point payment
 * through the same view models and actions the screens use. It then checks the matching reports
 * for today. Each test opens its own test store and closes it in finally, even when an assertion
 * fails. laporan renders a report through generateLaporan: HTML for TAMPILKAN, or a workbook in
 * the temp directory for EXCEL.
 */
package snr.keikopos.feature.laporan

import java.io.File
import java.util.zip.ZipFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.sections.dataLaporan
import snr.keikopos.feature.sections.generateLaporan
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.TokoUji
import snr.keikopos.feature.transaksi.penjualan.onSoSalesmanChange
import snr.keikopos.feature.transaksi.penjualan.pilihCustomer
import snr.keikopos.feature.transaksi.penjualan.onCashInputChange
import snr.keikopos.feature.transaksi.penjualan.onPointPayInputChange
import snr.keikopos.feature.transaksi.penjualan.saveSalesOrder
import snr.keikopos.feature.transaksi.penjualan.scan
import snr.keikopos.feature.transaksi.penjualan.simpan
import snr.keikopos.feature.transaksi.penjualan.tunggu
import snr.keikopos.feature.transaksi.resto.CartItem
import snr.keikopos.feature.transaksi.resto.RestoOrderAction
import snr.keikopos.feature.transaksi.resto.RestoTaxConfig
import snr.keikopos.feature.transaksi.resto.RestoUji
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameViewModel
import snr.keikopos.feature.transaksi.transfer_stock.TokoStokUji
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockViewModel
import snr.keikopos.services.FileDownloader

/** Laporan sales order, restoran, mutasi stok dan kartu point dari transaksi yang dicatat lewat layar/aksinya. */
class LaporanTransaksiTest {
    /**
     * Today only, because every transaction here is stamped with the current date.
     */
    private val hari = filter(todayStr(), todayStr())
    private fun laporan(nama: String, format: String) =
        runBlocking { generateLaporan(nama, format, hari, SessionManager.getInstance(), RepositoryHelper.switcher, FileDownloader()) }

    @Test
    fun salesOrderPerSalesmanDanYangBelumTerkirim() {
        TokoUji.buka()
        try {
            // Saves one order for salesman Budi and returns its number. A changed noTrx after
            // saving means the order was stored and a fresh one started.
            fun pesan(kode: String, qty: String): String {
                val so = TokoUji.vm(PenjualanState.TrxMode.ORDER)
                val no = so.state.noTrx
                so.scan(kode, qty = qty)
                so.onSoSalesmanChange("Budi")
                so.saveSalesOrder(false)
                tunggu { !so.state.isSaving && so.state.noTrx != no }
                return no
            }
            val so1 = pesan("B1", "4")   // 60.000, lalu difakturkan
            val so2 = pesan("B2", "3")   // 6.000, tetap OPEN
            // Opens a sale from so1, waits for its items to load and pays 60,000 (4 × 15,000),
            // which turns that order into an invoice.
            TokoUji.vm(sumberOrder = so1).apply { tunggu { state.cartItems.isNotEmpty() }; onCashInputChange("60000"); simpan(isPrint = false) }

            val rekap = dataLaporan("Rekap SO per Salesman", hari, RepositoryHelper.switcher)!!
            // Two orders worth 60,000 + 6,000 = 66,000, of which one worth 60,000 was invoiced;
            // 60,000 / 66,000 = 90.91%.
            assertEquals(listOf(listOf("Budi", "2", "66,000", "1", "60,000", "90.91%")), rekap.rows)
            // Only the order that was never invoiced is still waiting for delivery.
            assertEquals(listOf(so2), dataLaporan("Sales Order Belum Terkirim", hari, RepositoryHelper.switcher)!!.rows.map { it[0] })
            assertTrue(laporan("Daftar Sales Order", "TAMPILKAN")!!.let { so1 in it && "TERKIRIM" in it && "66,000" in it })
        } finally { TokoUji.tutup() }
    }

    @Test
    fun restoPerMejaDanPajakServis() {
        val db = RestoUji.buka()
        try {
            fun bayar(item: List<CartItem>, meja: String?, tipe: String, pelayan: String) {
                // Taxes come from the stored restaurant tax config applied to the cart subtotal,
                // and the order is paid in full in cash.
                val t = RestoTaxConfig.muat().hitung(item.sumOf { it.harga * it.qty })
                runBlocking {
                    RestoOrderAction.saveOrder(item, db.mejaDao().selectAll().firstOrNull { it.id == meja }, tipe, pelayan, t.subtotal,
                        t.pajakDaerah, t.service, t.ppn, t.grandTotal, "tunai", t.grandTotal, cashAmount = t.grandTotal)
                }.getOrThrow()
            }
            // Table M1: 2 × 20,000 + 5,000 = 45,000; the take-away order is 2 × 5,000 = 10,000.
            bayar(listOf(CartItem("N1", "Nasi Goreng", 20000.0, qty = 2), CartItem("E1", "Es Teh", 5000.0)), "M1", "DINE_IN", "Budi")
            bayar(listOf(CartItem("E1", "Es Teh", 5000.0, qty = 2)), null, "TAKE_AWAY", "Sari")

            val meja = dataLaporan("Penjualan per Meja", hari, RepositoryHelper.switcher)!!
            // Keeps table, order count and amount; an order with no table is shown as "-".
            assertEquals(listOf(listOf("01", "1", "45,000"), listOf("-", "1", "10,000")), meja.rows.map { it.take(2) + it[3] })
            // Pajak daerah 10% dan service 5% dari 55.000.
            val pajakServis = dataLaporan("Hutang Pajak & Servis", hari, RepositoryHelper.switcher)!!
            // Subtotal 55,000, regional tax 5,500, service 2,750, together 8,250, and grand total
            // 55,000 + 8,250 = 63,250.
            assertEquals(listOf("55,000", "5,500", "2,750", "8,250", "63,250"), pajakServis.footerRow.drop(3))
            assertTrue("Sari" in laporan("Penjualan per Pelayan", "TAMPILKAN")!!)
        } finally { RestoUji.tutup() }
    }

    @Test
    fun mutasiStokDariOpnameDanTransferKeExcel() {
        val toko = TokoStokUji()
        try {
            // Transfers 5 Beras out of the current location.
            TransferStockViewModel(toko.switcher, SessionManager.getInstance()).apply { tambahSatuPerSatu("BRS"); onQtyChange("5"); tambahItem(); saveTransfer() }
            // Counts 12 units physically, against the stock left after the transfer.
            StockOpnameViewModel(toko.switcher, SessionManager.getInstance()).apply { cariBarang("BRS"); onQtyFisikChange("12"); tambahBaris(); simpan() }

            val d = dataLaporan("Mutasi Stok", hari, toko.switcher)!!
            // Beras: awal 20 di TK, transfer 5 keluar dari TK dan masuk ke GD, lalu opname TK 15 → 12.
            assertEquals(listOf(listOf("BRS", "Beras", "SAK", "20", "5", "8", "17")), d.rows)
            val detail = dataLaporan("Mutasi Stok Detail", hari, toko.switcher)!!.groups.single()
            // Per movement type: count, in and out.
            assertEquals(listOf(listOf("Opname", "1", "0", "3"), listOf("Transfer Keluar", "1", "0", "5"), listOf("Transfer Masuk", "1", "5", "0")), detail.rows)
            laporan("Mutasi Stok", "EXCEL")
            // Takes the newest workbook with this report's name prefix, because other tests may
            // have left files in the temp directory.
            val berkas = File(getTempDir()).listFiles()!!.filter { it.name.startsWith("Mutasi_Stok_") }.maxBy { it.lastModified() }
            ZipFile(berkas).use { z ->
                val lembar = z.getInputStream(z.getEntry("xl/worksheets/sheet1.xml")).readBytes().decodeToString()
                // The closing stock 17 is stored as a number cell.
                assertTrue("MUTASI STOK" in lembar && "<v>17</v>" in lembar, lembar)
            }
        } finally { toko.tutup() }
    }

    @Test
    fun kartuPointMencatatPointDipakai() {
        val db = TokoUji.buka()
        try {
            // A member with 100 points, 20 of which are spent on this sale.
            db.upsert(CustomerEntity(kode = "C1", nama = "Ani", tipe = "MEMBER", point = 100.0))
            TokoUji.vm().apply {
                pilihCustomer(RepositoryHelper.switcher.customerRepository.getCustomerByKode("C1"))
                scan("B1")
                onPointPayInputChange("20")
                onCashInputChange("15000")
                simpan(isPrint = false)
            }
            val kartu = dataLaporan("Kartu Point", hari, RepositoryHelper.switcher)!!.groups.single()
            assertEquals(listOf("Ani", "100", "80"), kartu.infoValues)
            // The card row shows no points earned on the 15,000 purchase, 20 used and a balance of
            // 100 − 20 = 80.
            assertEquals(listOf("Belanja 15,000", "0", "20", "80"), kartu.rows.single().drop(2))
        } finally { TokoUji.tutup() }
    }
}
