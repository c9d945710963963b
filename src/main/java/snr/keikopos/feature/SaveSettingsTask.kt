/*
 * Runs ServerManager.lepasLayanan on the IO dispatcher, then writes a confirmation into pesan with
 * the current mode, the IP (a dash when blank) and that call's result.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import snr.keikopos.services.ServerManager

private suspend fun saveSettingsTask(mode: MutableState<String>, ip: MutableState<String>, pesan: MutableState<String>) {
    val hasil = withContext(Dispatchers.IO) { ServerManager.lepasLayanan() }
    pesan.value = "Tersimpan: mode = ${mode.value}, IP = ${ip.value.ifBlank { "-" }} • Layanan lama: $hasil"
}
