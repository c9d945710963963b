package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.feature.tools.SettingScreen

/** Pengaturan sebagai isi tab dokumen; tombol kembali menutup tabnya. */
@Composable
fun SettingsScreen() = SettingScreen().ContentWithBack { DocTabs.closeActive() }
