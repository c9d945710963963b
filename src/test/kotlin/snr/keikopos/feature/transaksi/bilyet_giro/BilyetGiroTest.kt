/*
 * Seeds one giro through the DAO, shows BilyetGiroScreen and presses CAIR, then checks that the
 * stored status changed to CAIR.
 */
package snr.keikopos.feature.transaksi.bilyet_giro

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.Rule
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.feature.transaksi.kas_keluar.BukuUji

/** Layar Bilyet Giro: giro beredar ditandai cair lewat tombol CAIR. */
class BilyetGiroTest {
    @get:Rule
    val rule = createComposeRule()
    private val db = BukuUji.buka()

    @AfterTest
    fun tutup() = BukuUji.tutup()

    @Test
    fun cairMengubahStatusGiro() {
        // One incoming giro linked to FJ-1; single() below relies on it being the only row.
        db.bilyetGiroDao().upsert(BilyetGiroEntity(id = "bg1", noBG = "BG-001", nominal = 500000.0, tipeTransaksi = "MASUK", kaitanNoRef = "FJ-1"))
        rule.setContent { BilyetGiroScreen(onBack = {}) }
        rule.onNodeWithText("CAIR").performClick()
        // The status is polled for up to 5 s because the update may land after the click.
        rule.waitUntil(5_000) { db.bilyetGiroDao().selectAll().single().status == "CAIR" }
        assertEquals("CAIR", db.bilyetGiroDao().selectAll().single().status)
    }
}
