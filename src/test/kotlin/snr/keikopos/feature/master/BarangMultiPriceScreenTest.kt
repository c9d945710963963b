/*
 * Opens the multi-price screen for one seeded item and adds a unit with its ratio and price. It
 * checks the stored row through BarangRepository, then deletes it and checks that nothing is left.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.shared.repository.BarangRepository

/** Multi price barang: simpan satuan beserta rasio dan harga, lalu hapus. */
class BarangMultiPriceScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoMasterUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun simpanDanHapusSatuan() {
        // The item is seeded before setContent, so the screen finds B1 when it first loads.
        toko.db.barangDao().upsert(BarangEntity(kode = "B1", nama = "Kopi", h_jual = 1000.0))
        rule.setContent { BarangMultiPriceScreen("B1", 1000.0) {} }
        rule.isian("Satuan").performTextInput("DUS")
        // performTextReplacement overwrites whatever the field already holds, while
        // performTextInput would append to it.
        rule.isian("Rasio").performTextReplacement("12")
        rule.isian("Harga Jual").performTextReplacement("900")
        rule.klik("SIMPAN")
        // The ratio is stored in qty, so DUS maps to 12 units at a price of 900.
        assertEquals(listOf(Triple("DUS", 12.0, 900.0)), BarangRepository().getMultiPriceByBarang("B1").map { Triple(it.satuan, it.qty, it.harga) })
        rule.onNodeWithText("DUS").assertExists()
        // HAPUS deletes straight away, with no confirmation step as on the other master screens.
        rule.klik("HAPUS")
        assertEquals(emptyList(), BarangRepository().getMultiPriceByBarang("B1"))
    }
}
