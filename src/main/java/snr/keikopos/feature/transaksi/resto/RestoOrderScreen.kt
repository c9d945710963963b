package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.feature.transaksi.penjualan.ui.FindCustomerModal
import snr.keikopos.feature.transaksi.resto.ui.GabungBillDialog
import snr.keikopos.feature.transaksi.resto.ui.PaymentDialog
import snr.keikopos.feature.transaksi.resto.ui.SplitBillDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonDateRangePicker
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.util.BackHandler

@Composable
fun RestoOrderScreen(onBack: () -> Unit) {
    // The system back action is routed to onBack, the same exit as the screen's own back control.
    BackHandler { onBack() }

    val isWideScreen = AppState.isWideScreenState()
    val isPhoneLandscape = CommonUiDimens.isAndroidPhoneLandscapeState()
    val snackbarHostState = remember { SnackbarHostState() }
    val snackbarLevel = remember { mutableStateOf(ToastLevel.Info) }
    val scope = rememberCoroutineScope()

    val barangDao = remember { DatabaseHelper.database.barangDao() }
    val mejaDao = remember { DatabaseHelper.database.mejaDao() }
    val jenisDao = remember { DatabaseHelper.database.jenisDao() }
    val barangRestoranDao = remember { DatabaseHelper.database.barangRestoranDao() }

    val bankList = remember { mutableStateOf<List<String>>(emptyList()) }
    val showFindCustomer = remember { mutableStateOf(false) }
    val customerKode = remember { mutableStateOf("") }
    // "UMUM" is the customer name shown until a customer is picked.
    val customerNama = remember { mutableStateOf("UMUM") }
    val discAkhirInput = remember { mutableStateOf("") }

    val listMeja = remember { mutableStateOf<List<MejaEntity>>(emptyList()) }
    val selectedMeja = remember { mutableStateOf<MejaEntity?>(null) }

    // tipeOrder also decides whether currentMejaId comes from selectedMeja or from selectedSlotId.
    val tipeOrder = remember { mutableStateOf("DINE_IN") } // DINE_IN, TAKE_AWAY, DELIVERY
    val namaPelayan = remember { mutableStateOf("") }

    val searchQuery = remember { mutableStateOf("") }
    val selectedKategori = remember { mutableStateOf("Semua") }

    // --- Multi-order cart per meja ---
    val restoCartDao = remember { DatabaseHelper.database.restoCartDao() }
    // Each entry is one cart, keyed by table id or slot id. A snapshot-state map makes edits to it
    // recompose the panels that read it.
    val cartPerMeja = remember { mutableStateMapOf<String, List<CartItem>>() }

    val receiptService = remember { ReceiptService() }
    val sessionManager = remember { SessionManager.getInstance() }

    // History sheet state
    val showHistorySheet = remember { mutableStateOf(false) }
    val historyItems = remember { mutableStateOf<List<CartItem>>(emptyList()) }

    // History detail view
    val showHistoryDetail = remember { mutableStateOf(false) }
    val historyDetailItems = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    val historyDetailNoTrx = remember { mutableStateOf("") }
    val historyDari = remember { mutableStateOf("") }
    val historySampai = remember { mutableStateOf("") }
    val historyPeriod = remember { mutableStateOf("Bulan Ini") }
    val showHistoryDateRangePicker = remember { mutableStateOf(false) }
    val historySearchQuery = remember { mutableStateOf("") }

    val showPhoneMoreMenu = remember { mutableStateOf(false) }
    val showTaxConfig = remember { mutableStateOf(false) }

    // Note dialog state
    val noteTarget = remember { mutableStateOf<String?>(null) }
    val noteInput = remember { mutableStateOf("") }

    // Void transaction state
    val showVoidReasonDialog = remember { mutableStateOf(false) }
    val voidReason = remember { mutableStateOf("") }
    val voidTargetNoTrx = remember { mutableStateOf("") }
    val voidTotal = remember { mutableDoubleStateOf(0.0) }
    val voidItemCount = remember { mutableIntStateOf(0) }

    // Supervisor PIN state
    val showSupervisorPinDialog = remember { mutableStateOf(false) }
    val supervisorPinInput = remember { mutableStateOf("") }
    val supervisorPinError = remember { mutableStateOf<String?>(null) }

    // Printed bill IDs, kept in memory
    val printedBillIds = remember { mutableStateOf(emptySet<String>()) }

    // Reprint state
    val pendingReprintId = remember { mutableStateOf<String?>(null) }
    val pendingReprintItems = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    val pendingReprintTax = remember { mutableStateOf<TaxResult?>(null) }

    // Load bank list from CoA: groups with categoryId 1, headers whose name contains "BANK", then their akun
    LaunchedEffect(Unit) {
        try {
            val repo = RepositoryHelper.switcher.coARepository
            val groups = repo.allGroups.first()
            val harta = groups.filter { it.categoryId == 1 }
            val hartaIds = harta.map { it.id }.toSet()
            val headers = repo.allHeaders.first()
            // A bank account is an akun whose header belongs to one of the selected groups and
            // whose name contains "BANK", in any case.
            val bankHeaderIds = headers
                .filter { it.groupId in hartaIds && it.nama.contains("BANK", ignoreCase = true) }
                .map { it.id }.toSet()
            val akunList = repo.allAkun.first().filter { it.headerId in bankHeaderIds }
            bankList.value = akunList.map { it.nama }
        } catch (e: Exception) {
            // A failure leaves bankList empty, so the payment dialog offers no bank choices.
            println("Error loading bank list: ${e.message}")
            AppErrorLog.lapor("UI", "RestoOrderScreen", "Error loading bank list: ${e.message}", e::class.simpleName)
        }
    }

    // Load persisted cart on startup
    LaunchedEffect(Unit) {
        try {
            val saved = restoCartDao.getAll()
            // Saved rows are regrouped by mejaId, so each table or slot gets its own cart back.
            // Any load failure leaves the carts empty.
            saved.groupBy { it.mejaId }.forEach { (mejaId, items) ->
                cartPerMeja[mejaId] = items.map {
                    CartItem(it.kodeBarang, it.namaBarang, it.harga, it.qty, it.catatan, it.sentToKitchen)
                }
            }
        } catch (_: Exception) {}
    }

    // Update table status based on cart presence (RESERVASI tables without items stay untouched)
    LaunchedEffect(cartPerMeja.size) {
        // This effect is keyed on the number of entries in cartPerMeja, not on their contents.
        // Adding or removing a table's entry re-runs it, but changing the items in an existing
        // entry does not. It also reads listMeja as it is at that moment, so tables loaded later
        // are not updated here.
        listMeja.value.forEach { m ->
            val hasItems = (cartPerMeja[m.id]?.isNotEmpty()) == true
            // Do not auto-change table if RESERVASI with no items
            if (m.status == "RESERVASI" && !hasItems) return@forEach
            // A table with items becomes TERISI and a table without items becomes KOSONG. A
            // RESERVASI table with no items has already returned above.
            val newStatus = when {
                m.status == "RESERVASI" && hasItems -> "TERISI"
                hasItems -> "TERISI"
                else -> "KOSONG"
            }
            if (m.status != newStatus) {
                // Update DB first, then state
                try { mejaDao.updateStatus(m.id, newStatus) } catch (_: Exception) { return@forEach }
                // Update state after DB success
                listMeja.value = listMeja.value.map { if (it.id == m.id) it.copy(status = newStatus) else it }
            }
        }
    }

    // Slots hold orders for the non-dine-in types. Their ids are the cart keys when tipeOrder is
    // not DINE_IN.
    val orderSlots = remember { mutableStateOf<List<OrderSlot>>(emptyList()) }
    val selectedSlotId = remember { mutableStateOf<String?>(null) }
    // This counter starts at 1 and is kept in memory only, so it restarts each time the screen is
    // created.
    val nextOrderNum = remember { mutableIntStateOf(1) }

    // Dine-in orders are keyed by table, other order types by their slot
    val currentMejaId = if (tipeOrder.value == "DINE_IN") {
        selectedMeja.value?.id ?: ""
    } else {
        selectedSlotId.value ?: ""
    }

    // If the current key has no entry, this returns an empty cart rather than null.
    fun currentCart(): List<CartItem> = cartPerMeja[currentMejaId] ?: emptyList()

    val jenisList = remember { mutableStateOf<List<JenisEntity>>(emptyList()) }
    val kategoriList = remember(jenisList.value) {
        // "Semua" always comes first. Null or blank names and duplicates are dropped. For example,
        // jenis ["Makanan", "", "Makanan", "Minuman"] gives ["Semua", "Makanan", "Minuman"].
        listOf("Semua") + jenisList.value.map { it.nama ?: "" }.filter { it.isNotBlank() }.distinct()
    }

    LaunchedEffect(Unit) {
        listMeja.value = mejaDao.selectAll()
        jenisList.value = jenisDao.selectAllList()
        // Auto-select first KOSONG table
        if (listMeja.value.isNotEmpty() && selectedMeja.value == null) {
            // This picks the first KOSONG table. If none is free the selection stays null. If a
            // table is already selected, it is kept.
            selectedMeja.value = listMeja.value.firstOrNull { it.status == "KOSONG" }
        }
    }

    val gambarMap = remember { mutableStateOf<Map<String, ByteArray>>(emptyMap()) }
    val allBarang = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }

    LaunchedEffect(Unit) {
        try {
            allBarang.value = barangDao.selectAllVBarang()
            // Only items that have an image get an entry. The filter ensures the !! never sees
            // null.
            gambarMap.value = barangRestoranDao.selectAll()
                .filter { it.gambarBlob != null }
                .associate { it.kodeBarang to it.gambarBlob!! }
        } catch (e: Exception) {
            val msg = "Error loading barang: ${e.message}"
            println(msg)
            AppErrorLog.lapor("UI", "markAllOrdered", "Error loading barang: ${e.message}", e::class.simpleName)
        }
    }

    val filteredBarang = remember(searchQuery.value, selectedKategori.value, allBarang.value) {
        allBarang.value.filter { b ->
            val nama = b.nama ?: ""
            val kode = b.kode
            val jenis = b.jenis ?: ""
            // A blank query matches everything. Otherwise the query is matched case-insensitively
            // against the name or the code.
            val matchSearch = searchQuery.value.isBlank() ||
                nama.contains(searchQuery.value, ignoreCase = true) ||
                kode.contains(searchQuery.value, ignoreCase = true)
            // "Semua" disables the category filter. Any other value must equal the item's jenis
            // exactly.
            val matchKategori = selectedKategori.value == "Semua" || jenis == selectedKategori.value
            matchSearch && matchKategori
        }
    }

    // The locally stored config is used at once so the first frame has a value. The synced version
    // below replaces it if it differs.
    val taxConfig = remember { mutableStateOf(RestoTaxConfig.muat()) }

    // Reload taxConfig each time this screen opens
    LaunchedEffect(Unit) {
        val freshConfig = RestoTaxConfig.muatTersinkron()
        // The state is only replaced when the value really differs. This avoids a needless
        // recompute of every tax keyed on taxConfig.
        if (freshConfig != taxConfig.value) {
            taxConfig.value = freshConfig
        }
    }

    // This is the plain line total before tax. For example, 2 × 15000 + 1 × 8000 = 38000.
    val subtotal = currentCart().sumOf { it.harga * it.qty }
    // Tax is recomputed only when the subtotal or the tax config changes.
    val tax = remember(subtotal, taxConfig.value) { taxConfig.value.hitung(subtotal) }

    val showPaymentDialog = remember { mutableStateOf(false) }
    val showSplitDialog = remember { mutableStateOf(false) }
    val showGabungDialog = remember { mutableStateOf(false) }
    val showCartSheet = remember { mutableStateOf(false) }

    // Merged bill waiting for payment
    val pendingGabungItems = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    val pendingGabungSubtotal = remember { mutableDoubleStateOf(0.0) }
    val pendingGabungPajakDaerah = remember { mutableDoubleStateOf(0.0) }
    val pendingGabungService = remember { mutableDoubleStateOf(0.0) }
    val pendingGabungPpn = remember { mutableDoubleStateOf(0.0) }
    val pendingGabungTotal = remember { mutableDoubleStateOf(0.0) }
    val pendingGabungSelectedIds = remember { mutableStateOf(emptySet<String>()) }

    // --- Cart panel ---
    val cartPanel: @Composable () -> Unit = {
        RestoCartPanel(
            isPhoneLandscape, tax, currentMejaId, scope, restoCartDao, mejaDao, sessionManager,
            receiptService, cartPerMeja, customerKode, customerNama, namaPelayan, showFindCustomer,
            showPaymentDialog, showCartSheet, selectedMeja, tipeOrder, snackbarHostState, listMeja,
            voidTotal, voidItemCount, voidReason, voidTargetNoTrx, showVoidReasonDialog, showSplitDialog,
            showGabungDialog, printedBillIds, pendingReprintId, pendingReprintItems, pendingReprintTax,
            noteTarget, noteInput
        )
    }

    // Note dialog
    if (noteTarget.value != null) {
        CustomDialog(
            title = "Catatan Pesanan",
            onConfirm = {
                val itemName = noteTarget.value ?: return@CustomDialog
                val updated = cartPerMeja[currentMejaId]?.map { item ->
                    if (item.namaBarang == itemName) item.copy(catatan = noteInput.value.trim()) else item
                } ?: return@CustomDialog
                cartPerMeja[currentMejaId] = updated
                scope.launch {
                    try {
                        // The stored rows for this cart are deleted and then rewritten from the
                        // updated list. The database then holds exactly what is in memory. A
                        // failure part-way is swallowed, and the in-memory cart has already been
                        // updated.
                        restoCartDao.deleteByMeja(currentMejaId)
                        updated.forEach { ci ->
                            restoCartDao.insert(
                                snr.keikopos.db.entities.RestoCartEntity(
                                    mejaId = currentMejaId,
                                    kodeBarang = ci.kodeBarang,
                                    namaBarang = ci.namaBarang,
                                    harga = ci.harga, qty = ci.qty, catatan = ci.catatan
                                )
                            )
                        }
                    } catch (_: Exception) {}
                }
                noteTarget.value = null; noteInput.value = ""
            },
            onDismiss = { noteTarget.value = null; noteInput.value = "" },
            confirmText = "Simpan", dismissText = "Batal",
            buttonCount = 2, type = DialogType.INFO
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    noteTarget.value ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(8.dp))
                androidx.compose.material3.OutlinedTextField(
                    value = noteInput.value,
                    onValueChange = { noteInput.value = it },
                    singleLine = false, maxLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    placeholder = { Text("Contoh: Tanpa sambal, Level 3...", style = MaterialTheme.typography.bodySmall) }
                )
            }
        }
    }

    // History date range, limited to 366 days
    CommonDateRangePicker(
        showHistoryDateRangePicker.value,
        { showHistoryDateRangePicker.value = false },
        { dari, sampai ->
            onHistoryDateRangeSelected(
                historyDari, historySampai, showHistoryDateRangePicker, scope, historyPeriod,
                historySearchQuery, historyItems, snackbarHostState, dari, sampai
            )
        },
        historyDari.value.take(10),
        historySampai.value.take(10),
        366
    )

    if (showGabungDialog.value) {
        GabungBillDialog(
            cartPerMeja,
            listMeja.value,
            currentMejaId,
            taxConfig.value,
            { showGabungDialog.value = false },
            { items, sub, pajakDaerah, service, ppn, total, selectedIds ->
                onGabungBillConfirmed(
                    showGabungDialog, pendingGabungItems, pendingGabungSubtotal, pendingGabungPajakDaerah,
                    pendingGabungService, pendingGabungPpn, pendingGabungTotal, pendingGabungSelectedIds,
                    showPaymentDialog, items, sub, pajakDaerah, service, ppn, total, selectedIds
                )
            }
        )
    }

    if (showSplitDialog.value) {
        SplitBillDialog(
            currentCart(),
            tax,
            { showSplitDialog.value = false },
            { billName, items, total ->
                onSplitBillConfirmed(
                    scope, showSplitDialog, taxConfig, selectedMeja, namaPelayan, snackbarHostState,
                    billName, items, total
                )
            }
        )
    }

    if (showPaymentDialog.value) {
        // A pending merged bill takes precedence over the current cart
        val isGabung = pendingGabungItems.value.isNotEmpty()
        val currentItems = if (isGabung) pendingGabungItems.value else currentCart()
        val sub = currentItems.sumOf { it.harga * it.qty }
        // This remember sits inside the dialog branch, so it is dropped when the dialog closes and
        // recomputed when it opens again.
        val taxCalc = remember(sub, taxConfig.value) { taxConfig.value.hitung(sub) }
        // For a merged bill, the subtotal, taxes and total come from the values the merge dialog
        // computed. They are not recomputed here from taxConfig.
        val subForPayment = if (isGabung) pendingGabungSubtotal.doubleValue else sub
        val pdForPayment = if (isGabung) pendingGabungPajakDaerah.doubleValue else taxCalc.pajakDaerah
        val svcForPayment = if (isGabung) pendingGabungService.doubleValue else taxCalc.service
        val ppnForPayment = if (isGabung) pendingGabungPpn.doubleValue else taxCalc.ppn
        val totalForPayment = if (isGabung) pendingGabungTotal.doubleValue else taxCalc.grandTotal
        PaymentDialog(
            subForPayment,
            pdForPayment,
            svcForPayment,
            ppnForPayment,
            totalForPayment,
            bankList.value,
            { showPaymentDialog.value = false },
            { metodeBayar, jumlahBayar, namaBank, noReferensi, nilai1, nilai2, nilai3 ->
                onPaymentConfirmed(
                    scope, showPaymentDialog, isGabung, currentItems, subForPayment, pdForPayment,
                    svcForPayment, ppnForPayment, totalForPayment, selectedMeja, tipeOrder, namaPelayan,
                    customerKode, taxCalc, mejaDao, printedBillIds, currentMejaId, snackbarHostState,
                    snackbarLevel, sessionManager, receiptService, customerNama, listMeja,
                    pendingGabungSelectedIds, cartPerMeja, pendingGabungItems, restoCartDao,
                    pendingReprintId, pendingReprintItems, pendingReprintTax,
                    metodeBayar, jumlahBayar, namaBank, noReferensi, nilai1, nilai2, nilai3
                )
            }
        )
    }

    if (showFindCustomer.value) {
        FindCustomerModal(
            true,
            { showFindCustomer.value = false },
            { customer -> onCustomerSelected(customerKode, customerNama, showFindCustomer, customer) }
        )
    }

    // Icons are hidden on phones in landscape
    val orderTypeOptions = listOf(
        ModernTabItem("DINE_IN", "Dine-In", if (isPhoneLandscape) null else Icons.Default.Fastfood),
        ModernTabItem("TAKE_AWAY", "Take-Away", if (isPhoneLandscape) null else Icons.Default.Inventory2),
        ModernTabItem("DELIVERY", "Delivery", if (isPhoneLandscape) null else Icons.Default.Fastfood)
    )

    CommonGradientBackground(Modifier.fillMaxSize()) {
        RestoOrderContent(
            scope, sessionManager, mejaDao, currentMejaId, restoCartDao, receiptService, snackbarHostState,
            isPhoneLandscape, onBack, orderTypeOptions, cartPerMeja, tipeOrder, showHistorySheet,
            historyPeriod, historyDari, historySampai, historySearchQuery, historyItems, showPhoneMoreMenu,
            showTaxConfig, selectedMeja, isWideScreen, showPaymentDialog, namaPelayan, showSplitDialog,
            showGabungDialog, taxConfig, listMeja, orderSlots, selectedSlotId, nextOrderNum, kategoriList,
            filteredBarang, searchQuery, selectedKategori, gambarMap, cartPanel, showCartSheet, tax,
            showHistoryDetail, historyDetailNoTrx, historyDetailItems, showHistoryDateRangePicker,
            showVoidReasonDialog, voidReason, voidTargetNoTrx, showSupervisorPinDialog, supervisorPinInput,
            supervisorPinError, snackbarLevel, voidTotal, voidItemCount, pendingReprintId,
            pendingReprintItems, pendingReprintTax, customerNama
        )
    }
}
