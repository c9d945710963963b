/*
 * Fills SettingScreen fields and presses Simpan. It then reloads PenyimpanPengaturan so the
 * asserted values come from the saved settings file rather than from memory. Each test gets a
 * fresh temp folder from TokoToolsUji.
 */
package snr.keikopos.feature.tools

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.data.SessionManager

/** Pengaturan disimpan lewat tombol Simpan layar dan terbaca lagi dari berkas pengaturan. */
class SettingScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private val toko = TokoToolsUji()

    @AfterTest
    fun tutup() = toko.tutup()

    /**
     * hasSetTextAction limits the match to the editable field carrying the label, not other text
     * with the same words.
     */
    private fun isi(label: String, teks: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(teks)

    @Test
    fun simpanLaluBacaUlang() {
        // ContentWithBack is given an empty back action.
        rule.setContent { SettingScreen().ContentWithBack {} }
        isi("Lokasi", "GUDANG")
        isi("Medium CPL", "96")
        // Indonesian number format, read back as 1500.5.
        isi("Konversi point", "1.500,5")
        // "2.000" is stored as the text "2000".
        isi("Upsell pulsa", "2.000")
        rule.onNodeWithText("Simpan").performClick()
        rule.waitForIdle()

        PenyimpanPengaturan.muatUlang()
        val sm = SessionManager.getInstance()
        assertEquals("GUDANG", sm.lokasi)
        assertEquals(1500.5, sm.pointKonversi)
        assertEquals("2000", sm.pulsaUpsell)
        assertEquals(96, AppSettingService().mediumCpl)
        // The mode was not touched and remains STAND_ALONE.
        assertEquals("STAND_ALONE", sm.operationMode)
    }
}
