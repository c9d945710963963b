/*
 * Lists suppliers and edits one at a time in a shared form laid out by MasterCrudLayout, with all
 * data going through the supplier repository. item is the form content, and isEdit tells whether
 * that content came from a list click. Clicking a row loads that supplier and locks its code.
 * simpan validates, writes and reports, then resets the form and reloads. hapus deletes by the
 * form's code and does the same reset and reload. The shown list is daftar filtered by cari on
 * every recomposition.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency

/**
 * Master pemasok: kode, nama, alamat dan telepon. Kode unik: kode baru yang sudah dipakai
 * pemasok aktif ditolak. Saldo hutang hanya ditampilkan.
 * [onBackButton] = nama lain [onBack].
 */
@Composable
fun SupplierScreen(onBack: () -> Unit = {}, onBackButton: (() -> Unit)? = null) {
    val kembali = onBackButton ?: onBack
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val repo = LocalRepositorySwitcher.current.supplierRepository
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    var daftar by remember { mutableStateOf<List<SupplierEntity>>(emptyList()) }
    var cari by remember { mutableStateOf("") }
    var item by remember { mutableStateOf(SupplierEntity()) }
    var isEdit by remember { mutableStateOf(false) }

    // These are suspend lambdas, so they run inside scope.launch or the LaunchedEffect and never
    // directly from a click.
    val muat: suspend () -> Unit = { daftar = repo.getSupplierEntities() }
    val reset = { item = SupplierEntity(); isEdit = false }
    val pesan: (ToastLevel, String) -> Unit = { lv, teks -> toastLevel = lv; scope.launch { snackbarHostState.showSnackbar(teks) } }
    val simpan: suspend () -> Unit = simpan@{
        // The code is trimmed for the checks and for the saved copy. The name is only checked, not
        // trimmed.
        val kode = item.kode.trim()
        if (kode.isBlank()) { pesan(ToastLevel.Warning, "Kode tidak boleh kosong"); return@simpan }
        if (item.nama.isNullOrBlank()) { pesan(ToastLevel.Warning, "Nama tidak boleh kosong"); return@simpan }
        // Only new entries are checked. An unknown code gives null, and null == 0 is false, so it
        // passes; a code held only by a deleted supplier also passes.
        if (!isEdit && repo.getSupplierEntity(kode)?.isDeleted == 0) { pesan(ToastLevel.Warning, "Kode $kode sudah dipakai"); return@simpan }
        try {
            repo.saveSupplier(item.copy(kode = kode))
            // The message reads isEdit before reset() clears it, so this call must stay ahead of
            // reset.
            pesan(ToastLevel.Success, if (isEdit) "Supplier diperbarui" else "Supplier tersimpan")
            reset(); muat()
        } catch (e: Exception) {
            pesan(ToastLevel.Danger, "Error Save: ${e.message}")
        }
    }
    val hapus: suspend () -> Unit = {
        try {
            // Uses the code of the supplier currently loaded in the form.
            repo.deleteSupplier(item.kode)
            pesan(ToastLevel.Success, "Supplier dihapus")
            reset(); muat()
        } catch (e: Exception) {
            pesan(ToastLevel.Danger, "Error Delete: ${e.message}")
        }
    }
    LaunchedEffect(Unit) { muat() }

    // Matches the query against code or name, ignoring case; a blank query keeps every supplier.
    val tampil = daftar.filter { cari.isBlank() || it.kode.contains(cari, true) || it.nama.orEmpty().contains(cari, true) }
    MasterCrudLayout(
        title = "Data Supplier", subtitle = "Kelola data pemasok", namaData = "Supplier", onBack = kembali,
        snackbarHostState = snackbarHostState, toastLevel = toastLevel, isEdit = isEdit,
        onSave = { scope.launch { simpan() } }, onReset = reset, onDelete = { scope.launch { hapus() } },
        searchText = cari, onSearch = { cari = it },
        form = {
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.kode, onValueChange = { item = item.copy(kode = it) }, label = "Kode", readOnly = isEdit)
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.nama.orEmpty(), onValueChange = { item = item.copy(nama = it) }, label = "Nama")
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.alamat.orEmpty(), onValueChange = { item = item.copy(alamat = it) }, label = "Alamat")
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.telepon.orEmpty(), onValueChange = { item = item.copy(telepon = it) }, label = "Telepon")
            if (isEdit) Text("Saldo hutang: ${formatCurrency(item.saldo)}")
        },
        listHeader = { MasterListRow(listOf("Kode" to 1f, "Nama" to 2f, "Telepon" to 1.2f), bold = true) },
    ) {
        items(tampil) { s ->
            MasterListRow(listOf(s.kode to 1f, s.nama.orEmpty() to 2f, s.telepon.orEmpty() to 1.2f)) { item = s; isEdit = true }
        }
        // This tests the filtered list, so the text also appears when a search matches nothing.
        if (tampil.isEmpty()) item { Text("Belum ada supplier.") }
    }
}
