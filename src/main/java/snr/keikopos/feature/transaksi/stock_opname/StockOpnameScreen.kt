/*
 * Composes the stock-opname screen from a StockOpnameViewModel and switches between an input form
 * and a history grid. The form flow is: pick a location, look up an item by code or barcode or
 * through the item-search modal, enter the physical quantity, add the row to the pending list,
 * then save the whole list at once. All data and messages live in the view model's state. The
 * screen holds only the snackbar host and whether the search modal is open. Each message the view
 * model sets is shown once as a snackbar and then cleared.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.transaksi.penjualan.ui.FindBarangModal
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.formatNumber
import snr.keikopos.util.BackHandler

/**
 * Layar stock opname: pilih lokasi, cari barang (kode/barcode, atau daftar), isi qty fisik, masukkan
 * ke daftar, lalu simpan. Riwayat menampilkan baris opname dengan aksi hapus/pulihkan.
 */
@Composable
fun StockOpnameScreen(onBack: () -> Unit = {}, initialKode: String? = null) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // The view model is rebuilt whenever the repository switcher changes, which starts from fresh
    // state and drops any pending rows. The session manager is captured only at construction.
    val viewModel = remember(repositorySwitcher) { StockOpnameViewModel(repositorySwitcher, sessionManager) }
    val state = viewModel.state
    val snackbar = remember { SnackbarHostState() }
    var showCari by remember { mutableStateOf(false) }

    // The system back action calls the same onBack as the top bar.
    BackHandler { onBack() }
    // When the screen opens with a non-blank initial code, that item is looked up once. The lookup
    // runs again only if initialKode changes.
    LaunchedEffect(initialKode) { initialKode?.takeIf { it.isNotBlank() }?.let { viewModel.cariBarang(it) } }
    // showSnackbar suspends until the snackbar is dismissed. Only then does consumeToast clear the
    // message, so the same text can trigger the effect again later.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { snackbar.showSnackbar(it); viewModel.consumeToast() }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Stock Opname", subtitle = "Hitung fisik dan sesuaikan stok", onBack = onBack,
                actions = {
                    ComposableSingletons.helpButtonLambda(this)
                    CustomOutlinedButton(
                        text = if (state.showHistory) "Input" else "Riwayat", onClick = viewModel::toggleHistory,
                        leadingIcon = if (state.showHistory) Icons.Default.AddCircle else Icons.AutoMirrored.Filled.List,
                    )
                },
            )
            if (state.showHistory) {
                // The history search text goes to the view model, which reloads and filters the
                // history on every change.
                CustomInput(
                    value = state.historySearch, onValueChange = viewModel::onHistorySearchChange, label = "Cari No. Trx / Barang / Lokasi",
                    modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd), leadingIcon = ComposableSingletons.searchIconLambda,
                )
                // The delete and restore callbacks reload the history after flipping the row's
                // deleted flag.
                StockOpnameDesktopGrid(state.history, viewModel::hapusHistory, viewModel::pulihkanHistory, Modifier.fillMaxSize().padding(horizontal = CommonUiDimens.spacingMd))
            } else {
                // The form receives a callback that opens the item-search modal from the code
                // field's trailing icon.
                FormOpname(state, viewModel) { showCari = true }
            }
        }
        // The snackbar overlays the bottom of the Box and is styled by the toast level set
        // together with the message.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(CommonUiDimens.spacingMd)) { CustomToastSnackbar(it, state.toastLevel) }
    }

    if (showCari) {
        // The modal is limited to the current location. A selected item closes the modal and goes
        // through cariBarang, so its system stock is resolved exactly as for a typed code.
        FindBarangModal(
            visible = true, lokasi = state.lokasi, onDismiss = { showCari = false },
            onBarangSelected = { showCari = false; viewModel.cariBarang(it.kode) }, bukanPilihHargaKhusus = true,
        )
    }
}

/**
 * Lays out the input card above the results card. All changes are sent to the view model.
 */
@Composable
private fun FormOpname(state: StockOpnameState, viewModel: StockOpnameViewModel, onCari: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        CommonSurfaceCard(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                // The location dropdown appears only when more than one location exists. With a
                // single location, the one chosen at init stays fixed. Each option shows its name,
                // or its code when the name is blank, and selection passes the code.
                if (state.lokasiModels.size > 1) {
                    CustomExposedDropdown(
                        value = state.lokasiModels.find { it.kode == state.lokasi }?.nama?.ifBlank { null } ?: state.lokasi, label = "Lokasi",
                        options = state.lokasiModels.map { it.nama.ifBlank { it.kode } }, optionValues = state.lokasiModels.map { it.kode },
                        onValueChange = viewModel::onLokasiChange, modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Both the Search and Done keyboard actions look up the current text of the code
                // field.
                CustomInput(
                    value = state.kodeInput, onValueChange = viewModel::onKodeChange, label = "Kode / barcode barang",
                    modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { viewModel.cariBarang() }, onDone = { viewModel.cariBarang() }),
                    trailingIcon = { IconButton(onClick = onCari) { ComposableSingletons.searchIconSizedLambda() } },
                )
                // The quantity row appears only after a successful lookup. tambahBaris clears the
                // looked-up item, so the row disappears once the item is added.
                state.barang?.let { b ->
                    Text("${b.kode} — ${b.nama} · Stok sistem: ${formatNumber(b.stok)} ${b.satuan.orEmpty()}", fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                        // Done on the quantity field adds the row, so the keyboard flow is: enter
                        // code, then enter quantity.
                        CustomInput(
                            value = state.qtyFisik, onValueChange = viewModel::onQtyFisikChange, label = "Qty fisik", modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { viewModel.tambahBaris() }),
                        )
                        CustomInput(value = state.keterangan, onValueChange = viewModel::onKeteranganChange, label = "Keterangan", modifier = Modifier.weight(1f))
                        CustomButton(text = "TAMBAH", onClick = viewModel::tambahBaris, icon = Icons.Default.AddCircle)
                    }
                }
            }
        }
        // The results card fills the remaining height, and the inner list's weight keeps the save
        // button visible below it.
        CommonSurfaceCard(Modifier.fillMaxWidth().weight(1f)) {
            Column {
                Text("Hasil hitung (${state.baris.size})", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                LazyColumn(Modifier.weight(1f)) {
                    // The row index passed to hapusBaris is the row's position in baris.
                    itemsIndexed(state.baris) { i, r ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${r.kodeBarang} — ${r.namaBarang.orEmpty()}", Modifier.weight(1f))
                            Text("Sistem ${formatNumber(r.sebelum)}", Modifier.width(110.dp))
                            Text("Fisik ${formatNumber(r.sekarang)}", Modifier.width(110.dp))
                            // A negative difference, meaning physical stock below system stock, is
                            // shown in error colour. For example, system 10 and physical 8 gives
                            // -2 in red.
                            Text(
                                "Selisih ${formatNumber(r.selisih)}", Modifier.width(120.dp),
                                color = if (r.selisih < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                            )
                            CustomIconButton(Icons.Default.Delete, { viewModel.hapusBaris(i) }, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error)
                        }
                        HorizontalDivider()
                    }
                }
                // The button is disabled while there are no rows. simpan also rejects an empty
                // list on its own.
                CustomButton(
                    text = "SIMPAN OPNAME", onClick = viewModel::simpan, icon = Icons.Default.Save,
                    modifier = Modifier.fillMaxWidth(), enabled = state.baris.isNotEmpty(),
                )
            }
        }
    }
}
