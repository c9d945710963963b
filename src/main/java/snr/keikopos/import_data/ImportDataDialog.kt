/*
 * Shows a dialog that connects to a SQL Server database and copies its data into the app, either
 * as one full import or as a chosen set of parts with a date range for transaction history. The
 * form fields build a SqlServerReader when the connect button is pressed, and once connect()
 * succeeds that reader is kept in remembered state and reused by every later import until
 * disconnect or cancel closes it. Both import buttons launch on the composition's coroutine scope,
 * wrap the reader in a fresh DataImporter, stream progress text into connectionMessage, and store
 * either a result or a formatted error. A shared isImporting flag locks the inputs, checkboxes,
 * disconnect and cancel while a run is in progress.
 */
package snr.keikopos.import_data

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.ExpandCircleDown
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput

/**
 * Keeps all connection, scope and result values as remembered Compose state, so they survive
 * recomposition but are lost when the dialog leaves composition. onDismiss is called only from the
 * cancel action, after the reader has been closed.
 */
@Composable
fun ImportSalesoftDialog(onDismiss: () -> Unit) {
    // This scope belongs to the dialog, so connect and import jobs launched on it are cancelled
    // when the dialog leaves composition.
    val scope = rememberCoroutineScope()

    var isConnecting by remember { mutableStateOf(false) }
    var isConnected  by remember { mutableStateOf(false) }
    var isImporting  by remember { mutableStateOf(false) }
    var connectionMessage by remember { mutableStateOf("") }
    // Becomes non-null only after importAll returns. It then switches the cancel label to
    // "SELESAI" and drives the count table at the bottom.
    var importResult by remember { mutableStateOf<DataImporter.ImportResult?>(null) }
    // Holds the text from formatUiException. Each connect or import attempt clears it before
    // starting.
    var errorMsg     by remember { mutableStateOf<String?>(null) }

    // ── Form SQL Server ───────────────────────────────────────────────────────
    var server   by remember { mutableStateOf("") }
    var database by remember { mutableStateOf("") }
    // These are the initial field values. The port text is parsed only when a connection is
    // attempted.
    var username by remember { mutableStateOf("sa") }
    var port     by remember { mutableStateOf("1433") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }

    // Koneksi disimpan di sini agar persist antar aksi
    var sqlReader by remember { mutableStateOf<SqlServerReader?>(null) }

    // ── History: cakupan + hasil import terpisah ──────────────────────────────
    var cakupan      by remember { mutableStateOf(ImportOpsi.semuaBagian()) }
    var periodeDari  by remember { mutableStateOf("2026-01-01") }
    // Both period bounds stay raw text and go unchecked into ImportOpsi, so this dialog does not
    // validate their format. Per the label, the end bound is exclusive.
    var periodeSampai by remember { mutableStateOf("2026-10-01") }  // eksklusif (< sini)
    // Holds the summary returned by importTerpilih. It is kept apart from importResult, so each
    // import path shows its own result.
    var hasilPilihan by remember { mutableStateOf<String?>(null) }

    // Cancel does nothing while isImporting is true. Otherwise it closes and drops the reader
    // before calling onDismiss.
    CustomDialog(
        title = "Import Data dari Salesoft",
        icon = Icons.Default.CloudDownload,
        iconTint = MaterialTheme.colorScheme.primary,
        cancelText = if (importResult != null) "SELESAI" else "BATAL",
        buttonCount = 1,
        onCancel = { if (!isImporting) { sqlReader?.close(); sqlReader = null; onDismiss() } }
    ) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {

            // ── Form SQL Server ───────────────────────────────────────────────
            Text("Koneksi SQL Server", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

            // Every connection field is disabled while connected or importing, so the values
            // cannot change while a reader built from them exists.
            CustomInput(
                value = server, onValueChange = { server = it },
                placeholder = "192.168.1.100",
                label = "Host / IP",
                enabled = !isConnected && !isImporting
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(modifier = Modifier.width(100.dp)) {
                    // KeyboardType.Number only chooses the soft keyboard and does not stop other
                    // text, which is why connecting falls back when parsing fails.
                    CustomInput(
                        value = port, onValueChange = { port = it },
                        label = "Port",
                        enabled = !isConnected && !isImporting,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
                CustomInput(
                    value = database, onValueChange = { database = it },
                    placeholder = "Salesoft",
                    label = "Database", modifier = Modifier.weight(1f),
                    enabled = !isConnected && !isImporting
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CustomInput(
                    value = username, onValueChange = { username = it },
                    label = "Username", modifier = Modifier.weight(1f),
                    enabled = !isConnected && !isImporting
                )
                // showPassword switches between PasswordVisualTransformation and plain text, and
                // the trailing icon, label and description flip with it.
                CustomInput(
                    value = password, onValueChange = { password = it },
                    label = "Password", modifier = Modifier.weight(1f),
                    enabled = !isConnected && !isImporting,
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = {
                        CustomIconButton(
                            icon = if (showPassword) Icons.Default.VisibilityOff else Icons.Default.ExpandCircleDown,
                            text = if (showPassword) "Sembunyikan Password" else "Tampilkan Password",
                            onClick = { showPassword = !showPassword },
                            size = 30.dp,
                            pad = 4.dp,
                            description = if (showPassword) "Sembunyikan password" else "Tampilkan password"
                        )
                    }
                )
            }

            // ── Tombol Uji Koneksi ────────────────────────────────────────────
            if (!isConnected) {
                // This button appears only while disconnected and is replaced by the disconnect
                // button once isConnected turns true.
                CustomButton(
                    text = "UJI KONEKSI",
                    isLoading = isConnecting,
                    onClick = {
                        scope.launch {
                            // The flags are set before the try, so the finally block resets
                            // isConnecting whether connect succeeds or throws.
                            isConnecting = true
                            errorMsg = null
                            connectionMessage = ""
                            try {
                                // A port of "1500" becomes 1500. An empty or non-numeric port such
                                // as "14a" falls back to 1433.
                                val reader = SqlServerReader(
                                    server,
                                    database,
                                    username,
                                    port.toIntOrNull() ?: 1433,
                                    password
                                )
                                // sqlReader and isConnected are set only after connect() returns,
                                // so a throwing connect leaves the dialog disconnected with only
                                // errorMsg filled.
                                reader.connect()
                                sqlReader = reader
                                isConnected = true
                            } catch (e: Exception) {
                                // The exception is shown as text in the form "qualified class
                                // name: message" in the error panel.
                                errorMsg = formatUiException(e)
                            } finally {
                                isConnecting = false
                            }
                        }
                    }
                )
            } else {
                // Disconnect is disabled during an import, so the reader in use is not closed
                // mid-run. Clicking it closes and clears the reader and resets both messages,
                // which brings back the editable form.
                CustomButton(
                    text = "PUTUSKAN KONEKSI",
                    icon = Icons.Default.Close,
                    enabled = !isImporting,
                    onClick = {
                        sqlReader?.close()
                        sqlReader = null
                        isConnected = false
                        connectionMessage = ""
                        errorMsg = null
                    }
                )
            }

            // Shows the latest progress string from the DataImporter callbacks. It stays visible
            // after a run until a new connect attempt or a disconnect clears it.
            if (connectionMessage.isNotEmpty()) {
                Text(connectionMessage, color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            }

            if (errorMsg != null) {
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    // SelectionContainer lets the user select and copy the error text.
                    SelectionContainer {
                        // The errorMsg != null check above, made in the same composition pass,
                        // makes the non-null assertion hold here.
                        Text(
                            errorMsg!!,
                            modifier = Modifier.padding(8.dp),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            fontSize = 12.sp
                        )
                    }
                }
            }

            // The import sections are composed only while a connected reader is held.
            if (isConnected) {
                // ── Tombol Mulai Import ───────────────────────────────────────
                HorizontalDivider()
                Text("Import Data", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Data yang akan diimpor: Jenis, Lokasi, Barang (termasuk berat satuan), Barang Multi Harga, Tipe Harga & Harga per Tipe Customer (Harga_G/Harga_GS/Harga_DO), Customer, Supplier, Stok",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
                )

                CustomButton(
                    text = "MULAI IMPORT",
                    isLoading = isImporting,
                    onClick = {
                        scope.launch {
                            // isImporting is shared with the selective import, so either run
                            // disables the inputs, checkboxes, disconnect and cancel.
                            isImporting = true
                            errorMsg = null
                            // The old result is cleared first, so a failed run leaves no stale
                            // count table.
                            importResult = null
                            try {
                                // A return@launch from inside the try still runs the finally
                                // block, so isImporting is reset even when no reader is held.
                                val reader = sqlReader ?: return@launch
                                // Each run wraps the shared reader in a new DataImporter. Its
                                // progress lambda writes into connectionMessage, which recomposes
                                // the status line during the import.
                                importResult = DataImporter(reader).importAll { connectionMessage = it }
                            } catch (e: Exception) {
                                errorMsg = formatUiException(e)
                            } finally {
                                isImporting = false
                            }
                        }
                    }
                )

                // ── History: cakupan + hasil terpisah ─────────────────────
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                Text("Cakupan Import", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    "Pilih data yang mau diimpor. Rentang tanggal hanya berlaku untuk " +
                        "history transaksi. Kalau sumbernya DUA database (mis. BKP + " +
                        "NonBKP), jangan pakai tombol ini untuk history: jalankan jalur " +
                        "headless sekali untuk keduanya (gradlew :composeApp:historyImport), " +
                        "karena saldo awal stok dihitung dari gabungan.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
                )
                // Builds one checkbox row per BagianImport entry, in declaration order, using each
                // entry's label.
                for (b in BagianImport.values()) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        val ikut = b in cakupan
                        // Assigns a new collection built with + or -, so Compose sees the state
                        // change. For example, unchecking a part removes it from cakupan and
                        // checking it adds it back.
                        Checkbox(checked = ikut, onCheckedChange = { ck ->
                            cakupan = if (ck) cakupan + b else cakupan - b
                        }, enabled = !isImporting)
                        Text(b.label, fontSize = 12.sp)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CustomInput(
                        value = periodeDari, onValueChange = { periodeDari = it },
                        label = "History dari (yyyy-MM-dd)", modifier = Modifier.weight(1f),
                        enabled = !isImporting
                    )
                    CustomInput(
                        value = periodeSampai, onValueChange = { periodeSampai = it },
                        label = "sampai (eksklusif)", modifier = Modifier.weight(1f),
                        enabled = !isImporting
                    )
                }
                // Runs only the parts ticked in cakupan. The date range affects only history data.
                CustomButton(
                    text = "IMPOR TERPILIH",
                    isLoading = isImporting,
                    onClick = {
                        scope.launch {
                            isImporting = true
                            errorMsg = null
                            // Only the selective summary is cleared, so a count table from an
                            // earlier full import stays visible.
                            hasilPilihan = null
                            try {
                                val reader = sqlReader ?: return@launch
                                // The database text matches the one used for connecting, because
                                // that field is locked while connected.
                                val opsi = ImportOpsi(cakupan, database, periodeDari, periodeSampai)
                                hasilPilihan = DataImporter(reader).importTerpilih(opsi) { connectionMessage = it }
                            } catch (e: Exception) {
                                errorMsg = formatUiException(e)
                            } finally {
                                isImporting = false
                            }
                        }
                    }
                )
                // Shows the returned summary text together with a hint about verifying stock,
                // receivables and payables afterwards.
                hasilPilihan?.let { teks ->
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.tertiaryContainer
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text("Hasil import terpilih:", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            Text(teks, fontSize = 12.sp)
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "Verifikasi stok per lokasi, piutang, dan hutang: " +
                                    "python tools/verifikasi_import_history.py",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp
                            )
                        }
                    }
                }

                // ── Hasil Import ──────────────────────────────────────────────
                importResult?.let { result ->
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.tertiaryContainer
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text("Hasil Import:", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            // Adds one row per count in ImportResult, in a fixed order that
                            // matches the list of imported data shown above the button.
                            resultRow("Jenis",            result.jenis)
                            resultRow("Lokasi",           result.lokasi)
                            resultRow("Barang",           result.barang)
                            resultRow("Barang Multi Harga", result.barangMultiHarga)
                            resultRow("Tipe Harga Customer",  result.tipeHarga)
                            resultRow("Harga per Tipe Customer", result.barangHargaCustomer)
                            resultRow("Customer",         result.customer)
                            resultRow("Supplier",         result.supplier)
                            resultRow("Stock",            result.stock)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Turns an exception into one display line. For example, IllegalStateException("  timeout ")
 * becomes "java.lang.IllegalStateException: timeout".
 */
private fun formatUiException(error: Throwable): String {
    // qualifiedName is null for anonymous or local classes. In that case simpleName is tried, and
    // then the fixed fallback text.
    val kind = error::class.qualifiedName ?: error::class.simpleName ?: "UnknownException"
    // A null, empty or whitespace-only message is replaced by "(message kosong)", so the line
    // never ends with a bare colon.
    val msg = error.message?.trim().orEmpty().ifBlank { "(message kosong)" }
    return "$kind: $msg"
}

/**
 * Shows one label and its count as "<count> baris". Counts above zero use the tertiary color, and
 * zero or less is muted, so for example 12 is highlighted while 0 is greyed.
 */
@Composable
private fun resultRow(label: String, count: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 12.sp)
        Text(
            "$count baris", fontSize = 12.sp, fontWeight = FontWeight.Bold,
            color = if (count > 0) MaterialTheme.colorScheme.tertiary
                    else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
