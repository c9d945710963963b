/*
 * Lists production work orders (SPK) and runs each step of their life cycle: create or edit,
 * start, cancel, complete with results, send to a partner (rekanan), receive, pay, close, return,
 * print and history. All state lives in SPKScreen as pairs of a "which SPK" holder and a "show
 * dialog" flag. The cards from SpkItemContent fill these pairs, and the dialogs at the bottom of
 * SPKScreen read them. Each confirmed step calls a helper that writes through the repository or
 * the production data source. The helper then reloads the list with loadData and reports the
 * outcome in the snackbar. pilihBahanSpk and SpkFormDialog fill the add-material panel and the
 * create/edit form.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.RekananEntity
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.LaunchedEffectIsyarat
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.NotaTitipPrinter
import snr.keikopos.shared.laporan.SumberDataStok
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.theme.garisLembut
import snr.keikopos.theme.isianTegas
import snr.keikopos.util.BackHandler

/**
 * Layar SPK (surat perintah kerja) produksi: daftar SPK dengan kartu [SpkItemContent] (bahan,
 * overhead, langkah titip), SPK baru/ubah, dan dialog tiap langkah: mulai, batal, selesai (hasil),
 * kirim, terima, bayar, tutup, retur, cetak dan riwayat.
 */
@Composable
fun SPKScreen(onBack: () -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val sessionManager = LocalSessionManager.current
    // Read once per screen, because remember has no key, so a later change of company does not
    // relabel the screen; a null company passes null tipeUsaha to ProductionLabels.get.
    val labels = remember { ProductionLabels.get(sessionManager.getCurrentPerusahaan()?.tipeUsaha) }
    val sumberProduksi = remember { DatabaseHelper.sumberDataProduksi }
    val sumberStok = remember { DatabaseHelper.sumberDataStok }
    // One repository instance is shared by every step dialog and by the cards for the lifetime of
    // this screen.
    val spkRepo = remember { ProductionOrderRepository() }
    val overheadDao = remember { DatabaseHelper.database.productionOverheadCostDao() }
    val snackbarHostState = remember { SnackbarHostState() }
    // One level is shared by every snackbar, and CustomToastSnackbar reads it when it draws, so
    // each path sets it just before calling showSnackbar.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val spkList = remember { mutableStateOf<List<ProductionOrderEntity>>(emptyList()) }
    val rekananList = remember { mutableStateOf<List<RekananEntity>>(emptyList()) }
    var cari by remember { mutableStateOf("") }

    // Each step has an "item" holder and a "show" flag; its dialog is composed only while the item
    // is non-null and the flag is true, and dismissing a dialog only clears the flag.
    val editItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showForm = remember { mutableStateOf(false) }
    val startItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showStartDialog = remember { mutableStateOf(false) }
    val cancelItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showCancelDialog = remember { mutableStateOf(false) }
    val overheadItems = remember { mutableStateOf<List<OverheadItem>>(emptyList()) }
    val editOverheadItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showAddOverhead = remember { mutableStateOf(false) }
    val showAddBahan = remember { mutableStateOf(false) }
    val completeItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showCompleteDialog = remember { mutableStateOf(false) }
    val kirimItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showKirimDialog = remember { mutableStateOf(false) }
    val terimaItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showTerimaDialog = remember { mutableStateOf(false) }
    val bayarItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showBayarDialog = remember { mutableStateOf(false) }
    val tutupItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showTutupDialog = remember { mutableStateOf(false) }
    val cetakItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showCetakDialog = remember { mutableStateOf(false) }
    val returItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showReturDialog = remember { mutableStateOf(false) }
    val riwayatItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    // Starts as "SEMUA" and keeps whatever mode the last history button set, because the single
    // history dialog renders according to this value.
    val riwayatMode = remember { mutableStateOf("SEMUA") }
    val showRiwayatDialog = remember { mutableStateOf(false) }
    val editingSerahKode = remember { mutableStateOf<String?>(null) }
    val editingSerahValue = remember { mutableStateOf("") }
    // Shared state of the add-material panel, filled by openBahanPanel and pilihBahanSpk and read
    // and edited by the cards; values stay from one SPK to the next unless those helpers reset
    // them.
    val materialItems = remember { mutableStateOf<List<ProductionMaterialUseEntity>>(emptyList()) }
    val editMaterialItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val addMatKode = remember { mutableStateOf("") }
    val addMatNamaBarang = remember { mutableStateOf("") }
    val showCariBahan = remember { mutableStateOf(false) }
    val addMatUnitList = remember { mutableStateOf<List<BarangUnitEntity>>(emptyList()) }
    val addMatSatuanBarang = remember { mutableStateOf("") }
    val addMatHargaSerah = remember { mutableStateOf("") }
    val focusQty = remember { FocusRequester() }
    val addMatQty = remember { mutableStateOf("") }
    val addMatSelectedUnit = remember { mutableStateOf<BarangUnitEntity?>(null) }
    val addMatHasBatchStock = remember { mutableStateOf(false) }
    val addMatNoBatch = remember { mutableStateOf("") }
    val addMatVarianList = remember { mutableStateOf<List<BarangVarianEntity>>(emptyList()) }
    val addMatVarianLabel = remember { mutableStateOf("") }
    val showMatVarian = remember { mutableStateOf(false) }
    val showMatUnitSheet = remember { mutableStateOf(false) }
    val addMatUnitTotal = remember { mutableStateOf(0) }
    val addMatUnitNonTersedia = remember { mutableStateOf<List<BarangUnitEntity>>(emptyList()) }
    val addMatTambahBlock = remember { mutableStateOf<(() -> Unit)?>(null) }
    val addMatVarianId = remember { mutableStateOf<String?>(null) }
    val kodeProduksi = remember { mutableStateOf("") }
    val lastAddedOverhead = remember { mutableStateOf("") }
    // Held as a MutableList inside state, but edits from the Completed dialog replace the whole
    // list so that Compose sees a new value.
    val resultItems = remember { mutableStateOf<MutableList<SPKScreenResultItem>>(mutableListOf()) }
    val printerTersedia = remember { mutableStateOf<List<String>>(emptyList()) }
    val footerDokumen = remember { mutableStateOf("") }

    BackHandler(onBack = { onBack() })

    // Remembered once, so every caller shares the same loader; a failing query is only printed,
    // and both lists keep their previous contents.
    val loadData: suspend () -> Unit = remember {
        suspend {
            try {
                spkList.value = sumberProduksi.spkSemua()
                rekananList.value = DatabaseHelper.database.rekananDao().selectAllList()
            } catch (e: Exception) {
                println("[SPK] muat: ${e.message}")
            }
        }
    }
    // kodeProduksi is set synchronously, before the coroutine starts, so anything composed in the
    // meantime already sees the new SPK's production code.
    val openBahanPanelFn: (ProductionOrderEntity) -> Unit = remember {
        { spk ->
            kodeProduksi.value = spk.kodeProduksi.orEmpty()
            scope.launch {
                openBahanPanel(spk, sumberProduksi, materialItems, editMaterialItem, addMatKode, addMatQty, addMatNoBatch,
                    addMatVarianId, addMatVarianLabel, addMatSelectedUnit, addMatHasBatchStock, addMatNamaBarang,
                    addMatSatuanBarang, addMatUnitList, addMatUnitTotal, addMatUnitNonTersedia, addMatHargaSerah,
                    showAddBahan, showAddOverhead)
            }
        }
    }
    /** Tutup dialog lalu muat ulang dan tampilkan [pesan]. */
    fun selesaiLangkah(tutup: MutableState<Boolean>, item: MutableState<ProductionOrderEntity?>, level: ToastLevel, pesan: String) {
        tutup.value = false; item.value = null
        scope.launch { loadData(); toastLevel.value = level; snackbarHostState.showSnackbar(pesan) }
    }

    // Initial load on the first composition; LaunchedEffectIsyarat, called with an empty key
    // array, is a second trigger for the same reload.
    LaunchedEffect(Unit) { loadData() }
    LaunchedEffectIsyarat(arrayOf()) { loadData() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The New button clears editItem first, so the form opens in create mode even if an
            // earlier edit left an SPK there.
            CommonTopAppBar(title = labels.topBarTitle, subtitle = labels.subtitle, onBack = onBack, actions = {
                CustomButton("${labels.spk} Baru", { editItem.value = null; showForm.value = true }, icon = Icons.Default.Add)
            })
            CustomInput(cari, { cari = it }, "Cari ${labels.spk} / produk", Modifier.fillMaxWidth().padding(8.dp),
                isSearchBar = true, leadingIcon = lambda780315315)
            // A blank search shows every SPK; otherwise the number or product code must contain
            // the text, ignoring case, e.g. "ab" matches "SPK-AB01".
            val tampil = spkList.value.filter {
                cari.isBlank() || it.noSpk.contains(cari, true) || it.kodeProduk.contains(cari, true)
            }
            // Shown both when there are no SPKs and when the search matches none; the empty
            // LazyColumn is still composed below it.
            if (tampil.isEmpty()) Text("Belum ada ${labels.spk}.", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
                // Keying by id keeps each card's remembered state (such as expanded sections) with
                // its SPK when filtering or reloading moves rows; Compose rejects duplicate keys,
                // so ids must be unique.
                items(tampil, key = { it.id }) { item ->
                    val statusColor = warnaStatusSpk(item.status)
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = isianTegas(MaterialTheme.colorScheme.surfaceVariant),
                        border = BorderStroke(1.dp, garisLembut(statusColor)),
                    ) {
                        // Every holder and flag is passed down so that card buttons can pick an
                        // SPK and raise the matching flag; the object returned is invoked at once
                        // to draw the card.
                        SpkItemContent(
                            item = item, scope = scope, sumberProduksi = sumberProduksi, statusColor = statusColor, labels = labels,
                            openBahanPanel = openBahanPanelFn, editItem = editItem, showForm = showForm, startItem = startItem,
                            showStartDialog = showStartDialog, cancelItem = cancelItem, showCancelDialog = showCancelDialog,
                            overheadItems = overheadItems, editOverheadItem = editOverheadItem, showAddOverhead = showAddOverhead,
                            showAddBahan = showAddBahan, completeItem = completeItem, showCompleteDialog = showCompleteDialog,
                            kirimItem = kirimItem, showKirimDialog = showKirimDialog, terimaItem = terimaItem,
                            showTerimaDialog = showTerimaDialog, bayarItem = bayarItem, showBayarDialog = showBayarDialog,
                            tutupItem = tutupItem, showTutupDialog = showTutupDialog, cetakItem = cetakItem,
                            showCetakDialog = showCetakDialog, returItem = returItem, showReturDialog = showReturDialog,
                            riwayatItem = riwayatItem, riwayatMode = riwayatMode, showRiwayatDialog = showRiwayatDialog,
                            editingSerahKode = editingSerahKode, editingSerahValue = editingSerahValue,
                            snackbarHostState = snackbarHostState, materialItems = materialItems, toastLevel = toastLevel,
                            editMaterialItem = editMaterialItem, spkRepo = spkRepo, addMatKode = addMatKode,
                            addMatNamaBarang = addMatNamaBarang, showCariBahan = showCariBahan, addMatUnitList = addMatUnitList,
                            addMatSatuanBarang = addMatSatuanBarang, addMatHargaSerah = addMatHargaSerah, focusQty = focusQty,
                            addMatQty = addMatQty, addMatSelectedUnit = addMatSelectedUnit, addMatHasBatchStock = addMatHasBatchStock,
                            addMatNoBatch = addMatNoBatch, addMatVarianList = addMatVarianList, addMatVarianLabel = addMatVarianLabel,
                            showMatVarian = showMatVarian, showMatUnitSheet = showMatUnitSheet, addMatUnitTotal = addMatUnitTotal,
                            addMatUnitNonTersedia = addMatUnitNonTersedia, addMatTambahBlock = addMatTambahBlock,
                            addMatVarianId = addMatVarianId, kodeProduksi = kodeProduksi, lastAddedOverhead = lastAddedOverhead,
                            overheadDao = overheadDao, loadData = loadData,
                        ).invoke()
                    }
                }
            }
        }
        // Drawn last inside the Box, so snackbars sit over the bottom of the list.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) {
            CustomToastSnackbar(it, toastLevel.value)
        }
    }

    // Order on save: a blank product code warns and stops before anything is written; otherwise
    // the form closes, the list reloads, and the snackbar runs in a child coroutine.
    if (showForm.value) SpkFormDialog(editItem.value, labels, rekananList, showForm, onDismiss = { showForm.value = false; editItem.value = null }) { kode, qty, tipe, rekananId, biaya, catatan ->
        scope.launch {
            if (kode.isBlank()) { showProductCodeEmptyWarning(snackbarHostState, toastLevel.sebagai({ it }, { it ?: ToastLevel.Info })); return@launch }
            try {
                // Throws on failure, which keeps the form open and shows the error with the Danger
                // level.
                val spk = simpanSpk(editItem.value, kode, qty, tipe, rekananId, biaya, catatan, sessionManager, spkRepo)
                showForm.value = false
                loadData()
                toastLevel.value = ToastLevel.Success
                // saveSpkSnackbar is given editItem, and editItem is cleared only after it
                // returns, so the message still knows whether an existing SPK was edited.
                launch { saveSpkSnackbar(snackbarHostState, labels, spk.noSpk, editItem); editItem.value = null }
            } catch (e: Exception) {
                toastLevel.value = ToastLevel.Danger; snackbarHostState.showSnackbar("Error: ${e.message}")
            }
        }
    }
    // The confirm button launches the whole start step; startProduction receives the holder and
    // the flag so it can close the dialog itself.
    startItem.value?.takeIf { showStartDialog.value }?.let { spk ->
        CustomDialog("Mulai ${spk.noSpk}?", "Bahan SPK (atau BOM × rencana) keluar dari stok dan jurnal bahan diposting.",
            onConfirm = { scope.launch { startProduction(sessionManager, spkRepo, loadData, snackbarHostState, labels, scope, startItem, showStartDialog, toastLevel) } },
            onDismiss = { showStartDialog.value = false }, confirmText = "Mulai")
    }
    // Cancel follows the same pattern; cancelSpk receives its own holder and flag to close the
    // dialog when done.
    cancelItem.value?.takeIf { showCancelDialog.value }?.let { spk ->
        CustomDialog("Batalkan ${spk.noSpk}?", "Bahan/roll yang sudah keluar dikembalikan.",
            onConfirm = { scope.launch { cancelSpk(spkRepo, loadData, snackbarHostState, labels, cancelItem, showCancelDialog, toastLevel.sebagai({ it }, { it ?: ToastLevel.Info })) } },
            onDismiss = { showCancelDialog.value = false }, confirmText = "Batalkan")
    }
    // Keyed by the SPK number, so the result rows are initialised once for each SPK opened, not on
    // every recomposition.
    completeItem.value?.takeIf { showCompleteDialog.value }?.let { spk ->
        LaunchedEffect(spk.noSpk) { initResultItems(completeItem, resultItems) }
        SpkSelesaiDialog(spk, resultItems.value, { resultItems.value = it.toMutableList() }, { showCompleteDialog.value = false }) {
            // Quantities are summed after locale-aware parsing; rows "2" and "3" give 5 and
            // proceed, while a total of 0 or less only warns and leaves the dialog open.
            if (resultItems.value.sumOf { toDoubleLocale(it.qtySelesai) } <= 0) {
                scope.launch { toastLevel.value = ToastLevel.Warning; snackbarHostState.showSnackbar("Qty jadi belum diisi") }
            } else try {
                // Called directly in the confirm handler, not in a coroutine; the value it returns
                // is the cost per unit shown in the success message.
                val hpp = selesaikanSpk(spk, resultItems.value, sessionManager, spkRepo)
                selesaiLangkah(showCompleteDialog, completeItem, ToastLevel.Success, "${spk.noSpk} selesai — HPP/unit ${formatCurrency(hpp)}")
            } catch (e: Exception) {
                scope.launch { toastLevel.value = ToastLevel.Danger; snackbarHostState.showSnackbar("Error: ${e.message}") }
            }
        }
    }
    // On success selesaiLangkah closes and reloads; on an exception the dialog stays open and the
    // error goes to the snackbar.
    kirimItem.value?.takeIf { showKirimDialog.value }?.let { spk ->
        SpkKirimDialog(spk, { showKirimDialog.value = false }) { tgl, nota ->
            try {
                kirimSpk(spk, tgl, nota, sessionManager, spkRepo)
                selesaiLangkah(showKirimDialog, kirimItem, ToastLevel.Success, "Bahan ${spk.noSpk} dikirim ke rekanan")
            } catch (e: Exception) {
                scope.launch { toastLevel.value = ToastLevel.Danger; snackbarHostState.showSnackbar("Error: ${e.message}") }
            }
        }
    }
    // The partner name is looked up in the list loaded by loadData and is null when the SPK's
    // rekananId is not in it.
    terimaItem.value?.takeIf { showTerimaDialog.value }?.let { spk ->
        SpkTerimaDialog(spk, rekananList.value.firstOrNull { it.id == spk.rekananId }?.nama, { showTerimaDialog.value = false }) { tgl, hasil ->
            scope.launch { processTerimaSpk(spk, hasil, sessionManager, spkRepo, tgl, loadData, snackbarHostState, showTerimaDialog, terimaItem, toastLevel) }
        }
    }
    // Payment saving closes its own dialog, since it receives the holder and the flag along with
    // loadData.
    bayarItem.value?.takeIf { showBayarDialog.value }?.let { spk ->
        SpkBayarDialog(spk, { showBayarDialog.value = false }) { hasil ->
            scope.launch { saveRekananPayment(hasil, spk, sessionManager, loadData, snackbarHostState, showBayarDialog, bayarItem, toastLevel) }
        }
    }
    // SpkTutupAction is built with everything it needs and invoked inside the coroutine.
    tutupItem.value?.takeIf { showTutupDialog.value }?.let { spk ->
        SpkTutupDialog(spk, { showTutupDialog.value = false }) {
            scope.launch { SpkTutupAction(spk, sessionManager, spkRepo, loadData, snackbarHostState, showTutupDialog, tutupItem, toastLevel).invoke() }
        }
    }
    returItem.value?.takeIf { showReturDialog.value }?.let { spk ->
        SpkReturDialog(spk, { showReturDialog.value = false }) { hasil ->
            scope.launch { saveReturRekanan(spk, sessionManager, hasil, loadData, snackbarHostState, showReturDialog, returItem, toastLevel) }
        }
    }
    // Runs each time the dialog enters composition, so the printer list is fetched again on every
    // open.
    cetakItem.value?.takeIf { showCetakDialog.value }?.let { spk ->
        LaunchedEffect(Unit) { loadPrinterTersedia(printerTersedia) }
        SpkCetakDialog(spk, printerTersedia.value, { showCetakDialog.value = false }) { dokumen, printer, footer ->
            footerDokumen.value = footer
            // The footer is stored in state before printing starts, and printNotaSpk receives that
            // state rather than the plain string.
            scope.launch { printNotaSpk(spk, snackbarHostState, NotaTitipPrinter(printer), dokumen, footerDokumen, toastLevel, showCetakDialog, cetakItem) }
        }
    }
    riwayatItem.value?.takeIf { showRiwayatDialog.value }?.let { spk ->
        SpkRiwayatDialog(spk, riwayatMode.value) { showRiwayatDialog.value = false }
    }
    // After a material is picked, the panel is filled from stock, the search closes, and focus
    // moves to the quantity field.
    if (showCariBahan.value) SpkCariBarangDialog("Cari bahan", { showCariBahan.value = false }) { kode ->
        pilihBahanSpk(kode, sumberStok, materialItems.value, addMatKode, addMatNamaBarang, addMatSatuanBarang, addMatUnitList,
            addMatUnitTotal, addMatUnitNonTersedia, addMatVarianList, addMatHasBatchStock, addMatSelectedUnit, addMatVarianId, addMatVarianLabel)
        showCariBahan.value = false
        scope.launch { requestPlanQtyFocus(focusQty) }
    }
    // The index is valid for addMatVarianList because the labels are built by mapping that same
    // list in order.
    if (showMatVarian.value) SpkPilihDialog("Pilih varian", addMatVarianList.value.map { labelVarian(it) }, { showMatVarian.value = false }) { i ->
        val v = addMatVarianList.value[i]
        addMatVarianId.value = v.id; addMatVarianLabel.value = labelVarian(v); showMatVarian.value = false
    }
    // Picking a roll also sets the quantity to the roll's whole stock, e.g. a roll with stock 25
    // fills "25"; a roll without a barcode is labelled by its id.
    if (showMatUnitSheet.value) SpkPilihDialog("Pilih roll", addMatUnitList.value.map { "${it.barcode.ifBlank { it.id }} • ${it.stok}" }, { showMatUnitSheet.value = false }) { i ->
        val u = addMatUnitList.value[i]
        addMatSelectedUnit.value = u; addMatQty.value = u.stok.toString(); showMatUnitSheet.value = false
    }
}

/** Label varian: "nilai1 / nilai2" (atau barcode/id bila tak beratribut). */
private fun labelVarian(v: BarangVarianEntity): String =
    listOfNotNull(v.nilai1, v.nilai2).filter { it.isNotBlank() }.joinToString(" / ").ifBlank { v.barcode ?: v.id }

/** Warna tepi kartu menurut status SPK. */
@Composable
private fun warnaStatusSpk(status: String): Color = when (status) {
    "OPEN" -> MaterialTheme.colorScheme.primary
    "IN_PROGRESS" -> MaterialTheme.colorScheme.tertiary
    "COMPLETED" -> MaterialTheme.colorScheme.secondary
    "CANCELLED" -> MaterialTheme.colorScheme.error
    else -> MaterialTheme.colorScheme.outline
}

/** Isi panel tambah bahan dengan barang [kode]: nama, satuan, roll tersedia, varian dan batch. */
private fun pilihBahanSpk(
    kode: String, sumberStok: SumberDataStok, bahanSpk: List<ProductionMaterialUseEntity>, addMatKode: MutableState<String>,
    addMatNamaBarang: MutableState<String>, addMatSatuanBarang: MutableState<String>, addMatUnitList: MutableState<List<BarangUnitEntity>>,
    addMatUnitTotal: MutableState<Int>, addMatUnitNonTersedia: MutableState<List<BarangUnitEntity>>,
    addMatVarianList: MutableState<List<BarangVarianEntity>>, addMatHasBatchStock: MutableState<Boolean>,
    addMatSelectedUnit: MutableState<BarangUnitEntity?>, addMatVarianId: MutableState<String?>, addMatVarianLabel: MutableState<String>,
) {
    // A code with no matching item leaves the name and unit empty while units, variants and
    // batches are still looked up.
    val barang = DatabaseHelper.database.barangDao().selectByKode(kode)
    // Units already attached to this SPK's materials are excluded from the choice; materials with
    // no unitId are ignored.
    val dipakai = bahanSpk.mapNotNull { it.unitId }.toSet()
    val semuaUnit = sumberStok.unitCari("", kode, 1000)
    addMatKode.value = kode
    addMatNamaBarang.value = barang?.nama.orEmpty()
    addMatSatuanBarang.value = barang?.satuan.orEmpty()
    // For example, with units A (TERSEDIA), B (TERSEDIA, already used) and C (another status), the
    // list is [A], the total is 3 and the unavailable list is [C].
    addMatUnitList.value = semuaUnit.filter { it.status == "TERSEDIA" && it.id !in dipakai }
    addMatUnitTotal.value = semuaUnit.size
    addMatUnitNonTersedia.value = semuaUnit.filter { it.status != "TERSEDIA" }
    addMatVarianList.value = sumberStok.varianBarang(kode)
    // True when the item has at least one batch, no matter what the batches hold.
    addMatHasBatchStock.value = sumberStok.batchBarang(kode).isNotEmpty()
    // Clears any roll or variant chosen for the previous item so that it does not carry over to
    // the new code.
    addMatSelectedUnit.value = null; addMatVarianId.value = null; addMatVarianLabel.value = ""
}

/** Form SPK baru/ubah: produk (F5 = cari), qty rencana, jenis (sendiri/titip), rekanan, biaya produksi, catatan. */
@Composable
private fun SpkFormDialog(
    edit: ProductionOrderEntity?, labels: ProductionLabels, rekananList: MutableState<List<RekananEntity>>,
    showForm: MutableState<Boolean>, onDismiss: () -> Unit,
    onSimpan: (kode: String, qty: Double, tipe: String?, rekananId: String?, biaya: Double, catatan: String?) -> Unit,
) {
    // Used to launch the product-search focus and the inline partner save from inside this dialog.
    val scope = rememberCoroutineScope()
    // Fields are remembered without keys, so they take the edited SPK's values when the dialog
    // enters composition; closing and reopening it starts them again.
    var kode by remember { mutableStateOf(edit?.kodeProduk.orEmpty()) }
    // Shown as the Double's text, e.g. a plan of 10 appears as "10.0".
    var qty by remember { mutableStateOf(edit?.qtyRencana?.toString().orEmpty()) }
    var titip by remember { mutableStateOf(edit?.tipeProduksi == "TITIP") }
    val selectedRekananId = remember { mutableStateOf(edit?.rekananId) }
    val rekananTfv = remember { mutableStateOf(TextFieldValue(rekananList.value.firstOrNull { it.id == edit?.rekananId }?.nama.orEmpty())) }
    // A cost of 0 or less shows as empty, and a positive cost is cut to a whole number, e.g.
    // 12500.75 becomes "12500".
    var biaya by remember { mutableStateOf(edit?.biayaProduksi?.takeIf { it > 0 }?.toLong()?.toString().orEmpty()) }
    var catatan by remember { mutableStateOf(edit?.catatan.orEmpty()) }
    val showCariProdukPlan = remember { mutableStateOf(false) }
    val showAddRekanan = remember { mutableStateOf(false) }
    val newRekananNama = remember { mutableStateOf("") }
    val newRekananJenisProses = remember { mutableStateOf("") }
    val newRekananAlamat = remember { mutableStateOf("") }
    val newRekananTelepon = remember { mutableStateOf("") }
    val focusPlanKode = remember { FocusRequester() }
    val focusPlanQty = remember { FocusRequester() }
    val focusPlanSimpan = remember { FocusRequester() }
    // The product code is trimmed, TITIP becomes the type (null for own production), the partner
    // id is sent only for TITIP so switching back drops it, and a blank note becomes null.
    val simpan = { onSimpan(kode.trim(), toDoubleLocale(qty), if (titip) "TITIP" else null, selectedRekananId.value.takeIf { titip }, toDoubleLocale(biaya), catatan.ifBlank { null }) }
    LaunchedEffect(Unit) { focusPlanKodeAfterFrame(focusPlanKode) }

    CustomDialog(if (edit == null) "${labels.spk} Baru" else "Ubah ${edit.noSpk}", onDismiss = onDismiss, dismissText = "Batal", buttonCount = 1) {
        // Key handling at the column level hands Escape events to closePlanSheetOnEscape along
        // with showForm.
        Column(Modifier.onPreviewKeyEvent { closePlanSheetOnEscape(it, showForm) }, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // F5 in this field and the search icon both raise the same product-search flag.
            CustomInput(kode, { kode = it }, "Kode produk (F5 cari)", Modifier.fillMaxWidth().focusRequester(focusPlanKode)
                .onPreviewKeyEvent(OpenCariProdukOnF5(showCariProdukPlan)),
                trailingIcon = { CustomIconButton(Icons.Default.Search, { showCariProdukPlan.value = true }, contentDescription = "Cari produk") })
            // Enter in the quantity field moves focus to the Save button, which has the matching
            // focus requester.
            CustomInput(qty, { qty = it }, "Qty rencana", Modifier.fillMaxWidth().focusRequester(focusPlanQty)
                .onPreviewKeyEvent { focusSimpanOnEnter(it, focusPlanSimpan) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            // The dropdown stores SENDIRI or TITIP through optionValues while showing the labels;
            // only TITIP sets titip.
            CustomExposedDropdown(if (titip) "TITIP" else "SENDIRI", "Jenis produksi", listOf("Produksi sendiri", "Titip ke ${labels.rekanan.lowercase()}"),
                { titip = it == "TITIP" }, Modifier.fillMaxWidth(), optionValues = listOf("SENDIRI", "TITIP"))
            if (titip) Row(verticalAlignment = Alignment.CenterVertically) {
                // The partner value is its id and the labels are names from the same list in the
                // same order; choosing one also updates rekananTfv with the matching name.
                CustomExposedDropdown(selectedRekananId.value.orEmpty(), labels.rekanan, rekananList.value.map { it.nama },
                    { id -> selectedRekananId.value = id; rekananTfv.value = TextFieldValue(rekananList.value.firstOrNull { it.id == id }?.nama.orEmpty()) },
                    Modifier.weight(1f), optionValues = rekananList.value.map { it.id })
                // Toggles the inline new-partner fields, which are shown only while TITIP is
                // chosen.
                CustomIconButton(Icons.Default.PersonAdd, { showAddRekanan.value = !showAddRekanan.value }, contentDescription = "${labels.rekanan} baru")
            }
            if (titip && showAddRekanan.value) {
                CustomInput(newRekananNama.value, { newRekananNama.value = it }, "Nama ${labels.rekanan.lowercase()}", Modifier.fillMaxWidth())
                CustomInput(newRekananJenisProses.value, { newRekananJenisProses.value = it }, "Jenis proses", Modifier.fillMaxWidth())
                CustomInput(newRekananAlamat.value, { newRekananAlamat.value = it }, "Alamat", Modifier.fillMaxWidth())
                CustomInput(newRekananTelepon.value, { newRekananTelepon.value = it }, "Telepon", Modifier.fillMaxWidth())
                // AddRekananAction is handed the list, the selected id, the text value and the
                // panel flag, so it works on this form's state directly.
                CustomButton("Simpan ${labels.rekanan.lowercase()}", {
                    scope.launch {
                        AddRekananAction(newRekananNama, newRekananJenisProses, newRekananAlamat, newRekananTelepon, rekananList,
                            selectedRekananId, rekananTfv, showAddRekanan).run()
                    }
                })
            }
            CustomInput(biaya, { biaya = it }, labels.biayaProduksi, Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            CustomInput(catatan, { catatan = it }, "Catatan", Modifier.fillMaxWidth())
            CustomButton("Simpan", simpan, Modifier.fillMaxWidth().focusRequester(focusPlanSimpan))
        }
    }
    // The chosen code replaces the typed one, the search closes, and focus moves on to the
    // quantity field.
    if (showCariProdukPlan.value) SpkCariBarangDialog("Cari produk", { showCariProdukPlan.value = false }) {
        kode = it; showCariProdukPlan.value = false
        scope.launch { requestPlanQtyFocus(focusPlanQty) }
    }
}
