/*
 * Shows the warranty list with search and add, a form dialog for adding or editing, and
 * confirmation dialogs for claim and delete. All data lives in WarrantyViewModel.state, which is
 * read once per recomposition as s. The screen itself keeps only the warranties awaiting claim or
 * delete confirmation. Rows receive both target holders so their buttons can open these dialogs.
 * Each confirmed action goes to the view model and then clears its target.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.WarrantyEntity
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.SrDropdown

/** Master garansi: cari, tambah, ubah, klaim, hapus; tiap baris menghitung sisa hari garansinya. */
@Composable
fun WarrantyScreen(onBack: () -> Unit = {}) {
    // Remembered, so the same view model and its state survive recomposition; the effect below
    // loads it once.
    val vm = remember { WarrantyViewModel() }
    val s = vm.state
    val klaimTarget = remember { mutableStateOf<WarrantyEntity?>(null) }
    val deleteTarget = remember { mutableStateOf<WarrantyEntity?>(null) }
    LaunchedEffect(Unit) { vm.load() }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        CommonTopAppBar("Master Garansi", onBack = onBack)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomInput(s.search, vm::onSearch, "Cari Garansi", Modifier.weight(1f))
            CustomButton("+ Tambah Garansi", vm::openAdd)
        }
        val daftar = vm.tampil()
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by warranty id, which must be unique within the filtered list for
            // LazyColumn.
            items(daftar.size, key = { daftar[it].id }) { i -> WarrantyItemContent(daftar, i, s, vm, klaimTarget, deleteTarget) }
        }
    }

    // The dialog shows while state.form is non-null. The title says Edit only when a loaded
    // warranty has the same id.
    s.form?.let { f ->
        AlertDialog(
            onDismissRequest = CloseFormAction(vm),
            title = { Text(if (s.items.any { it.id == f.id }) "Edit Garansi" else "Tambah Garansi") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Options read "kode - nama". The current pick is the option that starts with
                    // the form's code followed by " - ", or empty text when none matches. Choosing
                    // an option keeps only the part before " - ", e.g. "B01 - Kabel" stores "B01".
                    val nama = s.barangs.map { "${it.kode} - ${it.nama}" }
                    SrDropdown(nama.firstOrNull { it.startsWith("${f.kodeBarang} - ") }.orEmpty(), nama,
                        { p -> vm.update(f.copy(kodeBarang = p.substringBefore(" - "))) }, "Barang", 360.dp)
                    CustomInput(f.noTrx.orEmpty(), { vm.update(f.copy(noTrx = it)) }, "No. Transaksi", Modifier.fillMaxWidth())
                    // The date is free text here and is only parsed on save.
                    CustomInput(f.tglMulai.orEmpty(), { vm.update(f.copy(tglMulai = it)) }, "Tanggal Mulai (yyyy-MM-dd)", Modifier.fillMaxWidth())
                    // The view model strips non-digits as the user types.
                    CustomInput(s.lama, vm::updateLama, "Lama Garansi (hari)", Modifier.fillMaxWidth())
                    s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { CustomButton("Simpan", SaveAction(vm)) },
            dismissButton = { CustomButton("Batal", CloseFormAction(vm), variant = CustomButtonVariant.Secondary) },
        )
    }

    klaimTarget.value?.let { w ->
        CustomDialog(
            title = "Klaim Garansi", message = "Klaim garansi ${w.kodeBarang.orEmpty()} (${w.noTrx.orEmpty()})?",
            onConfirm = { vm.klaim(w); klaimTarget.value = null }, onDismiss = { klaimTarget.value = null },
            confirmText = "Klaim", dismissText = "Batal",
        )
    }
    deleteTarget.value?.let { w ->
        CustomDialog(
            title = "Hapus Garansi", message = "Hapus garansi ${w.kodeBarang.orEmpty()}?",
            onConfirm = { vm.delete(w); deleteTarget.value = null }, onDismiss = { deleteTarget.value = null },
            confirmText = "Hapus", dismissText = "Batal",
        )
    }
}
