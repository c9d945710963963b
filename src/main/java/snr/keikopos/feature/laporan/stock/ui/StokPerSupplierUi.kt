/*
 * Screen for stock per supplier and purchase orders. It remembers its own view model, loads the
 * supplier list once, and reloads items on the IO dispatcher whenever the supplier, either date or
 * the reload counter changes. The left pane lists the sortable items with an add-to-PO action; the
 * right pane edits the order quantities. Printing builds PO HTML from the current company's name,
 * address and phone, shown in a full-size dialog.
 */
package snr.keikopos.feature.laporan.stock.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import androidx.compose.material3.IconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.services.ReportViewer

/**
 * Supplies the success snackbar and the two icons used on this screen.
 */
private val ikon = `ComposableSingletons$StokPerSupplierScreenKt`

/**
 * Stok per pemasok: pilih pemasok dan periode, lihat barangnya (terjual, stok, nilai stok), urutkan
 * per kolom, tambahkan ke daftar pesanan, ubah qty pesanan, lalu cetak purchase order.
 */
@Composable
fun StokPerSupplierScreen(onBack: () -> Unit) {
    val switcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // The view model is created once per composition with no key, so a later change of switcher
    // does not rebuild it.
    val vm = remember { StokPerSupplierViewModel(switcher) }
    val snackbar = remember { SnackbarHostState() }
    var po by remember { mutableStateOf<String?>(null) }
    // A counter whose only job is to be an effect key: "Muat Ulang" increments it so a reload runs
    // even when the supplier and dates are unchanged.
    var versi by remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { vm.muatSupplier() } }
    // When any key changes, Compose cancels the load still running and starts a new one, so only
    // the latest selection's load keeps going.
    LaunchedEffect(vm.supplier, vm.dari, vm.sampai, versi) { withContext(Dispatchers.IO) { vm.muat() } }
    // The message is cleared after the snackbar finishes, so the same text set again later changes
    // the key and shows once more.
    LaunchedEffect(vm.pesan) { vm.pesan?.let { snackbar.showSnackbar(it); vm.pesan = null } }
    val f = ::formatReportNumber
    Scaffold(snackbarHost = { SnackbarHost(snackbar, snackbar = ikon.snackbarSukses) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            CommonTopAppBar(title = "Stok per Supplier", onBack = onBack)
            Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Options display names but carry supplier codes; the callback receives a code and
                // looks it up, ignoring unknown codes, and the no-op onTextChange means typing
                // never changes the selection.
                CustomExposedDropdown(vm.supplier?.nama.orEmpty(), "Supplier", vm.suppliers.map { it.nama }, { k ->
                    vm.suppliers.firstOrNull { it.kode == k }?.let(vm::pilihSupplier)
                }, Modifier.width(280.dp), optionValues = vm.suppliers.map { it.kode }, onTextChange = {})
                ikon.ikonBukaDaftarSupplier()
                // As with the recap date, only a complete 10-character date is stored, and each
                // stored change re-keys the load effect.
                CustomDateInput(vm.dari, { if (it.length == 10) vm.dari = it }, "Terjual dari", Modifier.width(180.dp))
                CustomDateInput(vm.sampai, { if (it.length == 10) vm.sampai = it }, "Sampai", Modifier.width(180.dp))
                CustomButton("Muat Ulang", { versi++ })
            }
            Row(Modifier.fillMaxSize()) {
                Column(Modifier.weight(2f).fillMaxHeight()) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                        // Header weights of 2, 1, 1, 1 plus the 64dp blank match the item row
                        // below, which keeps the columns aligned.
                        Judul("Barang", StokUrut.NAMA, vm, 2f); Judul("Terjual", StokUrut.TERJUAL, vm, 1f)
                        Judul("Stok", StokUrut.STOK, vm, 1f); Judul("Nilai Stok", StokUrut.NILAI, vm, 1f)
                        Text("", Modifier.width(64.dp))
                    }
                    HorizontalDivider()
                    // Only a hint is shown; the list below still renders whatever barisUrut holds.
                    if (vm.supplier == null) Text("Pilih supplier terlebih dahulu.", Modifier.padding(12.dp))
                    LazyColumn {
                        items(vm.barisUrut) { b ->
                            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("${b.kode} ${b.nama}", Modifier.weight(2f), maxLines = 1)
                                Text(f(b.terjual), Modifier.weight(1f), textAlign = TextAlign.End)
                                Text(f(b.stok), Modifier.weight(1f), textAlign = TextAlign.End)
                                Text(f(b.nilaiStok), Modifier.weight(1f), textAlign = TextAlign.End)
                                Box(Modifier.width(64.dp), contentAlignment = Alignment.Center) {
                                    // Adds this item to the order; how repeated adds are handled
                                    // is up to addToPo.
                                    Text("+ PO", Modifier.clickable { vm.addToPo(b) }, color = MaterialTheme.colorScheme.primary)
                                }
                            }
                        }
                    }
                }
                VerticalDivider()
                Column(Modifier.weight(1f).fillMaxHeight().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Purchase Order (${vm.order.size})", fontWeight = FontWeight.SemiBold)
                    // Names come from the currently loaded items, so an ordered code missing from
                    // them, for example after switching supplier, shows as the bare code.
                    val nama = vm.baris.associate { it.kode to it.nama }
                    vm.order.forEach { (kode, qty) ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(nama[kode] ?: kode, Modifier.weight(1f), maxLines = 1)
                            // The quantity is kept as text in the order map and every edit goes
                            // through onEditOrder for that code.
                            CustomInput(qty, { vm.onEditOrder(kode, it) }, "Qty", Modifier.width(100.dp))
                            IconButton({ vm.hapusDariPo(kode) }) { ikon.ikonHapusDariPo() }
                        }
                    }
                    // Enabled only when the order is not empty; with no current company, name,
                    // address and phone are each passed as "".
                    CustomButton("Cetak PO", {
                        val p = sessionManager.getCurrentPerusahaan()
                        po = vm.htmlPo(p?.naPer.orEmpty(), p?.alamat.orEmpty(), p?.tlp.orEmpty())
                    }, enabled = vm.order.isNotEmpty())
                }
            }
        }
    }
    // Same pattern as the recap table: non-null HTML opens the viewer, and closing it or
    // dismissing the dialog sets it back to null.
    po?.let { html ->
        Dialog({ po = null }, DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().padding(24.dp)) { ReportViewer(html, onClose = { po = null }) }
        }
    }
}

/** Judul kolom yang bisa diklik untuk mengurutkan. */
@Composable
private fun androidx.compose.foundation.layout.RowScope.Judul(teks: String, kolom: StokUrut, vm: StokPerSupplierViewModel, bobot: Float) {
    // Only the active sort column shows an arrow: ▼ when descending, ▲ otherwise.
    val tanda = if (vm.urut == kolom) (if (vm.menurun) " ▼" else " ▲") else ""
    // Clicking calls toggleUrut for this column; the name column is left-aligned and numeric
    // columns right-aligned to match the data rows.
    Text(teks + tanda, Modifier.weight(bobot).clickable { vm.toggleUrut(kolom) }, fontWeight = FontWeight.SemiBold,
        textAlign = if (kolom == StokUrut.NAMA) TextAlign.Start else TextAlign.End)
}

/** Purchase order = layar stok per pemasok (daftar pesanan dibuat dari sana). */
@Composable
fun PurchaseOrderScreen(onBack: () -> Unit = {}) = StokPerSupplierScreen(onBack)
