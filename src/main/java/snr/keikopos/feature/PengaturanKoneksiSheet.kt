/*
 * Shows a connection-settings bottom sheet where the user picks an operating mode, edits the local
 * server IP, and starts or stops the local server on this machine. Mode, IP, status message and
 * server state are held as local Compose state, seeded once from SessionManager and ServerManager.
 * The save button writes mode and IP back to SessionManager, calls RepositoryHelper.resetSwitcher,
 * and stops a running local server when leaving a mode that uses one. The IP field and server
 * controls appear only while the chosen mode uses a local server, and every action reports through
 * the single pesan text.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package snr.keikopos.feature

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.services.BaseUrl
import snr.keikopos.services.ModeKoneksi
import snr.keikopos.services.ServerManager

@Composable
fun PengaturanKoneksiSheet(
    sessionManager: SessionManager,
    onDismiss: () -> Unit
) {
    // Used only to launch the message updates that follow stopping the server.
    val scope = rememberCoroutineScope()
    // Skipping the partially expanded state makes the sheet open fully in one step.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Seeded once from SessionManager and not keyed, so edits stay local until Save is pressed and
    // later outside changes to the session are not picked up while the sheet is shown.
    var mode by remember { mutableStateOf(sessionManager.operationMode) }
    var ip by remember { mutableStateOf(sessionManager.localServerIp) }
    var pesan by remember { mutableStateOf("") }
    // A snapshot taken at first composition that only this sheet's buttons update, so a server
    // started or stopped elsewhere is not reflected here.
    var serverHidup by remember { mutableStateOf(ServerManager.isRunning()) }

    // On wide screens the sheet takes 60% of the width, capped by maxWidth at 640dp; otherwise it
    // spans the full width.
    val widthFraction = if (CommonUiDimens.isWideScreen()) 0.60f else 1f
    CommonResponsiveSheet(
        show = true,
        onDismiss = onDismiss,
        sheetState = sheetState,
        widthFraction = widthFraction,
        maxWidth = 640.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Pengaturan Koneksi & Server Lokal",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "Dipakai kalau login gagal karena server lokal belum hidup atau alamatnya salah. " +
                    "Perubahan mode/IP langsung dipakai layar ini (tanpa menutup aplikasi).",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "Login MASTER tetap divalidasi server cloud (lisensi) — mode LOCAL_LAN " +
                    "hanya mengalihkan data & transaksi ke server lokal.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )

            // Changing the selection only updates local state; nothing is persisted until the save
            // button runs.
            CustomExposedDropdown(
                selectedValue = mode,
                onValueChange = { mode = it },
                label = "Mode Operasional",
                options = ModeKoneksi.OPSI,
                modifier = Modifier.fillMaxWidth(),
                placeholder = "LOCAL_LAN = lewat server lokal toko; CLOUD_VPS = langsung ke server cloud"
            )

            // Hiding the field keeps the ip value, and Save still writes it to the session even
            // for a mode without a local server.
            if (ModeKoneksi.memakaiServerLokal(mode)) {
                CustomInput(
                    value = ip,
                    onValueChange = { ip = it },
                    label = "IP Server Lokal",
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Contoh: 192.168.1.200",
                    helper = "Alamat mesin yang menjalankan server lokal (di mesin server sendiri boleh 127.0.0.1)"
                )
            }

            // Simpan MODE + IP saja, TANPA menutup sheet. Kalau mode berpindah
            // dari server lokal ke cloud, server lokal yang nyala ikut dimatikan.
            CustomButton(
                text = "Simpan Mode & IP",
                onClick = {
                    val modeSebelumnya = sessionManager.operationMode
                    sessionManager.operationMode = mode
                    sessionManager.localServerIp = ip
                    if (ModeKoneksi.memakaiServerLokal(modeSebelumnya) &&
                        !ModeKoneksi.memakaiServerLokal(mode)
                    ) {
                        // The previous mode is read from the session before it is overwritten, so
                        // the server stops only on a switch from a local-server mode to a
                        // non-local one. Switching between two non-local modes, between two
                        // local-server modes, or from non-local to local leaves the server
                        // untouched.
                        ServerManager.stopServer()
                        serverHidup = false
                        scope.launch {
                            // This message is not replaced later in the handler, because the
                            // follow-up message below is written only for local-server modes.
                            pesan = "Server lokal dimatikan — mode diganti ke $mode (data/login " +
                                "berikutnya dari: ${BaseUrl.hitungRootUrl(mode, ip)}). Silakan jalankan server di mesin lain bila perlu."
                        }
                    }
                    RepositoryHelper.resetSwitcher()
                    val url = BaseUrl.hitungRootUrl(mode, ip)
                    if (ModeKoneksi.memakaiServerLokal(mode)) {
                        // A blank IP is shown as "-" so the message never ends with an empty
                        // value.
                        pesan = "Tersimpan: mode = $mode, IP = ${ip.ifBlank { "-" }} " +
                            "• URL: $url"
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                helper = "Simpan tanpa membuka Pengaturan penuh"
            )

            // Bagian server lokal hanya tampil bila mode memakai server lokal.
            AnimatedVisibility(visible = ModeKoneksi.memakaiServerLokal(mode)) {
                // Grouping divider, status and button lets AnimatedVisibility animate them in and
                // out together.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    horizontalAlignment = Alignment.Start
                ) {
                    HorizontalDivider()
                    // The label reads serverHidup, so it changes only when this sheet's buttons
                    // change that value.
                    Text(
                        "Server lokal di mesin ini: ${if (serverHidup) "MENYALA" else "MATI"}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.Top
                    ) {
                        CustomButton(
                            text = if (serverHidup) "Stop Server" else "Jalankan Server",
                            onClick = {
                                if (serverHidup) {
                                    // After stopping, the state is set to false directly rather
                                    // than re-queried from ServerManager.
                                    ServerManager.stopServer()
                                    scope.launch {
                                        pesan = "Server lokal dimatikan"
                                    }
                                    serverHidup = false
                                } else {
                                    // isRunning is queried again after startServer, so a failed
                                    // start leaves serverHidup false and the button still offers
                                    // to start the server.
                                    ServerManager.startServer()
                                    serverHidup = ServerManager.isRunning()
                                    if (serverHidup) {
                                        pesan = "Server menyala di port 8080"
                                    } else {
                                        // The port in this message is a fixed literal and is not
                                        // read from ServerManager.
                                        pesan = "Server GAGAL dinyalakan (port ${"8080"} " +
                                            "mungkin sudah dipakai proses lain)"
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            variant = if (serverHidup) CustomButtonVariant.Danger else CustomButtonVariant.Primary,
                            helper = "Nyalakan/matikan server lokal di mesin ini (sebelum login, Monitor belum bisa dibuka)"
                        )
                    }
                }
            }

            // pesan starts empty, so no message line is shown until an action sets one.
            if (pesan.isNotBlank()) {
                Text(
                    pesan,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Closing only calls onDismiss; edits that were never saved are not written to the
            // session.
            CustomOutlinedButton(
                text = "Tutup",
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
