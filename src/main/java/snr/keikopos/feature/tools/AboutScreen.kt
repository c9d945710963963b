/*
 * Shows a read-only list of label/value pairs about the running app, gathered from SessionManager,
 * the build config, the database helper and the JVM working directory. Blank values are shown as a
 * dash, and both escapeBack and the top bar return through onBack.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.BuildKonfig
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.util.escapeBack

/** Info aplikasi: versi, toko, akun, mode, terminal, lokasi data dan masa aktif lisensi. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val sm = SessionManager.getInstance()
    // Rows are rebuilt on each recomposition, in display order. Reading the database path is
    // wrapped in runCatching, so a failure shows "(belum dibuka)" instead of breaking the screen.
    val baris = listOf(
        "Versi" to BuildKonfig.APP_VERSION,
        "Toko" to sm.storeName,
        "Akun" to sm.muEmail.orEmpty(),
        "Mode" to sm.operationMode,
        "Terminal" to sm.terminalId,
        "Lokasi" to sm.lokasi,
        "Database" to (runCatching { DatabaseHelper.database.path }.getOrNull() ?: "(belum dibuka)"),
        "Folder kerja" to System.getProperty("user.dir").orEmpty(),
        "Masa aktif" to sm.muExpired.orEmpty(),
    )
    Column(Modifier.fillMaxSize().escapeBack(onBack)) {
        CommonTopAppBar(title = "About", subtitle = "Info aplikasi & versi", onBack = onBack)
        // Card width follows the shared content fraction instead of filling the screen.
        CommonSurfaceCard(Modifier.fillMaxWidth(CommonUiDimens.screenContentWidthFraction).padding(CommonUiDimens.spacingMd)) {
            baris.forEach { (label, nilai) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    // Labels have a fixed 140 dp width, so the values line up in one column.
                    Text(label, Modifier.width(140.dp), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                    // Nulls were already turned into empty strings with orEmpty, so both null and
                    // blank values appear as "-".
                    Text(nilai.ifBlank { "-" }, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
