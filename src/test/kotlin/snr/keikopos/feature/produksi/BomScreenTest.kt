/*
 * Adds one material line to a product's bill of materials through BOMScreen, then removes it,
 * checking the rows in the bill-of-materials DAO after each step. The constructor points user.dir
 * to a temporary folder, opens the database and seeds the material KAIN, whose name the added row
 * later shows. tutup closes the database, restores user.dir and deletes the folder.
 */
package snr.keikopos.feature.produksi

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangEntity

/** Master BOM lewat layarnya: tambah bahan per unit produk, lalu hapus. */
class BomScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val folder = Files.createTempDirectory("bom").toFile()
    private val userDirLama = System.getProperty("user.dir")

    init {
        System.setProperty("user.dir", folder.path)
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        DatabaseHelper.openFor("uji@toko").barangDao().upsert(BarangEntity(kode = "KAIN", nama = "Kain"))
    }

    @AfterTest
    fun tutup() {
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", userDirLama)
        folder.deleteRecursively()
    }

    @Test
    fun tambahDanHapusBahanBom() {
        val dao = DatabaseHelper.database.billOfMaterialsDao()
        rule.setContent { BOMScreen {} }
        rule.onNodeWithText("Kode produk").performTextInput("BAJU")
        rule.onNodeWithText("Kode bahan").performTextInput("KAIN")
        // The quantity is typed with a decimal comma and must be stored as 2.5.
        rule.onNodeWithText("Qty per unit").performTextInput("2,5")
        rule.onNodeWithText("Tambah").performClick()
        rule.waitForIdle()
        assertEquals(listOf("KAIN" to 2.5), dao.selectByProduk("BAJU").map { it.kodeBahan to it.qty })
        // The row shows the material code together with its name from the barang table.
        rule.onNodeWithText("KAIN • Kain").assertExists()

        rule.onNodeWithContentDescription("Hapus bahan").performClick()
        rule.waitForIdle()
        // After the delete icon is clicked, no material line remains for BAJU.
        assertEquals(emptyList(), dao.selectByProduk("BAJU"))
    }
}
