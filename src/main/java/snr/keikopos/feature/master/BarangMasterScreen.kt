/*
 * A Compose screen combining a form and a list for item master data. Remembered state holds the
 * loaded lists, the item being edited, the edit flag, its variants and which sheet is open. muat
 * reloads the items, types and suppliers; it runs once on entry and again after every successful
 * save or delete. Clicking a list row loads that item and its variants into the form in edit mode,
 * and reset returns to a blank new item. Each dialog is shown only while `lembar` equals its own
 * key, and every close sets `lembar` to null, so at most one sheet is open at a time.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.barang.BarangAddJenisModal
import snr.keikopos.feature.barang.BarangCalcHargaDialog
import snr.keikopos.feature.barang.BarangCalcPPNDialog
import snr.keikopos.feature.barang.BarangMultiPriceDialog
import snr.keikopos.feature.barang.BarangUpgradeDialog
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.ingatTeksAngka
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.services.TenantLimitService
import snr.keikopos.util.DateTimeUtils

/**
 * Master barang: kode, barcode, nama, jenis, satuan, supplier, HPP dan harga jual (dengan
 * kalkulator harga dan PPN), status aktif/BKP/point; untuk barang yang sedang diedit juga multi
 * harga per satuan dan varian (nama varian dengan barcodenya). Kode unik: kode baru yang sudah
 * dipakai barang lain ditolak; barang baru di atas batas paket membuka dialog upgrade.
 * [onBackButton] = nama lain [onBack].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangScreen(onBack: () -> Unit = {}, onBackButton: (() -> Unit)? = null) {
    // onBackButton takes precedence whenever it is given.
    val kembali = onBackButton ?: onBack
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val repositorySwitcher = LocalRepositorySwitcher.current
    val barangRepo = repositorySwitcher.barangRepository
    val navigator = LocalNavigator.current
    val isWide by AppViewportState.isWideScreenState()
    // One sheet state is shared by every dialog, which works because only one is open at a time.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Remembers the level of the latest message, which is passed to the layout next to the
    // snackbar.
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    var daftar by remember { mutableStateOf<List<BarangModel>>(emptyList()) }
    var jenisList by remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    var supplierList by remember { mutableStateOf<List<SupplierModel>>(emptyList()) }
    var cari by remember { mutableStateOf("") }
    var item by remember { mutableStateOf(BarangModel()) }
    var isEdit by remember { mutableStateOf(false) }
    var varian by remember { mutableStateOf<List<BarangVarianEntity>>(emptyList()) }
    var varianNama by remember { mutableStateOf("") }
    var varianBarcode by remember { mutableStateOf("") }
    // Lembar yang terbuka: "jenis", "multi", "harga", "ppn" atau "upgrade".
    var lembar by remember { mutableStateOf<String?>(null) }
    var pesanUpgrade by remember { mutableStateOf("") }

    // The level is set first, and the snackbar is then shown in its own coroutine because
    // showSnackbar suspends until the message is dismissed.
    val pesan: (ToastLevel, String) -> Unit = { lv, teks -> toastLevel = lv; scope.launch { snackbarHostState.showSnackbar(teks) } }
    val muat: suspend () -> Unit = {
        daftar = barangRepo.getBarangMasterList()
        jenisList = repositorySwitcher.jenisRepository.getJenisList()
        supplierList = repositorySwitcher.supplierRepository.getSupplierList()
    }
    // Resetting also clears the variant list and the variant inputs, so nothing from the previous
    // item remains.
    val reset = { item = BarangModel(); isEdit = false; varian = emptyList(); varianNama = ""; varianBarcode = "" }
    // Selecting an item loads its variants immediately inside the click handler.
    val pilih: (BarangModel) -> Unit = { b -> item = b; isEdit = true; varian = barangRepo.getVarianByBarang(b.kode) }
    val simpan: suspend () -> Unit = simpan@{
        // The code is trimmed, and the trimmed value is what gets saved. The name is only checked
        // for blankness and is saved as typed.
        val kode = item.kode.trim()
        if (kode.isBlank()) { pesan(ToastLevel.Warning, "Kode tidak boleh kosong"); return@simpan }
        if (item.nama.isBlank()) { pesan(ToastLevel.Warning, "Nama tidak boleh kosong"); return@simpan }
        // The duplicate and limit checks apply only to new items. In edit mode the code field is
        // read-only, so the code cannot change.
        if (!isEdit) {
            if (barangRepo.getBarangModel(kode) != null) { pesan(ToastLevel.Warning, "Kode $kode sudah dipakai"); return@simpan }
            val batas = TenantLimitService.getLimitsFromSession()
            // Example: with maxItems 100 and 100 items stored, 101 > 100 opens the upgrade sheet
            // instead of saving. With 99 items stored, the save goes ahead.
            if (barangRepo.getBarangCount() + 1 > batas.maxItems) {
                pesanUpgrade = "Batas jumlah barang tercapai untuk paket Anda. ${TenantLimitService.describeLimits(batas)}"
                lembar = "upgrade"
                return@simpan
            }
        }
        try {
            val sekarang = DateTimeUtils.getCurrentDateTimeString()
            // An existing creation time is kept, and only a missing one is set to now. The update
            // time is always set to now.
            barangRepo.saveBarang(item.copy(kode = kode, created = item.created ?: sekarang, updatedAt = sekarang))
            pesan(ToastLevel.Success, if (isEdit) "Barang diperbarui" else "Barang tersimpan")
            // Reset and reload run only after a successful save. On an exception the form keeps
            // what was typed.
            reset(); muat()
        } catch (e: Exception) {
            pesan(ToastLevel.Danger, "Error Save: ${e.message}")
        }
    }
    val hapus: suspend () -> Unit = {
        try {
            // Deletes by the code of the item currently in the form.
            barangRepo.deleteBarang(item.kode)
            pesan(ToastLevel.Success, "Barang dihapus")
            reset(); muat()
        } catch (e: Exception) {
            pesan(ToastLevel.Danger, "Error Delete: ${e.message}")
        }
    }
    // Keyed on Unit, so the lists load once when the screen first enters composition.
    LaunchedEffect(Unit) { muat() }

    // A case-insensitive match on code, name or barcode. A blank search shows every item.
    val tampil = daftar.filter {
        cari.isBlank() || it.kode.contains(cari, true) || it.nama.contains(cari, true) || it.barcode.orEmpty().contains(cari, true)
    }
    MasterCrudLayout(
        title = "Data Barang", subtitle = "Kelola barang, satuan, harga dan varian", namaData = "Barang", onBack = kembali,
        snackbarHostState = snackbarHostState, toastLevel = toastLevel, isEdit = isEdit,
        onSave = { scope.launch { simpan() } }, onReset = reset, onDelete = { scope.launch { hapus() } },
        searchText = cari, onSearch = { cari = it },
        actions = `ComposableSingletons$BarangScreenKt`.tombolBantuan,
        form = {
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.kode, onValueChange = { item = item.copy(kode = it) }, label = "Kode", readOnly = isEdit)
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.barcode.orEmpty(), onValueChange = { item = item.copy(barcode = it) }, label = "Barcode")
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.nama, onValueChange = { item = item.copy(nama = it) }, label = "Nama Barang")
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each option is shown as "kode - nama", but only the kode is stored in the item.
                CustomExposedDropdown(
                    value = item.jenis.orEmpty(), label = "Jenis", placeholder = "\u2014 Pilih \u2014",
                    options = jenisList.map { "${it.kode} - ${it.nama.orEmpty()}" }, optionValues = jenisList.map { it.kode },
                    onValueChange = { item = item.copy(jenis = it) }, modifier = Modifier.weight(1f),
                )
                CustomIconButton(Icons.Default.Add, { lembar = "jenis" }, contentDescription = "Tambah jenis", tooltip = "Tambah jenis baru")
            }
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.satuan.orEmpty(), onValueChange = { item = item.copy(satuan = it) }, label = "Satuan Dasar")
            CustomExposedDropdown(modifier = Modifier.fillMaxWidth(), 
                value = item.supplier.orEmpty(), label = "Supplier", placeholder = "\u2014 Pilih \u2014",
                options = supplierList.map { "${it.kode} - ${it.nama}" }, optionValues = supplierList.map { it.kode },
                onValueChange = { item = item.copy(supplier = it) },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Pairs the HPP field's text with a change handler. The lambda writes the number
                // back into item.hpp, and a null HPP starts as 0.
                val (hppTeks, ubahHpp) = ingatTeksAngka(item.hpp ?: 0.0) { item = item.copy(hpp = it) }
                CustomInput(value = hppTeks, onValueChange = ubahHpp, label = "HPP", visualTransformation = ThousandSeparatorTransformation(), modifier = Modifier.weight(1f))
                val (hargaTeks, ubahHarga) = ingatTeksAngka(item.harga ?: 0.0) { item = item.copy(harga = it) }
                CustomInput(value = hargaTeks, onValueChange = ubahHarga, label = "Harga Jual", visualTransformation = ThousandSeparatorTransformation(), modifier = Modifier.weight(1f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CustomOutlinedButton("Kalkulator Harga", { lembar = "harga" }, compact = true)
                CustomOutlinedButton("Kalkulator PPN", { lembar = "ppn" }, compact = true)
                // Multi Harga is offered only in edit mode because the dialog is keyed by the
                // item's code.
                if (isEdit) CustomOutlinedButton("Multi Harga", { lembar = "multi" }, compact = true)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The flags are stored as 1 or 0. Any value other than 1 shows the switch as off.
                CommonCompactSwitch(item.aktif == 1, { item = item.copy(aktif = if (it) 1 else 0) }, label = "Aktif")
                CommonCompactSwitch(item.bkp == 1, { item = item.copy(bkp = if (it) 1 else 0) }, label = "BKP (PPN)")
                CommonCompactSwitch(item.pointEnabled == 1, { item = item.copy(pointEnabled = if (it) 1 else 0) }, label = "Point")
            }
            if (isEdit) {
                // Variants are shown only while editing, because they attach to the code of an
                // item that already exists.
                Text("Varian", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                varian.forEach { v ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${v.attr1.orEmpty()}  ${v.barcode.orEmpty()}  stok ${formatThousandSeparator(v.stok)}", Modifier.weight(1f))
                        // A variant is deleted by its id, and the list is then reread from the
                        // repository rather than edited locally.
                        CustomIconButton(Icons.Default.Delete, {
                            barangRepo.deleteVarian(v.id); varian = barangRepo.getVarianByBarang(item.kode)
                        }, contentDescription = "Hapus varian", tooltip = "Hapus varian")
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CustomInput(value = varianNama, onValueChange = { varianNama = it }, label = "Nama Varian", modifier = Modifier.weight(1f))
                    CustomInput(value = varianBarcode, onValueChange = { varianBarcode = it }, label = "Barcode Varian", modifier = Modifier.weight(1f))
                    CustomIconButton(Icons.Default.Add, {
                        // A blank variant name only shows a warning and saves nothing.
                        if (varianNama.isBlank()) pesan(ToastLevel.Warning, "Nama varian tidak boleh kosong")
                        else {
                            // The name and barcode are trimmed, and a blank barcode is stored as
                            // null.
                            barangRepo.saveVarian(BarangVarianEntity(kodeBarang = item.kode, attr1 = varianNama.trim(), barcode = varianBarcode.trim().ifBlank { null }))
                            // After saving, the variant list is reread and both inputs are cleared
                            // for the next entry.
                            varian = barangRepo.getVarianByBarang(item.kode); varianNama = ""; varianBarcode = ""
                        }
                    }, contentDescription = "Tambah varian", tooltip = "Tambah varian")
                }
            }
        },
        listHeader = { MasterListRow(listOf("Kode" to 1f, "Nama" to 2f, "Jenis" to 1f, "Harga" to 1f), bold = true) },
    ) {
        // Clicking a row loads that item into the form through pilih.
        items(tampil) { b ->
            MasterListRow(listOf(b.kode to 1f, b.nama to 2f, b.jenis.orEmpty() to 1f, formatThousandSeparator(b.harga ?: 0.0) to 1f)) { pilih(b) }
        }
        if (tampil.isEmpty()) item(content = `ComposableSingletons$BarangScreenKt`.daftarKosong)
    }

    // A chosen type is written into the item. The type list is reloaded even when nothing was
    // chosen, so types added in the sheet appear in the dropdown.
    BarangAddJenisModal(lembar == "jenis", onClose = { lembar = null }) { dipilih ->
        dipilih?.let { item = item.copy(jenis = it.kode) }
        jenisList = repositorySwitcher.jenisRepository.getJenisList()
    }
    // The multi-price dialog receives the current code and selling price, with a null price passed
    // as 0.
    BarangMultiPriceDialog(lembar == "multi", isWide, sheetState, item.kode, item.harga ?: 0.0, onClose = { lembar = null })
    // The price calculator overwrites both HPP and selling price in the form. Nothing is saved
    // until Simpan.
    BarangCalcHargaDialog(lembar == "harga", isWide, sheetState, onClose = { lembar = null }) { hpp, harga ->
        item = item.copy(hpp = hpp, harga = harga)
    }
    // Only the price including PPN is taken from the PPN calculator, and it replaces the selling
    // price. The first value is ignored.
    BarangCalcPPNDialog(lembar == "ppn", isWide, sheetState, onClose = { lembar = null }) { _, hargaPpn ->
        item = item.copy(harga = hargaPpn)
    }
    // Upgrading closes the sheet before opening settings. runCatching ignores a failed push, and a
    // missing navigator does nothing.
    BarangUpgradeDialog(
        lembar == "upgrade", isWide, sheetState, pesanUpgrade,
        onUpgrade = { lembar = null; runCatching { navigator?.push(SettingScreen()) } },
        onClose = { lembar = null },
    )
}
