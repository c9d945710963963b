/*
 * Builds the export/import tool screen: one export button per TABEL entry, a table dropdown with a
 * file path field for import, and a button that opens the legacy-database import dialog. Export
 * and import both go through the jalankan helper, which marks the screen busy, runs the work on
 * Dispatchers.IO and turns the returned text or the exception into a snackbar message. The busy
 * flag disables the export and import buttons while a job runs.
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
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.import_data.ImportSalesoftDialog
import snr.keikopos.util.escapeBack
import java.io.File

/**
 * Ekspor data master ke CSV di `<folder kerja>/export`, impor CSV/xlsx ke tabel master
 * ([EksporImporData]), dan impor dari database program lama ([ImportSalesoftDialog]).
 */
@Composable
fun ExportImportScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Passed to showToast and read by CustomToastSnackbar to style the message.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // True while a job runs; it disables the export and import buttons and shows the import button
    // as loading.
    val sibuk = remember { mutableStateOf(false) }
    // Starts on the first TABEL key, Barang, because TABEL is a linked map that keeps insertion
    // order.
    val tabelImpor = remember { mutableStateOf(EksporImporData.TABEL.keys.first()) }
    // Raw path text, trimmed only when the import starts.
    val berkasImpor = remember { mutableStateOf("") }
    val showSalesoft = remember { mutableStateOf(false) }
    // Falls back to the current directory "." when user.dir is unset; ekspor creates the folder,
    // this line does not.
    val folderEkspor = File(System.getProperty("user.dir") ?: ".", "export")

    // gagalAwal prefixes the failure message and kerja returns the success message; a failed
    // Barang import, for example, shows "Impor Barang gagal: " followed by the exception message.
    val jalankan: (String, () -> String) -> Unit = { gagalAwal, kerja ->
        scope.launch {
            sibuk.value = true
            // runCatching turns an exception from the work into a failure result, so the busy flag
            // on the next line is cleared after a failure too.
            val hasil = withContext(Dispatchers.IO) { runCatching(kerja) }
            sibuk.value = false
            // Success shows kerja's text at Success level; failure shows the prefixed message at
            // Danger level.
            hasil.onSuccess { showToast(scope, toastLevel, snackbar, it, ToastLevel.Success) }
                .onFailure { showToast(scope, toastLevel, snackbar, "$gagalAwal: ${it.message}", ToastLevel.Danger) }
        }
    }

    Box(Modifier.fillMaxSize().escapeBack(onBack)) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Export / Import", subtitle = "Data master ke/dari berkas CSV atau Excel", onBack = onBack)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
            ) {
                CommonSurfaceCard(Modifier.fillMaxWidth()) {
                    Text("Ekspor", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    // Shows the resolved export folder path.
                    Text("Berkas CSV (pemisah ;) disimpan di ${folderEkspor.path}.", style = MaterialTheme.typography.bodySmall)
                    Row(Modifier.padding(top = CommonUiDimens.spacingSm), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        // One button per TABEL key, in map order, all sharing the busy flag.
                        EksporImporData.TABEL.keys.forEach { judul ->
                            CustomOutlinedButton(text = judul, icon = Icons.Default.FileDownload, enabled = !sibuk.value, onClick = {
                                jalankan("Ekspor $judul gagal") { "Ekspor $judul: ${EksporImporData.ekspor(DatabaseHelper.database, judul, folderEkspor).path}" }
                            })
                        }
                    }
                }
                CommonSurfaceCard(Modifier.fillMaxWidth()) {
                    Text("Impor", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("Baris pertama berisi nama kolom seperti hasil ekspor; kode yang sudah ada ditimpa.", style = MaterialTheme.typography.bodySmall)
                    Row(Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingSm), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                        // Options come from the TABEL keys, so the chosen value is always a valid
                        // key for impor.
                        CustomExposedDropdown(value = tabelImpor.value, label = "Tabel", options = EksporImporData.TABEL.keys.toList(),
                            onValueChange = { tabelImpor.value = it }, modifier = Modifier.weight(1f))
                        CustomInput(value = berkasImpor.value, onValueChange = { berkasImpor.value = it }, label = "Path berkas (.csv / .xlsx)", modifier = Modifier.weight(2f))
                        // Enabled only when idle and a path has been typed; the table and the
                        // trimmed path are read at click time.
                        CustomButton(text = "Impor", icon = Icons.Default.FileUpload, isLoading = sibuk.value, enabled = !sibuk.value && berkasImpor.value.isNotBlank(), onClick = {
                            val judul = tabelImpor.value
                            val f = File(berkasImpor.value.trim())
                            jalankan("Impor $judul gagal") { "Impor $judul: ${EksporImporData.impor(DatabaseHelper.database, judul, f)} baris tersimpan" }
                        })
                    }
                }
                CommonSurfaceCard(Modifier.fillMaxWidth()) {
                    Text("Impor dari Program Lama", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("Master dan histori transaksi dari database SQL Server program lama.", style = MaterialTheme.typography.bodySmall)
                    // Opens the dialog through showSalesoft; this button does not depend on the
                    // busy flag.
                    CustomOutlinedButton(text = "Buka Impor SQL Server…", icon = Icons.Default.CloudDownload, onClick = { showSalesoft.value = true },
                        modifier = Modifier.padding(top = CommonUiDimens.spacingSm))
                }
            }
        }
        // The snackbar overlays the bottom of the screen and takes its style from the current
        // toastLevel.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(16.dp)) { CustomToastSnackbar(it, toastLevel.value) }
    }
    // The dialog sits outside the Box and closes by resetting showSalesoft.
    if (showSalesoft.value) ImportSalesoftDialog(onDismiss = { showSalesoft.value = false })
}
