/*
 * Releases the service through ServerManager.lepasLayanan on the IO dispatcher and reports the
 * outcome in pesan.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import snr.keikopos.services.ServerManager

private suspend fun stopServerTask(pesan: MutableState<String>) {
    val hasil = withContext(Dispatchers.IO) { ServerManager.lepasLayanan() }
    // Only a result containing "DIHAPUS" (case-sensitive) gives the longer message.
    pesan.value = if (hasil.contains("DIHAPUS")) "Server dimatikan. Layanan Windows lama dicabut." else "Server dimatikan."
}
