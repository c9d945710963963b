/*
 * Database maintenance page: backup, restore from a listed backup, reset transactions, and
 * download a replacement database from the server. A single sibuk flag disables the action buttons
 * while a job runs. Every outcome goes through lapor to a snackbar whose color comes from
 * toastLevel. Restore, reset and download first raise a confirmation dialog driven by its own
 * state holder, and the backup list is reloaded after each action. The HTTP client lives as long
 * as the screen and is closed when the screen leaves composition.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.maintenance.daftarBackupDatabase
import snr.keikopos.db.maintenance.restoreDatabaseFile
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BaseUrl
import snr.keikopos.services.DatabaseTransferService
import java.io.File

/** Tanda sibuk halaman kelola database. */
fun setSibuk(sibuk: MutableState<Boolean>, nilai: Boolean) { sibuk.value = nilai }

/** Pesan halaman kelola database, dengan warna [level]. */
fun lapor(scope: CoroutineScope, toastLevel: MutableState<ToastLevel>, snackbarHostState: SnackbarHostState, pesan: String, level: ToastLevel) =
    showToast(scope, toastLevel, snackbarHostState, pesan, level)

/** Unduh database toko dari server mode aktif lalu ganti database lokal ([DatabaseTransferService.unduhDanGanti]). */
suspend fun jalankanUnduhDb(
    sessionManager: SessionManager,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState,
    sibuk: MutableState<Boolean>,
    httpClient: HttpClient,
) {
    // The flag wraps the download, so buttons bound to !sibuk stay disabled until it returns.
    setSibuk(sibuk, true)
    // Uses the session email, or an empty string when it is null, and the configured root URL. The
    // result's sukses picks the toast level and its pesan becomes the message.
    val hasil = DatabaseTransferService.unduhDanGanti(sessionManager.muEmail.orEmpty(), BaseUrl.ROOT_URL, httpClient)
    setSibuk(sibuk, false)
    lapor(scope, toastLevel, snackbarHostState, hasil.pesan, if (hasil.sukses) ToastLevel.Success else ToastLevel.Danger)
}

/**
 * Kelola database toko: backup, pulihkan dari cadangan, reset data transaksi, dan unduh database
 * dari server (mode LAN/cloud).
 */
@Composable
fun KelolaDatabaseScreen(onBack: () -> Unit) {
    val sessionManager = SessionManager.getInstance()
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sibuk = remember { mutableStateOf(false) }
    // One client is remembered for this screen. The DisposableEffect keyed on Unit closes it once,
    // when the screen is disposed.
    val httpClient = remember { HttpClient(CIO) }
    DisposableEffect(Unit) { onDispose { httpClient.close() } }
    // Any failure while listing backups becomes an empty list, so the card shows "Belum ada
    // cadangan." instead of throwing during composition.
    val muatBackup = { runCatching { daftarBackupDatabase(DatabaseHelper.database) }.getOrDefault(emptyList()) }
    // The list is loaded once on first composition. Later refreshes assign backups.value
    // explicitly after each action.
    val backups = remember { mutableStateOf(muatBackup()) }
    val pilihPulih = remember { mutableStateOf<File?>(null) }
    val tanyaReset = remember { mutableStateOf(false) }
    val showUnduhSheet = remember { mutableStateOf(false) }
    // Passed to pendingDownloadCheck together with showUnduhSheet. The warning dialog reads it for
    // its count.
    val pendingSebelumUnduh = remember { mutableStateOf(0) }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Kelola Database", subtitle = "Backup, pulihkan, reset dan tukar database", onBack = onBack)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
            ) {
                CommonSurfaceCard(Modifier.fillMaxWidth()) {
                    Text("Backup & Pulihkan", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("Salinan database disimpan di folder backup di samping berkas database.", style = MaterialTheme.typography.bodySmall)
                    CustomButton(text = "Backup Sekarang", icon = Icons.Default.Backup, isLoading = sibuk.value, enabled = !sibuk.value, onClick = {
                        scope.launch {
                            // The reload runs in the same coroutine after backupSaveJob returns,
                            // so a new backup file appears in the list.
                            backupSaveJob(sibuk, scope, toastLevel, snackbar)
                            backups.value = muatBackup()
                        }
                    }, modifier = Modifier.padding(vertical = CommonUiDimens.spacingSm))
                    if (backups.value.isEmpty()) Text("Belum ada cadangan.", style = MaterialTheme.typography.bodySmall)
                    backups.value.forEach { f ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // Size is shown in whole KB by integer division: 1,500,000 bytes shows
                            // as 1464 KB.
                            Text("${f.name}  (${f.length() / 1024} KB)", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                            // This only records the chosen file. The restore itself waits for the
                            // confirmation dialog.
                            CustomOutlinedButton(text = "Pulihkan", enabled = !sibuk.value, onClick = { pilihPulih.value = f }, compact = true)
                        }
                    }
                }
                CommonSurfaceCard(Modifier.fillMaxWidth()) {
                    Text("Reset Data Transaksi", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("Semua transaksi ditandai terhapus dan stok dinolkan; master data tetap. Backup dibuat otomatis lebih dulu.", style = MaterialTheme.typography.bodySmall)
                    CustomButton(text = "Reset Data", icon = Icons.Default.DeleteForever, variant = CustomButtonVariant.Danger, enabled = !sibuk.value,
                        onClick = { tanyaReset.value = true }, modifier = Modifier.padding(top = CommonUiDimens.spacingSm))
                }
                CommonSurfaceCard(Modifier.fillMaxWidth()) {
                    Text("Unduh Database dari Server", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // ifBlank shows a placeholder when no root URL is set.
                    Text("Mode ${sessionManager.operationMode}: database lokal diganti salinan dari ${BaseUrl.ROOT_URL.ifBlank { "(server belum diatur)" }}.", style = MaterialTheme.typography.bodySmall)
                    CustomOutlinedButton(text = "Unduh DB", icon = Icons.Default.CloudDownload, enabled = !sibuk.value, onClick = {
                        scope.launch {
                            // An exception from the check becomes a Danger toast, falling back to
                            // a fixed text when it has no message. The backup list is reloaded
                            // either way.
                            try {
                                pendingDownloadCheck(sessionManager, scope, toastLevel, snackbar, sibuk, httpClient, pendingSebelumUnduh, showUnduhSheet)
                            } catch (e: Exception) {
                                lapor(scope, toastLevel, snackbar, e.message ?: "Gagal memeriksa data pending", ToastLevel.Danger)
                            }
                            backups.value = muatBackup()
                        }
                    })
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }

    // The dialog shows while a file is chosen. Confirming clears the choice before launching the
    // restore, so the dialog closes at once.
    pilihPulih.value?.let { f ->
        CustomDialog(
            title = "Pulihkan Database",
            message = "Isi database sekarang diganti dengan cadangan ${f.name}. Isi sekarang dicadangkan lebih dulu.",
            type = DialogType.WARNING, confirmText = "Pulihkan", dismissText = "Batal",
            onDismiss = { pilihPulih.value = null },
            onConfirm = {
                pilihPulih.value = null
                scope.launch {
                    setSibuk(sibuk, true)
                    // The restore runs on the IO dispatcher inside runCatching, so a failure comes
                    // back as a result to report rather than an exception in this coroutine.
                    val hasil = withContext(Dispatchers.IO) {
                        runCatching { restoreDatabaseFile(DatabaseHelper.database, f.path, sessionManager.muEmail.orEmpty()) }
                    }
                    setSibuk(sibuk, false)
                    // AppState.tandaiDbDiganti is called after success and failure alike, and the
                    // busy flag is already cleared by then.
                    AppState.tandaiDbDiganti()
                    backups.value = muatBackup()
                    // The success text appends whatever restoreDatabaseFile returned. A failure
                    // shows the exception message.
                    hasil.onSuccess { lapor(scope, toastLevel, snackbar, "Database dipulihkan dari ${f.name}. Isi lama: $it", ToastLevel.Success) }
                        .onFailure { lapor(scope, toastLevel, snackbar, "Gagal memulihkan: ${it.message}", ToastLevel.Danger) }
                }
            },
        )
    }
    // Confirming the reset closes the dialog first, then runs resetDataJob and reloads the backup
    // list.
    if (tanyaReset.value) {
        CustomDialog(
            title = "Reset Data Transaksi",
            message = "Semua transaksi ditandai terhapus dan stok dinolkan. Lanjutkan?",
            type = DialogType.CRITICAL, confirmText = "Reset", dismissText = "Batal",
            onDismiss = { tanyaReset.value = false },
            onConfirm = {
                tanyaReset.value = false
                scope.launch {
                    resetDataJob(sibuk, scope, toastLevel, snackbar)
                    backups.value = muatBackup()
                }
            },
        )
    }
    // Confirming this warning goes straight to jalankanUnduhDb; the pending count is not checked
    // again.
    if (showUnduhSheet.value) {
        CustomDialog(
            title = "Masih Ada Data Belum Terkirim",
            message = "${pendingSebelumUnduh.value} transaksi belum terkirim ke server dan akan hilang bila database diganti.",
            type = DialogType.CRITICAL, confirmText = "Tetap Unduh", dismissText = "Batal",
            onDismiss = { showUnduhSheet.value = false },
            onConfirm = {
                showUnduhSheet.value = false
                scope.launch { jalankanUnduhDb(sessionManager, scope, toastLevel, snackbar, sibuk, httpClient) }
            },
        )
    }
}
