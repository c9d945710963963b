package snr.keikopos.feature.laporan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import kotlinx.datetime.LocalDate

private val singletons = `ComposableSingletons$ReportFilterDialogKt`

/**
 * Dialog filter laporan [selectedReport]: isian yang tampil diatur [filterConfig] (plus beberapa
 * isian khusus menurut nama laporan: akun Buku Besar, tahun/bulan, tipe customer, umur barang).
 * Nilai isian milik pemanggil; tiap perubahan dikirim lewat callback-nya. "Tampilkan" memanggil
 * [onGenerate] dengan "TAMPILKAN", "Excel" dengan "EXCEL", lalu dialog ditutup lewat [onDismiss].
 */
@Composable
fun ReportFilterDialog(
    selectedReport: String,
    filterConfig: FilterConfig,
    sessionManager: SessionManager,
    dari: String,
    sampai: String,
    selectedJenis: String,
    selectedLokasi: String,
    selectedSupplierNama: String,
    selectedCustomerNama: String,
    selectedBarangNama: String,
    selectedSort: String,
    selectedUserId: String,
    selectedStatus: String,
    compareMode: Boolean,
    onCompareModeChange: (Boolean) -> Unit,
    selectedAkun: String,
    onAkunChange: (String) -> Unit,
    onDariChange: (String) -> Unit,
    onSampaiChange: (String) -> Unit,
    onJenisChange: (String) -> Unit,
    onLokasiChange: (String) -> Unit,
    onSupplierChange: (String) -> Unit,
    onCustomerChange: (String) -> Unit,
    onBarangChange: (String) -> Unit,
    onSortChange: (String) -> Unit,
    onUserIdChange: (String) -> Unit,
    onStatusChange: (String) -> Unit,
    selectedTipeProduksi: String,
    onTipeProduksiChange: (String) -> Unit,
    selectedMutasiFilter: String,
    onMutasiFilterChange: (String) -> Unit,
    selectedTipeCustomer: String,
    onTipeCustomerChange: (String) -> Unit,
    selectedUnitId: String,
    onUnitIdChange: (String) -> Unit,
    selectedBarang: String,
    selectedBarcode: String,
    onBarcodeChange: (String) -> Unit,
    selectedNoDo: String,
    onNoDoChange: (String) -> Unit,
    selectedMinAge: String,
    onMinAgeChange: (String) -> Unit,
    sembunyikanStokSistem: Boolean,
    onSembunyikanStokSistemChange: (Boolean) -> Unit,
    onGenerate: (String) -> Unit,
    onDismiss: () -> Unit,
    onSupplierSelected: (SupplierModel) -> Unit,
    onCustomerSelected: (CustomerModel) -> Unit,
    onBarangSelected: (v_BarangModel) -> Unit,
) {
    val switcher = RepositoryHelper.switcher
    var jenis by remember { mutableStateOf(listOf<Pair<String, String>>()) }
    var lokasi by remember { mutableStateOf(listOf<Pair<String, String>>()) }
    var supplier by remember { mutableStateOf(listOf<SupplierModel>()) }
    var customer by remember { mutableStateOf(listOf<CustomerModel>()) }
    var barang by remember { mutableStateOf(listOf<v_BarangModel>()) }
    val akunOptions = remember { mutableStateOf(listOf<Pair<String, String>>()) }
    val userOptions = remember { mutableStateOf(listOf<UserEntity>()) }
    val noDoOptions = remember { mutableStateOf(listOf<String>()) }
    val tipeCustomerOptions = remember { mutableStateOf(listOf<Pair<String, String>>()) }
    val unitQuery = remember { mutableStateOf("") }
    val unitMode = remember { mutableStateOf("barcode") }
    val unitResults = remember { mutableStateOf(listOf<Pair<String, String>>()) }
    val unitLabel = remember { mutableStateOf("") }
    val tahun = remember { mutableStateOf(dari.take(4)) }
    val bulan = remember { mutableStateOf(dari.drop(5).take(2).trimStart('0')) }
    var cariBarang by remember { mutableStateOf(selectedBarangNama) }

    val bukuBesar = selectedReport.contains("Buku Besar")
    val perTahun = selectedReport.contains("per Tahun") || selectedReport.contains("Multi-Bulan")
    val perBulan = selectedReport.contains("per Bulan") || selectedReport == "Laporan Pajak"
    val tipeCustomer = selectedReport.contains("Tipe Customer")
    val umur = selectedReport.contains("Tidak Bergerak")

    LaunchedEffect(selectedReport) {
        withContext(Dispatchers.IO) {
            val db = DatabaseHelper.database
            if (filterConfig.showJenis) jenis = switcher.jenisRepository.getJenisList().map { it.kode to (it.nama ?: it.kode) }
            if (filterConfig.showLokasi) lokasi = switcher.lokasiRepository.getLokasiList().map { it.kode to it.nama }
            if (filterConfig.showSupplier) supplier = switcher.supplierRepository.getSupplierList()
            if (filterConfig.showCustomer) customer = switcher.customerRepository.getCustomerFlow().first()
            if (filterConfig.showBarang) barang = switcher.barangRepository.getVBarangList().filter { it.isDeleted == 0 }.distinctBy { it.kode }
            if (bukuBesar) loadAkunOptions(akunOptions)
            if (filterConfig.showUser) loadUserOptions(db, userOptions)
            if (filterConfig.showNoDo) loadNoDoOptions(noDoOptions)
            if (tipeCustomer) loadTipeCustomerOptions(tipeCustomerOptions)
            if (filterConfig.showUnitId) loadSelectedUnitLabel(selectedUnitId, unitLabel)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(selectedReport) },
        text = {
            Column(Modifier.width(520.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (perTahun || perBulan) {
                    val sekarang = todayStr()
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CustomInput(tahun.value, { tahun.value = it }, "Tahun", Modifier.weight(1f))
                        if (perBulan) CustomInput(bulan.value, { bulan.value = it }, "Bulan (1-12)", Modifier.weight(1f))
                        CustomOutlinedButton("Terapkan", {
                            val tahunIni = sekarang.take(4).toInt()
                            if (perTahun) updateYearRange(tahunIni, onDariChange, onSampaiChange, tahun)
                            else applyYearMonthRange(tahunIni, false, onDariChange, onSampaiChange, LocalDate.parse(sekarang), tahun, bulan)
                        })
                    }
                }
                if (filterConfig.showDateRange) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CustomDateInput(dari.take(10), onDariChange, "Dari", Modifier.weight(1f))
                    CustomDateInput(sampai.take(10), onSampaiChange, "Sampai", Modifier.weight(1f))
                }
                if (filterConfig.isLakiRugi) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(compareMode, onCompareModeChange); Text("Bandingkan dengan periode sebelumnya")
                }
                if (bukuBesar) Pilihan("Akun", selectedAkun, akunOptions.value.map { it.first to "${it.first} ${it.second}" }, onAkunChange)
                if (filterConfig.showJenis) Pilihan("Jenis", selectedJenis, jenis, onJenisChange)
                if (filterConfig.showLokasi) Pilihan("Lokasi", selectedLokasi, lokasi, onLokasiChange)
                if (filterConfig.showSupplier) {
                    CustomExposedDropdown(selectedSupplierNama, "Supplier", supplier.map { it.nama }, { k ->
                        supplier.firstOrNull { it.kode == k }?.let(onSupplierSelected); onSupplierChange(k)
                    }, Modifier.fillMaxWidth(), optionValues = supplier.map { it.kode }, onTextChange = {})
                }
                if (filterConfig.showCustomer) {
                    CustomExposedDropdown(selectedCustomerNama, "Customer", customer.map { it.nama }, { k ->
                        customer.firstOrNull { it.kode == k }?.let(onCustomerSelected); onCustomerChange(k)
                    }, Modifier.fillMaxWidth(), optionValues = customer.map { it.kode }, onTextChange = {})
                }
                if (filterConfig.showBarang) {
                    CustomInput(cariBarang, { cariBarang = it }, "Cari Barang", Modifier.fillMaxWidth(), leadingIcon = singletons.lambda1169357564)
                    val cocok = barang.filter { cariBarang.isNotBlank() && cariBarang != selectedBarangNama &&
                        (it.nama.contains(cariBarang, true) || it.kode.contains(cariBarang, true)) }.take(8)
                    cocok.forEach { b ->
                        Text("${b.kode} — ${b.nama}", Modifier.fillMaxWidth().clickable {
                            onBarangSelected(b); onBarangChange(b.kode); cariBarang = b.nama
                        }.padding(4.dp))
                    }
                }
                if (filterConfig.showUnitId) {
                    CustomInput(unitQuery.value, { unitQuery.value = it }, "Cari Unit", Modifier.fillMaxWidth(), leadingIcon = singletons.lambda2130432931)
                    LaunchedEffect(unitQuery.value) {
                        if (unitQuery.value.isNotBlank()) withContext(Dispatchers.IO) { searchUnitResults(selectedBarang, unitQuery, unitMode, unitResults) }
                    }
                    if (unitLabel.value.isNotBlank()) Text("Unit: ${unitLabel.value}")
                    if (unitQuery.value.isNotBlank()) LazyColumn(Modifier.heightIn(max = 160.dp)) {
                        if (unitResults.value.isEmpty()) item(content = singletons.lambda1118607607)
                        items(unitResults.value) { (v, label) ->
                            Text(label, Modifier.fillMaxWidth().clickable { onUnitIdChange(v); unitLabel.value = label; unitQuery.value = "" }.padding(4.dp))
                        }
                    }
                }
                if (filterConfig.showProduksi) Pilihan("Tipe Produksi", selectedTipeProduksi, listOf("BAHAN" to "Bahan", "HASIL" to "Hasil"), onTipeProduksiChange)
                if (filterConfig.showBarcode) CustomInput(selectedBarcode, onBarcodeChange, "Barcode", Modifier.fillMaxWidth())
                if (filterConfig.showNoDo) Pilihan("No. DO", selectedNoDo, noDoOptions.value.map { it to it }, onNoDoChange)
                if (filterConfig.showUser) Pilihan("User", selectedUserId, userOptions.value.map { it.userId to (it.userName ?: it.userId) }, onUserIdChange)
                if (filterConfig.showStatus) Pilihan("Status", selectedStatus, listOf("lunas" to "Lunas", "belum" to "Belum Lunas"), onStatusChange)
                if (filterConfig.isStockAll) Pilihan("Mutasi", selectedMutasiFilter, listOf("ADA_MUTASI" to "Ada mutasi saja"), onMutasiFilterChange)
                if (tipeCustomer) Pilihan("Tipe Customer", selectedTipeCustomer, tipeCustomerOptions.value, onTipeCustomerChange)
                if (umur) CustomInput(selectedMinAge, onMinAgeChange, "Tidak terjual minimal (hari)", Modifier.fillMaxWidth())
                if (selectedReport.contains("Stok") || selectedReport.contains("Produk")) {
                    Pilihan("Urutkan", selectedSort, listOf("nama" to "Nama", "kode" to "Kode"), onSortChange)
                }
                if (selectedReport == "Perhitungan Stok") Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(sembunyikanStokSistem, onSembunyikanStokSistemChange); Text("Sembunyikan stok sistem")
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CustomOutlinedButton("Excel", { onGenerate("EXCEL"); onDismiss() })
                CustomButton("Tampilkan", { onGenerate("TAMPILKAN"); onDismiss() })
            }
        },
        dismissButton = { TextButton(onDismiss) { Text("Batal") } },
    )
}

/** Pilihan dengan entri pertama "Semua" (nilai kosong). */
@Composable
private fun Pilihan(label: String, value: String, opsi: List<Pair<String, String>>, onChange: (String) -> Unit) {
    CustomExposedDropdown(value, label, listOf("Semua") + opsi.map { it.second }, onChange, Modifier.fillMaxWidth(),
        optionValues = listOf("") + opsi.map { it.first })
}
