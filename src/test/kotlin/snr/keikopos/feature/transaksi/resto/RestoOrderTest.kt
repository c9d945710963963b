/*
 * Tests the restaurant order flow over the tables and menu from RestoUji, which is reset by
 * RestoUji.tutup after each test; its kitchen (DAPUR) and receipt (STRUK) printouts are read back
 * as text. The first test works RestoOrderScreen through clicks, from adding a menu item to table
 * M1, through the kitchen, a split and payment, to the table showing KOSONG again. The other tests
 * call printKitchenOrder, RestoOrderAction, the split and merge dialogs and ReservasiAction
 * directly. pajak adds 10% local tax and 5% service to a subtotal, with no PPN.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import snr.keikopos.feature.transaksi.resto.ui.GabungBillDialog
import snr.keikopos.feature.transaksi.resto.ui.SplitBillDialog

/** Order resto: meja, menu, dapur, bayar (nota + stok), void, split dan gabung bill. */
class RestoOrderTest {
    @get:Rule
    val rule = createComposeRule()
    private val db = RestoUji.buka()
    private val pajak = RestoTaxConfig(pajakDaerahPersen = 10.0, servicePersen = 5.0, ppn = 0.0)
    /**
     * The Nasi line is 2 × 20,000 = 40,000; with Es Teh at 5,000, the later tests work from a
     * subtotal of 45,000.
     */
    private val nasi = CartItem("N1", "Nasi Goreng", 20000.0, qty = 2, catatan = "Pedas")
    private val teh = CartItem("E1", "Es Teh", 5000.0)

    @AfterTest
    fun tutup() = RestoUji.tutup()

    /** Layar order: meja kosong pertama terpilih, klik menu masuk keranjang meja itu, kirim ke dapur, lalu bayar. */
    @Test
    fun bukaMejaTambahMenuKirimKeDapurLaluBayar() {
        rule.setContent { RestoOrderScreen(onBack = {}) }
        // Waits up to 10 s for the menu to load.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Nasi Goreng").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("Nasi Goreng")[0].performClick()
        // The clicked menu item lands in the cart of M1, the first empty table, which is selected
        // when the screen opens.
        rule.waitUntil(5_000) { db.restoCartDao().getAll().any { it.mejaId == "M1" && it.kodeBarang == "N1" } }
        // The send button's label differs between layouts, so the test clicks whichever text
        // exists.
        val kirim = if (rule.onAllNodes(hasText("Kirim ke Dapur")).fetchSemanticsNodes().isNotEmpty()) "Kirim ke Dapur" else "ORDER"
        rule.onNodeWithText(kirim).performClick()
        rule.waitUntil(5_000) { "1 x Nasi Goreng" in RestoUji.cetakan(RestoUji.DAPUR) }
        assertTrue("Meja" in RestoUji.cetakan(RestoUji.DAPUR) && "01" in RestoUji.cetakan(RestoUji.DAPUR))
        // After printing, the cart row is flagged as sent to the kitchen.
        rule.waitUntil(5_000) { db.restoCartDao().getAll().single().sentToKitchen == 1 }
        // The table tile then shows one item and the status TERISI.
        rule.onNodeWithText("Meja 01 (1) · TERISI").assertExists()

        // Split hanya mencetak bill baris terpilih: belum ada nota, keranjang meja tetap.
        rule.onAllNodesWithText("Split")[0].performClick()
        // A split prints a bill for the chosen line only: no nota is saved, and the table keeps
        // its one cart row.
        rule.onNodeWithText("1 x Nasi Goreng").performClick()
        rule.onNodeWithText("Cetak Split").performClick()
        rule.waitUntil(5_000) { "Nasi Goreng" in RestoUji.cetakan(RestoUji.STRUK) }
        assertTrue(db.jualDao().selectHeadsByPeriod("2000", "3000").isEmpty() && db.restoCartDao().getAll().size == 1)

        // Bayar uang pas (10% pajak daerah + 5% service bawaan): nota tersimpan, stok turun, struk tercetak.
        val bayar = if (rule.onAllNodes(hasText("Bayar")).fetchSemanticsNodes().isNotEmpty()) "Bayar" else "BAYAR"
        rule.onAllNodesWithText(bayar)[0].performClick()
        rule.onNodeWithText("SIMPAN").performClick()
        // A size above 2 means the name occurs at least twice on STRUK, once on the split bill and
        // once on the paid receipt.
        rule.waitUntil(10_000) { db.jualDao().selectHeadsByPeriod("2000", "3000").isNotEmpty() && RestoUji.cetakan(RestoUji.STRUK).split("Nasi Goreng").size > 2 }
        // One Nasi Goreng: 20,000 + 10% (2,000) + 5% (1,000) = 23,000.
        assertEquals(23000.0, db.jualDao().selectHeadsByPeriod("2000", "3000").single().total)
        // Stock N1 goes from 10 to 9, and the cart is emptied after payment.
        assertEquals(9.0, RestoUji.stok(db, "N1"))
        rule.waitUntil(5_000) { db.restoCartDao().getAll().isEmpty() }
        // Meja yang sudah dibayar kosong lagi, di layar dan di database.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Meja 01 · KOSONG").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("KOSONG", db.mejaDao().selectAll().first { it.id == "M1" }.status)
    }

    /** Order dapur memuat qty x nama dan catatan; bayar = nota penjualan, stok turun; void mengembalikan. */
    @Test
    fun dapurBayarLaluVoid() {
        printKitchenOrder(listOf(nasi, teh), "01", "DINE_IN", "Budi")
        val dapur = RestoUji.cetakan(RestoUji.DAPUR)
        // The kitchen ticket lists qty x name, the catatan prefixed with *, and the waiter's name.
        assertTrue("ORDER DAPUR" in dapur && "2 x Nasi Goreng" in dapur && "* Pedas" in dapur && "Budi" in dapur, dapur)

        val tax = pajak.hitung(45000.0)
        // 45,000 + 4,500 (10%) + 2,250 (5%) + 0 PPN = 51,750.
        assertEquals(TaxResult(45000.0, 4500.0, 2250.0, 0.0, 51750.0), tax)
        val meja = db.mejaDao().selectAll().first { it.id == "M1" }
        val noTrx = runBlocking {
            // saveOrder returns a Result; the first element of its pair is the new noTrx.
            RestoOrderAction.saveOrder(
                listOf(nasi, teh), meja, "DINE_IN", "Budi", tax.subtotal, tax.pajakDaerah, tax.service, tax.ppn,
                tax.grandTotal, "tunai", 60000.0, cashAmount = 60000.0,
            )
        }.getOrThrow().first
        val head = db.jualDao().selectHeadByNoTrx(noTrx)!!
        // The change is 60,000 cash − 51,750 = 8,250.
        assertEquals(51750.0 to 8250.0, head.total to head.change)
        assertEquals(listOf("N1", "E1"), db.jualDao().selectDetailsByNoTrx(noTrx).map { it.kodeBarang })
        // Stock falls by each line's qty: N1 10 − 2 = 8 and E1 20 − 1 = 19.
        assertEquals(8.0 to 19.0, RestoUji.stok(db, "N1") to RestoUji.stok(db, "E1"))
        val riwayat = runBlocking { RestoOrderAction.loadHistory("2000-01-01", "2999-12-31") }.getOrThrow().single()
        assertEquals(Triple(noTrx, "01", "Budi"), Triple(riwayat.noTrx, riwayat.noMeja, riwayat.namaPelayan))

        runBlocking { RestoOrderAction.voidOrder(meja, noTrx, "salah input", "kasir") }.getOrThrow()
        // Void tercatat di Log Void dengan alasan, user, total dan jumlah item notanya.
        val log = db.jualVoidDao().selectByPeriod("2000-01-01", "2999-12-31").single()
        // jumlahItem counts lines, 2, and not units, which would be 3.
        assertEquals(listOf(noTrx, "salah input", "kasir", 51750.0, 2), listOf(log.noTrx, log.alasan, log.userId, log.total, log.jumlahItem))
        // The void restores both stocks and frees table M1.
        assertEquals(10.0 to 20.0, RestoUji.stok(db, "N1") to RestoUji.stok(db, "E1"))
        assertEquals("KOSONG", db.mejaDao().selectAll().first { it.id == "M1" }.status)
    }

    /** Split: baris terpilih saja, total ikut pajak sebanding. Gabung: keranjang meja lain ditambahkan. */
    @Test
    fun splitDanGabungBill() {
        // The dialog callbacks write into these locals so that the test can read what was passed
        // to them.
        var split: Triple<String, List<CartItem>, Double>? = null
        var gabung: Pair<List<CartItem>, Set<String>>? = null
        var total = 0.0
        var mode by mutableStateOf("split")
        rule.setContent {
            // mode is Compose state, so setting it later swaps the split dialog for the merge
            // dialog inside the same content.
            if (mode == "split") SplitBillDialog(listOf(nasi, teh), pajak.hitung(45000.0), {}, { n, i, t -> split = Triple(n, i, t) })
            else GabungBillDialog(
                mapOf("M1" to listOf(nasi), "M2" to listOf(teh)), db.mejaDao().selectAll(), "M1", pajak, {},
                { i, _, _, _, _, t, ids -> gabung = i to ids; total = t },
            )
        }
        rule.onNodeWithText("1 x Es Teh").performClick()
        rule.onNodeWithText("Cetak Split").performClick()
        // Es Teh alone gives 5,000 × 1.15 = 5,750, so tax and service are shared in proportion to
        // the subtotal.
        assertEquals(Triple("Split 1", listOf(teh), 5750.0), split)

        mode = "gabung"
        // M1 is the current table; choosing Meja 02 adds the Es Teh from M2 to the Nasi Goreng
        // from M1.
        rule.onNodeWithText("Meja 02").performClick()
        rule.onNodeWithText("Bayar Gabungan").performClick()
        assertEquals(listOf(nasi, teh) to setOf("M2"), gabung)
        // The merged total equals pajak.hitung of 45,000, which is 51,750.
        assertEquals(51750.0, total)
    }

    /** Reservasi baru berstatus DIPROSES dan tampil aktif; dibatalkan keluar dari daftar aktif. */
    @Test
    fun reservasiSimpanLaluBatal() = runBlocking {
        // Positional arguments: guest, phone, date, time, a party of 4, table 02 and a note.
        ReservasiAction.simpan("Ani", "0812", "2026-12-31", "19:00", 4, "02", "ulang tahun").getOrThrow()
        val r = ReservasiAction.loadAktif().single()
        assertEquals(Triple("Ani", "DIPROSES", "02"), Triple(r.namaTamu, r.status, r.noMeja))
        ReservasiAction.batalkan(r.id, "").getOrThrow()
        // A cancelled reservation no longer appears in loadAktif; the cancel reason is blank in
        // this call.
        assertEquals(emptyList(), ReservasiAction.loadAktif())
    }
}
