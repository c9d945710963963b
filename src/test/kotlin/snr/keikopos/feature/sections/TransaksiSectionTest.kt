/*
 * Renders the Transaksi section for an Admin session whose access list allows only KasMasuk and
 * Hutang. It checks that an entry without permission is absent and that clicking cards opens their
 * screens as document tabs in click order. BukuUji supplies the database, and tutup resets the
 * shared DocTabs before closing it, so tabs do not leak into other tests.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.feature.transaksi.kas_keluar.BukuUji
import snr.keikopos.models.HakAksesModel

/** Menu Transaksi: hanya entri yang diizinkan hak akses tampil; kartu membuka layarnya sebagai tab. */
class TransaksiSectionTest {
    @get:Rule
    val rule = createComposeRule()
    private val db = BukuUji.buka()

    @AfterTest
    fun tutup() { DocTabs.reset(); BukuUji.tutup() }

    @Test
    fun menuMengikutiHakAksesDanMembukaTab() {
        val sesi = SessionManager.getInstance()
        sesi.level = "Admin"
        // The permissions are a JSON array of names, and "Kas Keluar" is not among them.
        runBlocking { sesi.replaceHakAkses(listOf(HakAksesModel("h1", "Admin", "[\"KasMasuk\",\"Hutang\"]"))) }
        rule.setContent { Navigator(Layar { TransaksiSection(sesi) }) }
        rule.onNodeWithText("Kas Keluar").assertDoesNotExist()
        rule.onNodeWithText("Hutang").performClick()
        rule.onNodeWithText("Kas Masuk").performClick()
        // The tabs are listed in the order they were opened.
        assertEquals(listOf("Hutang", "Kas Masuk"), DocTabs.tabs.value.map { it.title })
    }
}

/**
 * Wraps a composable as a Voyager Screen, because Navigator takes a Screen as its starting point.
 */
private class Layar(val isi: @Composable () -> Unit) : Screen {
    @Composable
    override fun Content() = isi()
}
