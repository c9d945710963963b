/*
 * Customer master screen that keeps the list, the search text and the edited record in local
 * Compose state. muat loads customers and active price types, and the list and form write into
 * item. simpan and hapus run in the coroutine scope, report through pesan, then reset and reload.
 * isEdit decides both whether the code is editable and whether a save checks for a duplicate code.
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
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency

/**
 * Master pelanggan: kode, nama, alamat, telepon dan tipe harga. Kode unik: kode baru yang sudah
 * dipakai pelanggan aktif ditolak. Saldo piutang dan point hanya ditampilkan. [showTopBar] false
 * (layar di dalam lembar penjualan) menyembunyikan bilah atas; [onBackButton] = nama lain [onBack].
 */
@Composable
fun CustomerScreen(onBack: () -> Unit = {}, showTopBar: Boolean = true, onBackButton: (() -> Unit)? = null) {
    val kembali = onBackButton ?: onBack
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val repo = LocalRepositorySwitcher.current.customerRepository
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    var daftar by remember { mutableStateOf<List<CustomerEntity>>(emptyList()) }
    var tipeHarga by remember { mutableStateOf<List<String>>(emptyList()) }
    var cari by remember { mutableStateOf("") }
    var item by remember { mutableStateOf(CustomerEntity()) }
    var isEdit by remember { mutableStateOf(false) }

    // Price type names come straight from the customer type DAO, active ones only, and feed the
    // Tipe Harga dropdown.
    val muat: suspend () -> Unit = {
        daftar = repo.getCustomerEntities()
        tipeHarga = DatabaseHelper.database.customerTypeDao().selectAllActive().map { it.nama }
    }
    // Clears to a fresh CustomerEntity and leaves edit mode. It is used by the reset button and
    // after each successful save or delete.
    val reset = { item = CustomerEntity(); isEdit = false }
    // The level is set before the snackbar is launched, so the toast colour matches the message.
    val pesan: (ToastLevel, String) -> Unit = { lv, teks -> toastLevel = lv; scope.launch { snackbarHostState.showSnackbar(teks) } }
    val simpan: suspend () -> Unit = simpan@{
        // The code is trimmed once here, and this trimmed form is both checked and saved.
        val kode = item.kode.trim()
        if (kode.isBlank()) { pesan(ToastLevel.Warning, "Kode tidak boleh kosong"); return@simpan }
        if (item.nama.isBlank()) { pesan(ToastLevel.Warning, "Nama tidak boleh kosong"); return@simpan }
        // The duplicate check runs only for new entries. A code is refused only when an existing
        // record has isDeleted == 0, so a missing or deleted record lets the save go ahead.
        if (!isEdit && repo.getCustomerEntity(kode)?.isDeleted == 0) { pesan(ToastLevel.Warning, "Kode $kode sudah dipakai"); return@simpan }
        try {
            repo.saveCustomer(item.copy(kode = kode))
            // The message is chosen before reset, since reset sets isEdit back to false.
            pesan(ToastLevel.Success, if (isEdit) "Customer diperbarui" else "Customer tersimpan")
            reset(); muat()
        } catch (e: Exception) {
            pesan(ToastLevel.Danger, "Error Save: ${e.message}")
        }
    }
    val hapus: suspend () -> Unit = {
        try {
            // Deletes by the form's current code. On failure the form stays loaded.
            repo.deleteCustomer(item.kode)
            pesan(ToastLevel.Success, "Customer dihapus")
            reset(); muat()
        } catch (e: Exception) {
            pesan(ToastLevel.Danger, "Error Delete: ${e.message}")
        }
    }
    LaunchedEffect(Unit) { muat() }

    // A blank search shows all rows. Otherwise kode, nama or alamat must contain the text,
    // ignoring case, with a null alamat treated as empty.
    val tampil = daftar.filter {
        cari.isBlank() || it.kode.contains(cari, true) || it.nama.contains(cari, true) || it.alamat.orEmpty().contains(cari, true)
    }
    MasterCrudLayout(
        title = "Data Customer", subtitle = "Kelola data pelanggan", namaData = "Customer", onBack = kembali, showTopBar = showTopBar,
        snackbarHostState = snackbarHostState, toastLevel = toastLevel, isEdit = isEdit,
        onSave = { scope.launch { simpan() } }, onReset = reset, onDelete = { scope.launch { hapus() } },
        searchText = cari, onSearch = { cari = it },
        form = {
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.kode, onValueChange = { item = item.copy(kode = it) }, label = "Kode", readOnly = isEdit)
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.nama, onValueChange = { item = item.copy(nama = it) }, label = "Nama")
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.alamat.orEmpty(), onValueChange = { item = item.copy(alamat = it) }, label = "Alamat")
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.telepon.orEmpty(), onValueChange = { item = item.copy(telepon = it) }, label = "Telepon")
            CustomExposedDropdown(modifier = Modifier.fillMaxWidth(), value = item.tipe.orEmpty(), label = "Tipe Harga", options = tipeHarga, onValueChange = { item = item.copy(tipe = it) })
            if (isEdit) Text("Saldo piutang: ${formatCurrency(item.saldo)}  ·  Point: ${formatCurrency(item.point)}")
        },
        listHeader = { MasterListRow(listOf("Kode" to 1f, "Nama" to 2f, "Telepon" to 1.2f), bold = true) },
    ) {
        // A row click loads that customer into the form in edit mode, which locks the code and
        // shows saldo and point.
        items(tampil) { c ->
            MasterListRow(listOf(c.kode to 1f, c.nama to 2f, c.telepon.orEmpty() to 1.2f)) { item = c; isEdit = true }
        }
        // Also shown when the search matches nothing.
        if (tampil.isEmpty()) item { Text("Belum ada customer.") }
    }
}
