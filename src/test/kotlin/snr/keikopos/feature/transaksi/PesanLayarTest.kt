/*
 * Checks that unknown codes in the cashier screen and the sales-return screen produce a visible
 * message. The helper finds the text field by its label, types the code, presses Enter and waits
 * for the message text. Each test opens TokoUji itself, and tutup closes it after every test.
 */
package snr.keikopos.feature.transaksi

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import cafe.adriel.voyager.navigator.Navigator
import kotlin.test.AfterTest
import kotlin.test.Test
import org.junit.Rule
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.transaksi.penjualan.Layar
import snr.keikopos.feature.transaksi.penjualan.PenjualanScreen
import snr.keikopos.feature.transaksi.penjualan.TokoUji
import snr.keikopos.feature.transaksi.returjual.ReturJualScreen
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher

/** Pesan layar kasir dan retur jual tampil dan tetap terbaca, dengan jam uji berjalan seperti untuk pengguna. */
@OptIn(ExperimentalTestApi::class)
class PesanLayarTest {
    @get:Rule
    val rule = createComposeRule()

    @AfterTest
    fun tutup() = TokoUji.tutup()

    /** Ketik [kode] di isian [label] lalu Enter; pesan [pesan] harus tampil di layar. */
    private fun kodeTakDikenal(label: String, kode: String, pesan: String) {
        // Label text plus the set-text action picks the input field itself.
        val isian = rule.onNode(hasText(label) and hasSetTextAction())
        // fetchSemanticsNode throws until exactly one matching node exists, so this waits up to 10
        // s for the field.
        rule.waitUntil(10_000) { runCatching { isian.fetchSemanticsNode() }.isSuccess }
        isian.performTextInput(kode)
        isian.performKeyInput { pressKey(Key.Enter) }
        // Substring match, so the message may carry more text around the expected part.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(pesan, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun kasirKodeTakDikenal() {
        TokoUji.buka()
        val vm = TokoUji.vm()
        // The cashier screen gets its view model from TokoUji and is hosted in a Navigator through
        // Layar.
        rule.setContent { Navigator(Layar { PenjualanScreen(viewModel = vm) }) }
        kodeTakDikenal("Scan Barcode / Cari (F5)", "XXX9", "Barang 'XXX9' tidak ditemukan")
    }

    @Test
    fun returJualKodeTakDikenal() {
        TokoUji.buka()
        rule.setContent {
            // The return screen is given a STAND_ALONE repository switcher through
            // LocalRepositorySwitcher.
            CompositionLocalProvider(LocalRepositorySwitcher provides RepositorySwitcher(OperationMode.STAND_ALONE)) { ReturJualScreen() }
        }
        kodeTakDikenal("Kode / Barcode", "XXX9", "Barang tidak ditemukan")
    }
}
