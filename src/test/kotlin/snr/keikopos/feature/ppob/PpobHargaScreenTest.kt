/*
 * Opens the PPOB price screen on a temporary database that holds one product and sets a 500 margin
 * for it. It then checks that the margin is stored in the store settings, that the product's
 * selling price is recomputed from its cost, and that the new price is shown. Setup happens inside
 * the test, and tutup undoes it: it closes the database, restores user.dir, reloads the settings
 * for that directory and deletes the folder.
 */
package snr.keikopos.feature.ppob

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.MoPulPricelistEntity
import snr.keikopos.shared.ppob.bacaMarginSatuPpob

/** Menu PPOB master data: margin satu produk disimpan dan harga jualnya dihitung ulang dari modal. */
class PpobHargaScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val folderAsli = System.getProperty("user.dir")
    private val folder = Files.createTempDirectory("ppob-harga").toFile()

    @AfterTest
    fun tutup() {
        DatabaseHelper.tutupUntukGantiFile()
        System.setProperty("user.dir", folderAsli)
        PenyimpanPengaturan.muatUlang()
        folder.deleteRecursively()
    }

    @Test
    fun marginProdukMengubahHargaJual() {
        System.setProperty("user.dir", folder.path)
        PenyimpanPengaturan.muatUlang()
        snr.keikopos.db.KeikoDatabase.konteksPantau = kotlin.coroutines.EmptyCoroutineContext
        val db = DatabaseHelper.openFor("harga@toko.id")
        // The product starts with a selling price of 11,450 on a cost of 10,450, so the effect of
        // the margin shows up as a change in price.
        db.moPulPriceListDao().upsert(MoPulPricelistEntity("HTELKOMSEL10", "Telkomsel 10.000", "pulsa", "TELKOMSEL", harga = 11_450.0, hpp = 10_450.0))

        rule.setContent { PpobHargaScreen(onBack = {}) }
        rule.onNodeWithText("HTELKOMSEL10").performClick()
        // The field is matched by its label and a set-text action, so the text goes into the input
        // rather than into the label.
        rule.onNode(hasSetTextAction() and hasText("Margin (Rp)")).performTextInput("500")
        rule.onNodeWithText("Simpan").performClick()
        rule.waitForIdle()

        assertEquals(500.0, bacaMarginSatuPpob(db.settingTokoDao(), "HTELKOMSEL10"))
        // The new price is cost plus margin, 10,450 + 500 = 10,950, which replaces the earlier
        // 11,450.
        assertEquals(10_950.0, db.moPulPriceListDao().selectAllList().single().harga)
        // The screen shows the price with a dot as the thousands separator.
        rule.onNodeWithText("Jual 10.950").assertExists()
    }
}
