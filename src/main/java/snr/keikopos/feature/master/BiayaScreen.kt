/*
 * Manages operational cost entries, each stored as a chart-of-accounts account under a chosen
 * header. State lives in remembered values inside BiayaScreen. loadData fills the account and
 * header lists, daftarBiaya narrows them to the selected header, and the form, row clicks and
 * Enter on the code field all write into biayaItem. New codes are the header id plus
 * computeNextSuffix. They are regenerated on reset, on a header change outside edit mode, and
 * after a reload when the code is blank.
 */
package snr.keikopos.feature.master

import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.ImeAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BiayaModel

/**
 * Akhiran kode berikutnya di bawah header [headerId]: satu di atas akhiran angka terbesar akun
 * yang kodenya diawali nomor header itu, dimulai dari 1001, empat digit (mis. "1001", "1002").
 */
internal fun computeNextSuffix(allAkun: List<AkunEntity>, headerId: Int): String {
    // Any code that starts with the header's digits counts, and only all-digit remainders are
    // kept. Header 6 with codes "61001" and "61003" gives 1001 and 1003, so the next suffix is
    // "1004". With no match it starts at 1000 + 1 = "1001".
    val awalan = headerId.toString()
    val terpakai = allAkun.filter { it.kodeAkun.startsWith(awalan) }.mapNotNull { it.kodeAkun.drop(awalan.length).toIntOrNull() }
    // padStart only changes short results: a largest suffix of 5 yields "0006".
    return ((terpakai.maxOrNull() ?: 1000) + 1).toString().padStart(4, '0')
}

/**
 * Master biaya operasional. Tiap biaya adalah akun CoA di bawah header yang dipilih; kode baru
 * diisi awal dengan nomor header diikuti akhiran berikutnya ([computeNextSuffix]).
 * [onBackButton] = nama lain [onBack].
 */
@Composable
fun BiayaScreen(onBack: () -> Unit = {}, onBackButton: (() -> Unit)? = null) {
    val kembali = onBackButton ?: onBack
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    val coARepo = repositorySwitcher.getCoARepository()
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val biayaItem = remember { mutableStateOf(BiayaModel("", "")) }
    val isEdit = remember { mutableStateOf(false) }
    val selectedHeader = remember { mutableStateOf<AkunHeaderEntity?>(null) }
    val idBiayaForm = remember { mutableStateOf<String?>(null) }
    val allAkun = remember { mutableStateOf<List<AkunEntity>>(emptyList()) }
    val kodeSuffix = remember { mutableStateOf("") }
    val headers = remember { mutableStateOf<List<AkunHeaderEntity>>(emptyList()) }
    val cari = remember { mutableStateOf("") }
    val showListDialog = remember { mutableStateOf(false) }
    val focusKode = remember { FocusRequester() }

    // Does nothing when no header is selected. Otherwise it stores the suffix and writes the
    // header id followed by it into the code, e.g. header 6 and suffix "1001" give "61001".
    val isiKodeBaru = {
        selectedHeader.value?.let { h ->
            kodeSuffix.value = computeNextSuffix(allAkun.value, h.id)
            biayaItem.value = biayaItem.value.copy(kode = "${h.id}${kodeSuffix.value}")
        }
    }
    // Takes one snapshot of each flow with first(), so later database changes appear only after
    // another call. A missing header selection falls back to the first header. The code is filled
    // only for a new, blank entry, so a code the user typed survives a reload.
    val loadData: suspend () -> Unit = {
        allAkun.value = coARepo.getAllAkun().first()
        headers.value = coARepo.getAllHeaders().first()
        if (selectedHeader.value == null) selectedHeader.value = headers.value.firstOrNull()
        if (!isEdit.value && biayaItem.value.kode.isBlank()) isiKodeBaru()
    }
    // Loads an existing cost into the form and switches to edit mode, which makes the code field
    // read-only.
    val terapkanBiayaKeForm: (BiayaModel) -> Unit = { b ->
        biayaItem.value = b; idBiayaForm.value = b.id; isEdit.value = true
    }
    // Recomputed on every recomposition from allAkun. With no header selected it matches accounts
    // whose header is 0.
    val daftarBiaya = allAkun.value.filter { it.header == (selectedHeader.value?.id ?: 0) }
        .map { BiayaModel(it.kodeAkun, it.nama, it.kodeAkun) }
    // Looks for the trimmed typed code among the current header's costs. With no match the form is
    // left as it is.
    val enterKodeBiaya: suspend () -> Unit = {
        daftarBiaya.firstOrNull { it.kode == biayaItem.value.kode.trim() }?.let(terapkanBiayaKeForm)
    }
    val simpan = SaveBiayaAction {
        saveBiaya(
            sessionManager, snackbarHostState, repositorySwitcher.biayaRepository, repositorySwitcher, scope, loadData, focusKode,
            toastLevel, biayaItem, isEdit, selectedHeader, idBiayaForm, allAkun, kodeSuffix,
        )
    }
    // After a successful delete the form is cleared before loadData, so the blank code lets
    // loadData fill in a fresh one. Any exception leaves the form as it was and shows the error
    // text.
    val hapus = DeleteBiayaAction {
        try {
            coARepo.deleteAkun(biayaItem.value.kode)
            toastLevel.value = ToastLevel.Success
            scope.launch { snackbarHostState.showSnackbar("Data biaya dihapus") }
            isEdit.value = false; idBiayaForm.value = null; biayaItem.value = BiayaModel("", "")
            loadData()
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            scope.launch { snackbarHostState.showSnackbar("Error Delete: ${e.message}") }
        }
    }
    LaunchedEffect(Unit) { loadData() }

    // A blank search shows everything; otherwise the code or name must contain the text, ignoring
    // case.
    val tampil = daftarBiaya.filter { cari.value.isBlank() || it.kode.contains(cari.value, true) || it.nama.orEmpty().contains(cari.value, true) }
        .sortedWith(BiayaKodeComparator)
    // Reset clears edit state and then calls isiKodeBaru, so the form starts again with the next
    // free code for the current header.
    MasterCrudLayout(
        title = "Data Biaya", subtitle = "Kelola biaya operasional", namaData = "Biaya", onBack = kembali,
        snackbarHostState = snackbarHostState, toastLevel = toastLevel.value, isEdit = isEdit.value,
        onSave = { scope.launch { simpan(this) } },
        onReset = { isEdit.value = false; idBiayaForm.value = null; biayaItem.value = BiayaModel("", ""); isiKodeBaru() },
        onDelete = { scope.launch { hapus(this) } },
        searchText = cari.value, onSearch = { cari.value = it },
        form = {
            CustomExposedDropdown(modifier = Modifier.fillMaxWidth(), 
                value = selectedHeader.value?.let { "${it.id} - ${it.nama}" }.orEmpty(), label = "Header Akun",
                options = headers.value.map { "${it.id} - ${it.nama}" },
                onValueChange = { pilihan ->
                    selectedHeader.value = headers.value.firstOrNull { "${it.id} - ${it.nama}" == pilihan }
                    if (!isEdit.value) isiKodeBaru()
                },
            )
            CustomInput(modifier = Modifier.fillMaxWidth(), 
                value = biayaItem.value.kode, onValueChange = { biayaItem.value = biayaItem.value.copy(kode = it) }, label = "Kode",
                focusRequester = focusKode, readOnly = isEdit.value,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { scope.launch { EnterKodeBiayaAction(enterKodeBiaya)(this) } }),
            )
            CustomInput(modifier = Modifier.fillMaxWidth(), value = biayaItem.value.nama.orEmpty(), onValueChange = { biayaItem.value = biayaItem.value.copy(nama = it) }, label = "Nama Biaya")
        },
        listHeader = { MasterListRow(listOf("Kode" to 1f, "Nama" to 2f), bold = true) },
    ) {
        // Each row click passes the row's cost and terapkanBiayaKeForm, together with the current
        // wide-screen flag and the list-dialog state.
        items(tampil) { b ->
            MasterListRow(listOf(b.kode to 1f, b.nama.orEmpty() to 2f)) {
                ApplyBiayaAndCloseDialog(terapkanBiayaKeForm, b, AppViewportState.isWideScreenState(), showListDialog)()
            }
        }
        // Also shown when a search filters every row out.
        if (tampil.isEmpty()) item { Text("Belum ada biaya di header ini.") }
    }
}
