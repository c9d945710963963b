/*
 * Shows the connection settings sheet in a 1366 × 768 desktop test window, wrapped in
 * ProvideKeikoPOSTheme with the SessionManager singleton and an empty callback, and then measures
 * the first child of the dialog.
 */
package snr.keikopos.feature

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.unit.dp
import kotlin.test.Test
import snr.keikopos.ProvideKeikoPOSTheme
import snr.keikopos.data.SessionManager

/** Lembar Pengaturan Koneksi dari login master: di layar lebar 60% lebar jendela, paling lebar 640 dp. */
@OptIn(ExperimentalTestApi::class)
class PengaturanKoneksiSheetTest {
    @Test
    fun lembarDibatasi640DiJendelaLebar() = runDesktopComposeUiTest(1366, 768) {
        setContent { ProvideKeikoPOSTheme { PengaturanKoneksiSheet(SessionManager.getInstance()) {} } }
        // At this window width 60% is more than the limit, so a width of exactly 640 dp shows that
        // the cap was applied.
        onNode(isDialog()).onChildAt(0).assertWidthIsEqualTo(640.dp)
    }
}
