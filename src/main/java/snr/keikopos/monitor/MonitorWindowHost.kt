/*
 * Draws the Monitor Server Lokal window and its contents while MonitorWindowManager.terbuka is
 * true. Closing the window only clears that flag, and that removes the Window from composition.
 * The content polls ServerManager for its running state and reads MonitorRecorder's shared list,
 * so each new record recomposes the view. Its buttons route back to MonitorWindowManager actions.
 */
package snr.keikopos.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.delay
import snr.keikopos.ProvideKeikoPOSTheme
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.services.ServerManager

/** Jendela Monitor Server Lokal, tampil selama [MonitorWindowManager.terbuka]. */
@Composable
fun MonitorWindowHost() {
    // Returning without emitting a Window disposes it; reopening through buka builds a fresh
    // window at the default size.
    if (!MonitorWindowManager.terbuka) return
    Window(
        onCloseRequest = { MonitorWindowManager.tutup() },
        state = rememberWindowState(size = DpSize(720.dp, 560.dp)),
        title = "Monitor Server Lokal",
    ) {
        ProvideKeikoPOSTheme {
            Surface(Modifier.fillMaxSize()) { MonitorContent() }
        }
    }
}

@Composable
private fun MonitorContent() {
    // Starts from the current state so the header is right before the first poll.
    var hidup by remember { mutableStateOf(ServerManager.isRunning()) }
    // The loop runs only while this content is composed and is cancelled when the window closes,
    // so the server state shown is at most about two seconds old.
    LaunchedEffect(Unit) {
        while (true) {
            hidup = ServerManager.isRunning()
            delay(2_000)
        }
    }
    val catatan = MonitorRecorder.catatan
    // Recomputed on each recomposition from the full list, so the count covers only the retained
    // records, at most MonitorRecorder.BATAS of them.
    val pembayaran = catatan.filter { it.pembayaran }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Monitor Server Lokal", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            if (hidup) "Server MENYALA di port ${ServerManager.PORT}" else "Server MATI",
            color = if (hidup) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomButton(text = "Tampilkan Aplikasi", onClick = { MonitorWindowManager.tampilkanAplikasi() })
            CustomOutlinedButton(text = "Keluar Aplikasi", onClick = { MonitorWindowManager.keluar() })
        }
        Text("Pembayaran masuk: ${pembayaran.size}  ·  Permintaan: ${catatan.size}", style = MaterialTheme.typography.titleSmall)
        // weight(1f) gives the list the space left under the header rows, so it scrolls inside the
        // window.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Newest first, in the order MonitorRecorder keeps.
            items(catatan) { c ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(c.jam, Modifier.width(80.dp), style = MaterialTheme.typography.bodySmall)
                    Text(c.metode, Modifier.width(56.dp), style = MaterialTheme.typography.bodySmall)
                    Text(
                        (if (c.pembayaran) "[Pembayaran] " else "") + c.jalur,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = if (c.pembayaran) FontWeight.Bold else FontWeight.Normal
                    )
                    // Any status outside 200..299, for example 404 or 500, is shown in the error
                    // color.
                    Text(c.status.toString(), style = MaterialTheme.typography.bodySmall,
                        color = if (c.status in 200..299) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}
