/*
 * Fills a purchase note through the PembelianScreen composable and checks the stored result in the
 * database. The RepositorySwitcher is supplied through LocalRepositorySwitcher. The steps follow
 * the screen: enter the invoice number, pick a supplier from the dropdown, type an item code and
 * press Enter, replace Qty and HPP, add the line, dismiss the price prompt and save. No cash is
 * entered, so the whole note becomes supplier debt.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher

/** Nota beli diisi lewat layar pembelian: stok masuk di lokasi nota, sisa jadi hutang supplier. */
class PembelianScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val folder = Files.createTempDirectory("beliLayar").toFile()
    private val userDirLama = System.getProperty("user.dir")

    init {
        // user.dir changes before the test opens its database, so the file lands in this temp
        // folder; tutup restores it and deletes the folder.
        System.setProperty("user.dir", folder.path)
    }

    @AfterTest
    fun tutup() {
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }

    /**
     * Finds the editable field with that label; hasSetTextAction rules out plain text nodes with
     * the same words.
     */
    private fun isian(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun simpanNotaDariLayar() {
        // Set before openFor, the same order BukuUji.buka uses.
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        val db = DatabaseHelper.openFor("uji@toko")
        db.barangDao().upsert(BarangEntity(kode = "B1", nama = "Gula", satuan = "PCS", hpp = 1000.0, h_jual = 1500.0))
        db.upsert(SupplierEntity(kode = "S1", nama = "PT Manis", saldo = 0.0))
        SessionManager.getInstance().muEmail = "uji@toko"
        rule.setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides RepositorySwitcher(OperationMode.STAND_ALONE)) { PembelianScreen() }
        }
        // The supplier placeholder showing up marks that the screen has finished composing and
        // loading its lists.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("(pilih supplier)")).fetchSemanticsNodes().isNotEmpty() }
        isian("No. Faktur").performTextInput("F-9")
        rule.onNodeWithText("(pilih supplier)").performClick()
        // Options appear only after the dropdown opens, labelled "kode - nama".
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("S1 - PT Manis")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("S1 - PT Manis").performClick()
        isian("Kode / Barcode").performTextInput("B1")
        // Enter triggers the item lookup; the wait ends when the item name appears on screen.
        isian("Kode / Barcode").performKeyInput { pressKey(Key.Enter) }
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Gula", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Replacement overwrites the field's existing value, where text input would append to it.
        isian("Qty").performTextReplacement("4")
        isian("HPP").performTextReplacement("1200")
        rule.onNodeWithText("Tambah").performClick()
        // HPP berubah dari 1.000: layar menanyakan harga jual baru; simpan nota tanpa mengubahnya.
        rule.onNodeWithText("Tanpa ubah harga").performClick()
        rule.onNodeWithText("Simpan").performClick()
        // The save counts as finished once the head row exists and the screen shows the history
        // title.
        rule.waitUntil(10_000) { db.beliDao().selectHeadByNoTrx("F-9") != null && !rule.onAllNodes(hasText("Riwayat Pembelian")).fetchSemanticsNodes().isEmpty() }
        // Pesan layar tampil (jam uji berjalan seperti untuk pengguna).
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Transaksi berhasil disimpan")).fetchSemanticsNodes().isNotEmpty() }

        // 4 units at 1,200 give 4,800, all unpaid, so sisa and supplier saldo are both 4,800 and
        // bayar is 0.
        assertEquals(4.0, db.stockDao().selectByKode("B1").single().qty)
        assertEquals(4800.0, db.beliDao().selectHeadByNoTrx("F-9")?.sisa)
        assertEquals(0.0, db.beliDao().selectHeadByNoTrx("F-9")?.bayar)   // kredit: belum dibayar
        assertEquals(4800.0, db.supplierDao().selectByKode("S1")?.saldo)
    }
}
