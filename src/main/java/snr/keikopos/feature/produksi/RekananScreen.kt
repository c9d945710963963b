/*
 * Shows the partner master screen as an entry form above a searchable list, backed by the rekanan
 * DAO. Tapping a list row copies it into the form and switches to edit mode. Saving or deleting
 * writes through the DAO, resets the form, reloads the whole list and shows a toast. The toast
 * style is kept in shared state that the snackbar host reads, so it is set before each message is
 * shown.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.RekananEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.util.BackHandler

/** Baris daftar rekanan. */
typealias RekananFull = RekananEntity

/**
 * Master rekanan (penjahit/pewarna/pembatik yang menerima titipan produksi): daftar, cari,
 * tambah, ubah, hapus. Kembali lewat [onBackButton] atau [onBackClick].
 */
@Composable
fun RekananScreen(onBackButton: (() -> Unit)? = null, onBackClick: (() -> Unit)? = null) {
    // onBackButton wins over onBackClick; when both are null, back does nothing.
    val onBack = onBackButton ?: onBackClick ?: {}
    val scope = rememberCoroutineScope()
    // The DAO is fetched once and reused across recompositions.
    val dao = remember { DatabaseHelper.database.rekananDao() }
    val snackbarHostState = remember { SnackbarHostState() }
    // Read by the SnackbarHost below; pesan sets it before showing text so the toast gets the
    // right style.
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    // Holds the unfiltered list; search filtering happens at render time, so typing never queries
    // the database.
    var daftar by remember { mutableStateOf<List<RekananFull>>(emptyList()) }
    var cari by remember { mutableStateOf("") }
    // A default RekananEntity() stands for a new, empty entry; every save, delete or "Baru" puts
    // one back.
    var form by remember { mutableStateOf(RekananEntity()) }
    // True only after a list row is picked; it shows the delete button and keeps the row's
    // createdAt on save.
    var isEdit by remember { mutableStateOf(false) }
    // Replaces the list with a fresh query; called on entry and after every save or delete.
    val muat = { daftar = dao.selectAllList() }
    // showSnackbar suspends, so it runs in a launched coroutine; the level is set first so the
    // toast matches the message.
    fun pesan(level: ToastLevel, teks: String) = scope.launch { toastLevel = level; snackbarHostState.showSnackbar(teks) }

    BackHandler(onBack = { onBack() })
    // The Unit key makes the first load run once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { muat() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Data Rekanan", subtitle = "Kelola rekanan produksi titip", onBack = onBack, actions = lambda669723762)
            CommonSurfaceCard(Modifier.fillMaxWidth().padding(8.dp)) {
                CustomInput(form.nama, { form = form.copy(nama = it) }, "Nama", Modifier.fillMaxWidth())
                CustomInput(form.jenisProses.orEmpty(), { form = form.copy(jenisProses = it) }, "Jenis proses", Modifier.fillMaxWidth())
                CustomInput(form.alamat.orEmpty(), { form = form.copy(alamat = it) }, "Alamat", Modifier.fillMaxWidth())
                CustomInput(form.telepon.orEmpty(), { form = form.copy(telepon = it) }, "Telepon", Modifier.fillMaxWidth())
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    CustomButton("Baru", { form = RekananEntity(); isEdit = false }, icon = Icons.Default.Add, variant = CustomButtonVariant.Neutral)
                    if (isEdit) CustomButton("Hapus", {
                        // The row is soft-deleted by form.id, then the form is cleared before
                        // reloading, so the deleted row cannot stay in edit mode.
                        dao.softDelete(form.id); form = RekananEntity(); isEdit = false; muat(); pesan(ToastLevel.Success, "Rekanan dihapus")
                    }, icon = Icons.Default.Delete, variant = CustomButtonVariant.Danger)
                    CustomButton("Simpan", {
                        // A name of only spaces counts as blank: a warning is shown and nothing is
                        // saved.
                        if (form.nama.isBlank()) pesan(ToastLevel.Warning, "Nama tidak boleh kosong")
                        else {
                            // Text is trimmed, and blank optional fields become null, e.g. telepon
                            // "  " is stored as null. When editing, the existing createdAt is
                            // kept; for a new entry takeIf gives null, so the current time is
                            // used.
                            dao.upsert(form.copy(nama = form.nama.trim(), jenisProses = form.jenisProses?.trim()?.ifBlank { null },
                                alamat = form.alamat?.trim()?.ifBlank { null }, telepon = form.telepon?.trim()?.ifBlank { null },
                                createdAt = form.createdAt.takeIf { isEdit } ?: System.currentTimeMillis()))
                            // The form is reset after saving, so the next input starts a new entry
                            // rather than overwriting the saved one.
                            form = RekananEntity(); isEdit = false; muat(); pesan(ToastLevel.Success, "Rekanan disimpan")
                        }
                    }, icon = Icons.Default.Save)
                }
            }
            // The search text only filters the in-memory list built below.
            CustomInput(cari, { cari = it }, "Cari rekanan", Modifier.fillMaxWidth().padding(horizontal = 8.dp), isSearchBar = true, leadingIcon = lambda695530706)
            LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
                // A blank search shows every row; otherwise rows match case-insensitively on name
                // or process type, with a null type treated as empty. Keying by id requires the
                // ids in the list to be distinct.
                items(daftar.filter { cari.isBlank() || it.nama.contains(cari, true) || it.jenisProses.orEmpty().contains(cari, true) }, key = { it.id }) { r ->
                    Column(Modifier.fillMaxWidth().clickable { form = r; isEdit = true }.padding(vertical = 6.dp)) {
                        // The process type is appended only when present, e.g. nama "Ani",
                        // jenisProses "Jahit" gives "Ani (Jahit)".
                        Text(r.nama + (r.jenisProses?.let { " ($it)" }.orEmpty()), fontWeight = FontWeight.SemiBold)
                        // Only non-null address and phone are joined; when both are null the
                        // second line is empty.
                        Text(listOfNotNull(r.alamat, r.telepon).joinToString(" • "), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    HorizontalDivider()
                }
            }
        }
        // Every snackbar is drawn by CustomToastSnackbar with the current toastLevel.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel) }
    }
}
