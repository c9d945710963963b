/*
 * Shows the mechanic list with a search box and an add button, and opens a form dialog and a
 * delete confirmation over it. The screen holds only the pending delete target. The list, search
 * text, open form, rate text and error all live in the remembered MekanikViewModel, so every input
 * goes through its methods and the screen recomposes from its state. The form dialog is present
 * exactly while vm.form is non-null, and the delete dialog while deleteTarget holds a mechanic.
 * MekanikFullScreenBinding wraps the screen for Voyager navigation.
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
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.db.entities.MekanikEntity
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.SrDropdown

/** Master mekanik: cari, tambah, ubah (klik kartu), hapus. */
@Composable
fun MekanikScreen(onBack: () -> Unit = {}) {
    // remember keeps one view model for as long as this composable stays in composition; leaving
    // and re-entering creates a fresh one, which the effect below reloads.
    val vm = remember { MekanikViewModel() }
    val deleteTarget = remember { mutableStateOf<MekanikEntity?>(null) }
    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    Column(Modifier.fillMaxSize().padding(12.dp)) {
        CommonTopAppBar("Master Mekanik", onBack = onBack)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomInput(vm.search, OnSearchFunction(vm), "Cari Mekanik", Modifier.weight(1f))
            CustomButton("+ Tambah Mekanik", vm::openAdd)
        }
        val daftar = vm.tampil()
        val baris = MekanikItemContent(daftar, vm, deleteTarget)
        LazyColumn(Modifier.fillMaxSize()) {
            // Keying rows by id keeps each row's state with its mechanic when a search filter
            // shifts positions, so ids must be unique within the shown list.
            items(daftar.size, key = { daftar[it].id }) { i -> baris(this, i) }
        }
    }

    vm.form?.let { f ->
        AlertDialog(
            onDismissRequest = CloseFormFunction(vm),
            title = { Text(if (vm.items.any { it.id == f.id }) "Edit Mekanik" else "Tambah Mekanik") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each field edit copies the form with one field changed and hands it to
                    // vm.update, which replaces the whole form.
                    CustomInput(f.nama, { vm.update(f.copy(nama = it)) }, "Nama Mekanik", Modifier.fillMaxWidth())
                    CustomInput(f.telepon.orEmpty(), { vm.update(f.copy(telepon = it)) }, "Telepon", Modifier.fillMaxWidth())
                    CustomInput(f.spesialisasi.orEmpty(), { vm.update(f.copy(spesialisasi = it)) }, "Spesialisasi", Modifier.fillMaxWidth())
                    // The rate stays as raw text in vm.tarif while the dialog is open and is only
                    // parsed on save.
                    CustomInput(vm.tarif, vm::updateTarif, "Tarif per Jam", Modifier.fillMaxWidth())
                    SrDropdown(f.status, listOf("AKTIF", "NONAKTIF"), { vm.update(f.copy(status = it)) }, "Status")
                    vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { CustomButton("Simpan", SaveFunction(vm)) },
            dismissButton = { CustomButton("Batal", CloseFormFunction(vm), variant = CustomButtonVariant.Secondary) },
        )
    }

    // Confirming soft-deletes through the view model and then clears the target, which closes this
    // dialog; dismissing only clears it.
    deleteTarget.value?.let { m ->
        CustomDialog(
            title = "Hapus Mekanik", message = "Hapus mekanik ${m.nama}?",
            onConfirm = { vm.delete(m); deleteTarget.value = null }, onDismiss = { deleteTarget.value = null },
            confirmText = "Hapus", dismissText = "Batal",
        )
    }
}

class MekanikFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Back pops this screen off the Voyager navigator. currentOrThrow fails when no navigator
        // is provided above this screen.
        CommonGradientBackground { MekanikScreen(onBack = { navigator.pop() }) }
    }
}
