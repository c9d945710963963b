/*
 * Drives the Expedisi screen through a Compose test rule against a new database from BukuUji, then
 * reads the expedisi table back to check that the saved name arrived.
 */
package snr.keikopos.feature.transaksi.expedisi

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.feature.transaksi.kas_keluar.BukuUji

/** Layar Expedisi: nama yang diketik lalu SIMPAN menjadi expedisi baru. */
class ExpedisiTest {
    @get:Rule
    val rule = createComposeRule()
    /**
     * The database is opened while the test instance is built, before the rule composes the
     * screen, so the later queries see what the screen saved.
     */
    private val db = BukuUji.buka()

    @AfterTest
    fun tutup() = BukuUji.tutup()

    @Test
    fun simpanMenambahExpedisi() {
        rule.setContent { ExpedisiScreen(onBack = {}) }
        rule.onNode(hasText("Nama expedisi baru") and hasSetTextAction()).performTextInput("JNE Kargo")
        rule.onNodeWithText("SIMPAN").performClick()
        // Saving finishes asynchronously, so the test polls the table for up to 5 seconds before
        // comparing names.
        rule.waitUntil(5_000) { db.expedisiDao().selectAll().isNotEmpty() }
        assertEquals(listOf("JNE Kargo"), db.expedisiDao().selectAll().map { it.nama })
    }
}
