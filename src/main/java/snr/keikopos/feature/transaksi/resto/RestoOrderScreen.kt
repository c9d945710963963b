/*
 * Builds a restaurant point-of-sale order screen. RestoOrderScreen creates every piece of screen
 * state with remember and loads tables, item categories, menu items, item images, bank accounts,
 * saved cart rows and tax settings in LaunchedEffects. It then passes the state holders down to
 * RestoOrderContent and the smaller composables, which read them and call top-level handler
 * functions. Carts live in cartPerMeja, a snapshot map keyed by table id for dine-in or by order
 * slot id for take-away and delivery. Add, remove, quantity, kitchen, void and payment edits go
 * through updateCart, which replaces the map entry and then rewrites that key's stored rows in a
 * coroutine. Payment saves the order, prints the receipt, empties the paid carts and marks those
 * ids KOSONG.
 */
package snr.keikopos.feature.transaksi.resto

import snr.keikopos.feature.transaksi.resto.ui.CartPanel
import snr.keikopos.models.CustomerModel
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.dao.BarangDao
import snr.keikopos.db.dao.MejaDao
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.dao.idRestoCart
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.db.entities.RestoCartEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.feature.transaksi.penjualan.ui.FindCustomerModal
import snr.keikopos.feature.transaksi.resto.ui.GabungBillDialog
import snr.keikopos.feature.transaksi.resto.ui.MejaBar
import snr.keikopos.feature.transaksi.resto.ui.OrderSlotBar
import snr.keikopos.feature.transaksi.resto.ui.PaymentDialog
import snr.keikopos.feature.transaksi.resto.ui.SplitBillDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonDateRangePicker
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.hardware.ReceiptService
import snr.keikopos.models.ReceiptData
import snr.keikopos.models.ReceiptItem
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.theme.SuccessSoft
import snr.keikopos.theme.successSoft
import snr.keikopos.ui.theme.GlobalTheme
import snr.keikopos.util.BackHandler
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Root composable of the order screen and the owner of all its state. Each holder is created with
 * remember, so it lives only while this composable stays in composition. Child composables and
 * handler functions get the holder objects themselves rather than copies of their values, and they
 * change the screen by assigning .value. Because the holders are remembered once and never
 * replaced, lambdas that capture them stay valid across recompositions.
 */
@Composable
fun RestoOrderScreen(onBack: () -> Unit) {
    BackHandler { onBack() }

    // isWideScreen stays a State and is read deeper in the tree, so only the readers recompose
    // when it flips. isPhoneLandscape is read here as a plain Boolean that picks compact paddings,
    // hides tab icons and moves the table or slot bar into a left column.
    val isWideScreen = AppState.isWideScreenState()
    val isPhoneLandscape = CommonUiDimens.isAndroidPhoneLandscapeState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Level passed to CustomToastSnackbar when a message is shown. Void success sets Warning
    // before its message, and payment sets Success or Danger before its message, so the colour
    // shown is whatever level was set last.
    val snackbarLevel = remember { mutableStateOf(ToastLevel.Info) }
    val scope = rememberCoroutineScope()

    // The DAOs are fetched once from the shared database object and reused by the effects and
    // handlers below. remember keeps a recomposition from asking for them again.
    val barangDao = remember { DatabaseHelper.database.barangDao() }
    val mejaDao = remember { DatabaseHelper.database.mejaDao() }
    val jenisDao = remember { DatabaseHelper.database.jenisDao() }
    val barangRestoranDao = remember { DatabaseHelper.database.barangRestoranDao() }

    // Names of the bank accounts found in the chart of accounts by the first LaunchedEffect. They
    // are handed to PaymentDialog as the choices for card or transfer payments, and the list stays
    // empty if loading fails.
    val bankList = remember { mutableStateOf<List<String>>(emptyList()) }
    val showFindCustomer = remember { mutableStateOf(false) }
    // Customer code and name of the current order. The empty code and the name UMUM are the
    // defaults, and onPaymentConfirmed puts both back after every successful payment. A blank code
    // is sent to saveOrder as null.
    val customerKode = remember { mutableStateOf("") }
    val customerNama = remember { mutableStateOf("UMUM") }
    val discAkhirInput = remember { mutableStateOf("") }

    // All tables as loaded from mejaDao. The status-sync effect and the void and payment handlers
    // replace this list after they write table statuses.
    val listMeja = remember { mutableStateOf<List<MejaEntity>>(emptyList()) }
    // The table chosen for dine-in. While tipeOrder is DINE_IN its id is the cart key, and it is
    // null until the first load picks a KOSONG table or the user taps one.
    val selectedMeja = remember { mutableStateOf<MejaEntity?>(null) }

    val tipeOrder = remember { mutableStateOf("DINE_IN") } // DINE_IN, TAKE_AWAY, DELIVERY
    // Waiter name typed in the cart panel. It is printed on kitchen tickets and saved with the
    // order on payment.
    val namaPelayan = remember { mutableStateOf("") }

    // Search text and category name that drive filteredBarang. The category value Semua means no
    // category filter.
    val searchQuery = remember { mutableStateOf("") }
    val selectedKategori = remember { mutableStateOf("Semua") }

    // --- Multi-order cart per meja ---
    val restoCartDao = remember { DatabaseHelper.database.restoCartDao() }
    // Carts of every open order, keyed by table id for dine-in or by slot id such as TAKE_AWAY-2
    // for other order types. It is a SnapshotStateMap, so composables that read an entry recompose
    // when that entry is replaced. Entries are always replaced with a new list and never changed
    // in place.
    val cartPerMeja = remember { mutableStateMapOf<String, List<CartItem>>() }

    // Printer front end and session holder. The session supplies the printer format, cashier name,
    // store details and company PKP flag for every receipt.
    val receiptService = remember { ReceiptService() }
    val sessionManager = remember { SessionManager.getInstance() }

    // History sheet state
    val showHistorySheet = remember { mutableStateOf(false) }
    // Transactions returned by RestoOrderAction.loadHistory for the chosen period. They are
    // already filtered by the history search text when assigned.
    val historyItems = remember { mutableStateOf<List<RestoHistoryItem>>(emptyList()) }

    // History detail view
    val showHistoryDetail = remember { mutableStateOf(false) }
    // History detail view. historyDetailNoTrx is the transaction being shown, and
    // historyDetailItems holds its lines once loaded. showHistoryDetail switches the history sheet
    // from the list to the detail.
    val historyDetailItems = remember { mutableStateOf<List<HistoryDetailItem>>(emptyList()) }
    val historyDetailNoTrx = remember { mutableStateOf("") }
    // Start and end of the history range as strings. loadHistory writes the resolved range back
    // here, and the date picker receives only their first 10 characters through take(10).
    val historyDari = remember { mutableStateOf("") }
    val historySampai = remember { mutableStateOf("") }
    // Period label that loadHistory maps to a date filter. It starts at Bulan Ini, and only the
    // label Custom makes the stored start and end dates count.
    val historyPeriod = remember { mutableStateOf("Bulan Ini") }
    val showHistoryDateRangePicker = remember { mutableStateOf(false) }
    val historySearchQuery = remember { mutableStateOf("") }

    // showPhoneMoreMenu opens the overflow menu in the phone-landscape header. showTaxConfig opens
    // the tax settings sheet.
    val showPhoneMoreMenu = remember { mutableStateOf(false) }
    val showTaxConfig = remember { mutableStateOf(false) }

    // Note dialog state
    val noteTarget = remember { mutableStateOf<String?>(null) }
    // Text edited in the note dialog. It is set from the item's current note when the dialog opens
    // and cleared on save or cancel.
    val noteInput = remember { mutableStateOf("") }

    // Void transaction state
    val showVoidReasonDialog = remember { mutableStateOf(false) }
    val voidReason = remember { mutableStateOf("") }
    // Transaction number of the order being voided. A blank value makes the void a local draft
    // cancel, and a non-blank one asks for supervisor credentials before
    // RestoOrderAction.voidOrder runs.
    val voidTargetNoTrx = remember { mutableStateOf("") }
    // Grand total and line count of the cart being voided, captured when the reason dialog opens
    // and shown in VoidSummaryContent.
    val voidTotal = remember { mutableDoubleStateOf(0.0) }
    val voidItemCount = remember { mutableIntStateOf(0) }

    // Supervisor PIN state
    val showSupervisorPinDialog = remember { mutableStateOf(false) }
    // Username typed in the supervisor dialog and the error shown under its fields. A null error
    // hides the error line.
    val supervisorPinInput = remember { mutableStateOf("") }
    val supervisorPinError = remember { mutableStateOf<String?>(null) }

    // Printed bill IDs, kept in memory
    val printedBillIds = remember { mutableStateOf(emptySet<String>()) }

    // Reprint state
    val pendingReprintId = remember { mutableStateOf<String?>(null) }
    // Cart lines and tax captured when a reprint is requested. The dialog prints these snapshots,
    // not the cart as it is when the user confirms.
    val pendingReprintItems = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    // A non-null pendingReprintId shows the reprint question. All three holders are reset together
    // on confirm, on dismiss and after payment.
    val pendingReprintTax = remember { mutableStateOf<TaxResult?>(null) }

    // Load bank list from CoA: groups with categoryId 1, headers whose name contains "BANK", then their akun
    LaunchedEffect(Unit) {
        try {
            val repo = RepositoryHelper.switcher.coARepository
            // first() takes only the value current at this moment from each repository flow. Later
            // changes to the chart of accounts do not refresh the list while the screen is open.
            val groups = repo.allGroups.first()
            val harta = groups.filter { it.categoryId == 1 }
            val hartaIds = harta.map { it.id }.toSet()
            val headers = repo.allHeaders.first()
            // A header counts as a bank header when it belongs to one of those groups and its name
            // contains BANK in any letter case. For example, a header named Kas Bank in such a
            // group matches, and its accounts become payment banks.
            val bankHeaderIds = headers
                .filter { it.groupId in hartaIds && it.nama.contains("BANK", ignoreCase = true) }
                .map { it.id }.toSet()
            val akunList = repo.allAkun.first().filter { it.headerId in bankHeaderIds }
            bankList.value = akunList.map { it.nama }
        } catch (e: Exception) {
            println("Error loading bank list: ${e.message}")
            AppErrorLog.lapor("UI", "RestoOrderScreen", "Error loading bank list: ${e.message}", e::class.simpleName)
        }
    }

    // Load persisted cart on startup
    LaunchedEffect(Unit) {
        // Rebuilds the in-memory carts from the stored cart rows once when the screen enters
        // composition. Rows are grouped by mejaId, and each group becomes that key's list in
        // stored order. If reading fails, the screen starts with no restored carts and no message
        // is shown.
        try {
            val saved = restoCartDao.getAll()
            saved.groupBy { it.mejaId }.forEach { (mejaId, items) ->
                cartPerMeja[mejaId] = items.map {
                    CartItem(it.kodeBarang, it.namaBarang, it.harga, it.qty, it.catatan, it.sentToKitchen)
                }
            }
        } catch (_: Exception) {}
    }

    // Update table status based on cart presence (RESERVASI tables without items stay untouched)
    LaunchedEffect(cartPerMeja.size) {
        listMeja.value.forEach { m ->
            val hasItems = (cartPerMeja[m.id]?.isNotEmpty()) == true
            // Do not auto-change table if RESERVASI with no items
            if (m.status == "RESERVASI" && !hasItems) return@forEach
            // RESERVASI tables without items were skipped above, so any table with items becomes
            // TERISI and the rest become KOSONG. For example, a KOSONG table with two lines turns
            // TERISI, and a TERISI table whose entry is an empty list turns KOSONG.
            val newStatus = when {
                m.status == "RESERVASI" && hasItems -> "TERISI"
                hasItems -> "TERISI"
                else -> "KOSONG"
            }
            // A write happens only when the status changes. If the database update throws, this
            // table is skipped and its in-memory status stays as it was, so the screen keeps
            // showing what is stored.
            if (m.status != newStatus) {
                // Update DB first, then state
                try { mejaDao.updateStatus(m.id, newStatus) } catch (_: Exception) { return@forEach }
                // Update state after DB success
                listMeja.value = listMeja.value.map { if (it.id == m.id) it.copy(status = newStatus) else it }
            }
        }
    }

    // Slots are the open take-away and delivery orders. selectedSlotId is the cart key while
    // tipeOrder is not DINE_IN. nextOrderNum is one counter shared by both types, so after TA #1
    // the next delivery slot is DEL #2.
    val orderSlots = remember { mutableStateOf<List<OrderSlot>>(emptyList()) }
    val selectedSlotId = remember { mutableStateOf<String?>(null) }
    val nextOrderNum = remember { mutableIntStateOf(1) }

    // Dine-in orders are keyed by table, other order types by their slot
    val currentMejaId = if (tipeOrder.value == "DINE_IN") {
        // With no table or slot chosen, the key is an empty string. currentCart then finds no
        // entry and returns an empty list.
        selectedMeja.value?.id ?: ""
    } else {
        selectedSlotId.value ?: ""
    }

    // Local reader over the current key. The top-level currentCart further down does the same
    // lookup for functions outside this composable.
    fun currentCart(): List<CartItem> = cartPerMeja[currentMejaId] ?: emptyList()

    val jenisList = remember { mutableStateOf<List<JenisEntity>>(emptyList()) }
    // Recomputed only when jenisList changes. Semua always comes first, blank names are dropped
    // and repeated names are kept once. For example, the names Makanan, blank, Minuman, Makanan
    // give Semua, Makanan, Minuman.
    val kategoriList = remember(jenisList.value) {
        listOf("Semua") + jenisList.value.map { it.nama ?: "" }.filter { it.isNotBlank() }.distinct()
    }

    LaunchedEffect(Unit) {
        // Tables and categories are loaded once. The first table whose status is KOSONG is
        // selected only when nothing is selected yet. If every table is busy, selectedMeja stays
        // null and the header asks the user to pick a table.
        listMeja.value = mejaDao.selectAll()
        jenisList.value = jenisDao.selectAllList()
        // Auto-select first KOSONG table
        if (listMeja.value.isNotEmpty() && selectedMeja.value == null) {
            selectedMeja.value = listMeja.value.firstOrNull { it.status == "KOSONG" }
        }
    }

    // Item images keyed by kodeBarang, holding only rows whose blob is not null. BarangGrid looks
    // up each card's image here and passes null when there is none.
    val gambarMap = remember { mutableStateOf<Map<String, ByteArray>>(emptyMap()) }
    val allBarang = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }

    LaunchedEffect(Unit) {
        try {
            // The menu list and the image map are loaded together. If either query throws, the
            // failure is printed and reported, and the values already assigned stay.
            allBarang.value = barangDao.selectAllVBarang()
            gambarMap.value = barangRestoranDao.selectAll()
                .filter { it.gambarBlob != null }
                .associate { it.kodeBarang to it.gambarBlob!! }
        } catch (e: Exception) {
            val msg = "Error loading barang: ${e.message}"
            println(msg)
            AppErrorLog.lapor("UI", "markAllOrdered", "Error loading barang: ${e.message}", e::class.simpleName)
        }
    }

    // Each item must pass both tests. The search text matches the name or code in any letter case,
    // and a blank search passes everything. The category name is looked up by the item's jenis
    // code, or the raw code is used when no category has that code. For example, the search nas
    // matches Nasi Goreng, and the category Minuman keeps only items whose category name equals
    // Minuman exactly.
    val filteredBarang = remember(searchQuery.value, selectedKategori.value, allBarang.value) {
        allBarang.value.filter { b ->
            val nama = b.nama ?: ""
            val kode = b.kode
            val jenis = jenisList.value.firstOrNull { it.kode == b.jenis }?.nama ?: b.jenis ?: ""
            val matchSearch = searchQuery.value.isBlank() ||
                nama.contains(searchQuery.value, ignoreCase = true) ||
                kode.contains(searchQuery.value, ignoreCase = true)
            val matchKategori = selectedKategori.value == "Semua" || jenis == selectedKategori.value
            matchSearch && matchKategori
        }
    }

    // Starts from muat() so the first frame has a configuration. The effect below then replaces it
    // with the value from muatTersinkron() when the two differ.
    val taxConfig = remember { mutableStateOf(RestoTaxConfig.muat()) }

    // Reload taxConfig each time this screen opens
    LaunchedEffect(Unit) {
        val freshConfig = RestoTaxConfig.muatTersinkron()
        // Assigning only when the value differs avoids a recomposition and a tax recalculation
        // when nothing changed.
        if (freshConfig != taxConfig.value) {
            taxConfig.value = freshConfig
        }
    }

    // Subtotal is the sum of price times quantity over the current cart's lines, recomputed on
    // each recomposition. For example, two lines of 15000 × 2 and 5000 × 1 give 35000. tax is
    // recalculated only when that sum or the configuration changes.
    val subtotal = currentCart().sumOf { it.harga * it.qty }
    val tax = remember(subtotal, taxConfig.value) { taxConfig.value.hitung(subtotal) }

    val showPaymentDialog = remember { mutableStateOf(false) }
    val showSplitDialog = remember { mutableStateOf(false) }
    val showGabungDialog = remember { mutableStateOf(false) }
    // showCartSheet opens the cart as a bottom sheet on narrow screens. Wide screens show the cart
    // panel beside the menu instead.
    val showCartSheet = remember { mutableStateOf(false) }

    // Merged bill waiting for payment
    val pendingGabungItems = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    // Figures of a merged bill that GabungBillDialog has already calculated. While
    // pendingGabungItems is not empty, the payment dialog charges these figures instead of the
    // current cart. pendingGabungSelectedIds tells onPaymentConfirmed which other carts to empty.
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
        // Saves the note on every line of the current cart whose namaBarang equals noteTarget, so
        // lines with the same name all get the same note. The new list replaces the map entry
        // right away. The stored rows are then rewritten by deleteByMeja followed by one insert
        // per line instead of through updateCart, and storage errors are ignored.
        CustomDialog(
            title = "Catatan Pesanan",
            onConfirm = {
                val itemName = noteTarget.value ?: return@CustomDialog
                val updated = cartPerMeja[currentMejaId]?.map { item ->
                    if (item.namaBarang == itemName) item.copy(catatan = noteInput.value.trim()) else item
                } ?: return@CustomDialog
                cartPerMeja[currentMejaId] = updated
                scope.launch {
                    // The coroutine captures currentMejaId as it was at confirm time, so switching
                    // tables before it runs still writes the rows of the table that was edited.
                    try {
                        restoCartDao.deleteByMeja(currentMejaId)
                        updated.forEach { ci ->
                            restoCartDao.insert(
                                snr.keikopos.db.entities.RestoCartEntity(
                                    mejaId = currentMejaId,
                                    kodeBarang = ci.kodeBarang,
                                    namaBarang = ci.namaBarang,
                                    harga = ci.harga, qty = ci.qty, catatan = ci.catatan,
                                    sentToKitchen = ci.sentToKitchen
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
                // Shows the name of the item being annotated, cut off with an ellipsis after two
                // lines.
                Text(
                    noteTarget.value ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(8.dp))
                // Multi-line note field of up to three visible lines. The value is trimmed only
                // when saved.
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

    // Merged-bill picker over every cart. On confirm it passes the merged lines, the tax parts,
    // the total and the chosen cart ids to onGabungBillConfirmed, which stores them as the pending
    // merged bill and opens payment.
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
        // Split works on the current cart and its tax. The confirmed lines are only printed as a
        // separate bill by onSplitBillConfirmed, and the cart itself is not changed.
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
        // taxCalc is always computed from the lines being paid. In the merged case the stored
        // merged figures are used for the amounts, but taxCalc is still passed along to
        // onPaymentConfirmed.
        val taxCalc = remember(sub, taxConfig.value) { taxConfig.value.hitung(sub) }
        // Each amount comes from the stored merged figures when a merged bill is pending, or
        // otherwise from taxCalc. For example, a pending merged total of 250000 is charged even if
        // the current table's own cart totals 80000.
        val subForPayment = if (isGabung) pendingGabungSubtotal.doubleValue else sub
        val pdForPayment = if (isGabung) pendingGabungPajakDaerah.doubleValue else taxCalc.pajakDaerah
        val svcForPayment = if (isGabung) pendingGabungService.doubleValue else taxCalc.service
        val ppnForPayment = if (isGabung) pendingGabungPpn.doubleValue else taxCalc.ppn
        val totalForPayment = if (isGabung) pendingGabungTotal.doubleValue else taxCalc.grandTotal
        // The dialog's callback passes seven values by position. The last three, named nilai1 to
        // nilai3 here, arrive in onPaymentConfirmed as discAkhir, cashAmount and cardAmount, so
        // their order in PaymentDialog must match that signature.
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

    // Customer search opened from the cart panel. Picking a customer stores its code and name and
    // closes the modal.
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

    // The full-screen background wraps the content. Every argument is positional, so their order
    // must match the parameter list of the long RestoOrderContent overload. A shorter overload
    // with the same name takes a different set of parameters.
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

// -----------------------------------------------
// RestoOrderScreen
// -----------------------------------------------
private fun getPdInput(pdInput: MutableState<String>) = pdInput.value

/**
 * These get and set pairs only read or assign .value on the holder passed in. They keep no state
 * of their own, so the remembered holder in RestoOrderScreen remains the only copy of each value.
 */
private fun setPdInput(pdInput: MutableState<String>, value: String) {
    pdInput.value = value
}

private fun getSvcInput(svcInput: MutableState<String>) = svcInput.value

private fun setSvcInput(svcInput: MutableState<String>, value: String) {
    svcInput.value = value
}

private fun getPpnInput(ppnInput: MutableState<String>) = ppnInput.value

private fun setPpnInput(ppnInput: MutableState<String>, value: String) {
    ppnInput.value = value
}

/**
 * When called during composition, reading .value subscribes the caller to changes of the
 * wide-screen state.
 */
private fun getIsWideScreen(isWideScreen: State<Boolean>) = isWideScreen.value

private fun getSnackbarLevel(state: MutableState<ToastLevel>): ToastLevel = state.value

private fun setSnackbarLevel(state: MutableState<ToastLevel>, level: ToastLevel) {
    state.value = level
}

private fun getBankList(bankList: MutableState<List<String>>) = bankList.value

private fun setBankList(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun getShowFindCustomer(state: MutableState<Boolean>): Boolean = state.value

private fun setShowFindCustomer(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCustomerKode(state: MutableState<String>): String = state.value

private fun setCustomerKode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getCustomerNama(state: MutableState<String>): String = state.value

private fun setCustomerNama(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getDiscAkhirInput(state: MutableState<String>) = state.value

private fun setDiscAkhirInput(state: MutableState<String>, value: String) { state.value = value }

private fun getListMeja(state: MutableState<List<MejaEntity>>) = state.value
private fun setListMeja(state: MutableState<List<MejaEntity>>, value: List<MejaEntity>) { state.value = value }
private fun getSelectedMeja(state: MutableState<MejaEntity?>) = state.value
private fun setSelectedMeja(state: MutableState<MejaEntity?>, value: MejaEntity?) { state.value = value }
private fun getTipeOrder(state: MutableState<String>) = state.value
private fun setTipeOrder(state: MutableState<String>, value: String) { state.value = value }
private fun getNamaPelayan(state: MutableState<String>) = state.value
private fun setNamaPelayan(state: MutableState<String>, value: String) { state.value = value }

private fun getSearchQuery(state: MutableState<String>) = state.value
private fun setSearchQuery(state: MutableState<String>, value: String) { state.value = value }

private fun getSelectedKategori(state: MutableState<String>) = state.value
private fun setSelectedKategori(state: MutableState<String>, value: String) { state.value = value }

private fun getShowHistorySheet(state: MutableState<Boolean>) = state.value

private fun setShowHistorySheet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHistoryItems(state: MutableState<List<RestoHistoryItem>>) = state.value

private fun setHistoryItems(state: MutableState<List<RestoHistoryItem>>, value: List<RestoHistoryItem>) {
    state.value = value
}

private fun getShowHistoryDetail(state: MutableState<Boolean>) = state.value

private fun setShowHistoryDetail(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHistoryDetailItems(state: MutableState<List<HistoryDetailItem>>) = state.value

private fun setHistoryDetailItems(state: MutableState<List<HistoryDetailItem>>, value: List<HistoryDetailItem>) {
    state.value = value
}

private fun getHistoryDetailNoTrx(state: MutableState<String>) = state.value

private fun setHistoryDetailNoTrx(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getHistoryDari(state: MutableState<String>) = state.value

private fun setHistoryDari(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getHistorySampai(state: MutableState<String>) = state.value

private fun setHistorySampai(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getHistoryPeriod(state: MutableState<String>) = state.value

private fun setHistoryPeriod(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getShowHistoryDateRangePicker(state: MutableState<Boolean>) = state.value

private fun setShowHistoryDateRangePicker(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getHistorySearchQuery(state: MutableState<String>) = state.value

private fun setHistorySearchQuery(state: MutableState<String>, value: String) { state.value = value }

private fun getShowPhoneMoreMenu(state: MutableState<Boolean>) = state.value

private fun setShowPhoneMoreMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowTaxConfig(state: MutableState<Boolean>) = state.value

private fun setShowTaxConfig(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getNoteTarget(state: MutableState<CartItem?>) = state.value

private fun setNoteTarget(state: MutableState<CartItem?>, value: CartItem?) {
    state.value = value
}

private fun getNoteInput(state: MutableState<String>) = state.value

private fun setNoteInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getShowVoidReasonDialog(state: MutableState<Boolean>) = state.value

private fun setShowVoidReasonDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// State accessors for the restaurant order screen, the cart add, remove and
// quantity logic, and the receipt printing helpers.
private object RestoOrderLogic {
    /**
     * Adds one unit of an item to the cart under currentMejaId. If a line with the same kode
     * exists, its quantity goes up by 1. Otherwise a new CartItem with this code, name and price
     * is appended using the class defaults for its other fields. For example, a cart of A×2
     * becomes A×3 when A is added, then A×3 and B when B is added. The new list is written through
     * updateCart.
     */
    fun addItem(
        currentMejaId: String,
        tipeOrder: MutableState<String>,
        cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
        selectedSlotId: MutableState<String?>,
        nextOrderNum: MutableIntState,
        orderSlots: MutableState<List<OrderSlot>>,
        scope: CoroutineScope,
        restoCartDao: RestoCartDao,
        kode: String,
        nama: String,
        harga: Double
    ) {
        // Orders without a table need an active order slot before items are added
        if (getTipeOrder(tipeOrder) != "DINE_IN" && currentMejaId.isEmpty()) {
            // For take-away or delivery with no key yet, a slot is created and selected first. The
            // return value is not used here.
            ensureActiveSlot(cartPerMeja, selectedSlotId, tipeOrder, nextOrderNum, orderSlots)
        }
        val existing = currentCart(cartPerMeja, currentMejaId).find { it.kodeBarang == kode }
        if (existing != null) {
            val items = currentCart(cartPerMeja, currentMejaId).map {
                if (it.kodeBarang == kode) it.copy(qty = it.qty + 1) else it
            }
            updateCart(cartPerMeja, currentMejaId, scope, restoCartDao, items)
        } else {
            val items = currentCart(cartPerMeja, currentMejaId) + CartItem(kodeBarang = kode, namaBarang = nama, harga = harga)
            updateCart(cartPerMeja, currentMejaId, scope, restoCartDao, items)
        }
    }

    /**
     * Drops every line whose kodeBarang equals kode and stores the remaining list, which may be
     * empty.
     */
    fun removeItem(
        cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
        currentMejaId: String,
        scope: CoroutineScope,
        restoCartDao: RestoCartDao,
        kode: String
    ) {
        val items = currentCart(cartPerMeja, currentMejaId).filter { it.kodeBarang != kode }
        updateCart(cartPerMeja, currentMejaId, scope, restoCartDao, items)
    }

    /**
     * Changes one line's quantity by delta but never below 1. For example, qty 2 with delta -5
     * gives 1. Lowering a quantity therefore never removes a line; removal goes through
     * removeItem.
     */
    fun updateQty(
        cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
        currentMejaId: String,
        scope: CoroutineScope,
        restoCartDao: RestoCartDao,
        kode: String,
        delta: Int
    ) {
        val items = currentCart(cartPerMeja, currentMejaId).map {
            if (it.kodeBarang == kode) it.copy(qty = maxOf(1, it.qty + delta)) else it
        }
        updateCart(cartPerMeja, currentMejaId, scope, restoCartDao, items)
    }
}

/**
 * Groups setters and getters for the payment, split, merge and cart-sheet flags and for the
 * pending merged-bill figures. Like the top-level accessors, it holds no state itself.
 */
private object RestoOrderState {
    fun setAllBarang(allBarang: MutableState<List<v_BarangModel>>, list: List<v_BarangModel>) {
        allBarang.value = list
    }

    fun getTaxConfig(taxConfig: MutableState<RestoTaxConfig>): RestoTaxConfig = taxConfig.value
    fun setTaxConfig(taxConfig: MutableState<RestoTaxConfig>, config: RestoTaxConfig) {
        taxConfig.value = config
    }

    fun getShowPaymentDialog(showPaymentDialog: MutableState<Boolean>): Boolean = showPaymentDialog.value
    fun setShowPaymentDialog(showPaymentDialog: MutableState<Boolean>, v: Boolean) {
        showPaymentDialog.value = v
    }

    fun getShowSplitDialog(showSplitDialog: MutableState<Boolean>): Boolean = showSplitDialog.value
    fun setShowSplitDialog(showSplitDialog: MutableState<Boolean>, v: Boolean) {
        showSplitDialog.value = v
    }

    fun getShowGabungDialog(showGabungDialog: MutableState<Boolean>): Boolean = showGabungDialog.value
    fun setShowGabungDialog(showGabungDialog: MutableState<Boolean>, v: Boolean) {
        showGabungDialog.value = v
    }

    fun getShowCartSheet(showCartSheet: MutableState<Boolean>): Boolean = showCartSheet.value
    fun setShowCartSheet(showCartSheet: MutableState<Boolean>, v: Boolean) {
        showCartSheet.value = v
    }

    fun getPendingGabungItems(pendingGabungItems: MutableState<List<CartItem>>): List<CartItem> =
        pendingGabungItems.value
    fun setPendingGabungItems(pendingGabungItems: MutableState<List<CartItem>>, list: List<CartItem>) {
        pendingGabungItems.value = list
    }

    fun getPendingGabungSubtotal(pendingGabungSubtotal: MutableDoubleState): Double = pendingGabungSubtotal.doubleValue
    fun setPendingGabungSubtotal(pendingGabungSubtotal: MutableDoubleState, v: Double) {
        pendingGabungSubtotal.doubleValue = v
    }

    fun getPendingGabungPajakDaerah(pendingGabungPajakDaerah: MutableDoubleState): Double = pendingGabungPajakDaerah.doubleValue
    fun setPendingGabungPajakDaerah(pendingGabungPajakDaerah: MutableDoubleState, v: Double) {
        pendingGabungPajakDaerah.doubleValue = v
    }

    fun getPendingGabungService(pendingGabungService: MutableDoubleState): Double = pendingGabungService.doubleValue
    fun setPendingGabungService(pendingGabungService: MutableDoubleState, v: Double) {
        pendingGabungService.doubleValue = v
    }

    fun getPendingGabungPpn(pendingGabungPpn: MutableDoubleState): Double = pendingGabungPpn.doubleValue
    fun setPendingGabungPpn(pendingGabungPpn: MutableDoubleState, v: Double) {
        pendingGabungPpn.doubleValue = v
    }

    fun getPendingGabungTotal(pendingGabungTotal: MutableDoubleState): Double = pendingGabungTotal.doubleValue
    fun setPendingGabungTotal(pendingGabungTotal: MutableDoubleState, v: Double) {
        pendingGabungTotal.doubleValue = v
    }

    fun getPendingGabungSelectedIds(pendingGabungSelectedIds: MutableState<Set<String>>): Set<String> =
        pendingGabungSelectedIds.value
    fun setPendingGabungSelectedIds(pendingGabungSelectedIds: MutableState<Set<String>>, v: Set<String>) {
        pendingGabungSelectedIds.value = v
    }

}

/**
 * Prints a bill for lines that have not been paid yet. Every call makes a new invoice id from FB-
 * plus the current time in milliseconds, so a reprint also gets a new id. No discount is applied:
 * subtotalSetelahDisc repeats the subtotal, and grandTotalAkhir repeats the grand total.
 * isCompanyPkp is true only when the current company's pkp equals 1, and a missing company counts
 * as false.
 */
private fun printRestoBill(
    sessionManager: SessionManager,
    receiptService: ReceiptService,
    customerNama: MutableState<String>,
    cartItems: List<CartItem>,
    tax: TaxResult,
    isReprint: Boolean = false
) {
    // The format is read from the session at the moment of printing, so a change in printer
    // settings applies to the next bill.
    val printerFormat = sessionManager.printerFormat
    receiptService.printReceipt(
        ReceiptData(
            format = printerFormat,
            invoiceId = "FB-${System.currentTimeMillis()}",
            customerNama = getCustomerNama(customerNama),
            items = cartItems.mapIndexed { i, it ->
                ReceiptItem(
                    no = i + 1,
                    kodeBarang = it.kodeBarang,
                    namaBarang = it.namaBarang,
                    qty = it.qty,
                    harga = it.harga,
                    total = it.harga * it.qty
                )
            },
            subtotal = tax.subtotal,
            pajakDaerah = tax.pajakDaerah,
            service = tax.service,
            subtotalSetelahDisc = tax.subtotal,
            grandTotal = tax.grandTotal,
            grandTotalAkhir = tax.grandTotal,
            kasir = sessionManager.userName ?: "",
            isReprint = isReprint,
            storeName = sessionManager.storeName,
            storeAddress = sessionManager.storeAddress,
            storePhone = sessionManager.storePhone,
            storeNpwp = sessionManager.storeNpwp,
            tanggal = receiptService.currentDateTimeStr,
            isCompanyPkp = sessionManager.currentPerusahaan?.pkp == 1
        )
    )
}

/**
 * The id used to remember printed bills. It is the table or slot key, or TYPE-draft when the key
 * is blank. For example, a take-away order with no slot uses TAKE_AWAY-draft, so all such orders
 * share one printed flag.
 */
private fun currentPrintId(currentMejaId: String, tipeOrder: MutableState<String>): String =
    currentMejaId.ifBlank { "${getTipeOrder(tipeOrder)}-draft" }

/** Cetak struk untuk pesanan meja yang sudah dibayar. */
private fun printPaidRestoBill(
    sessionManager: SessionManager,
    receiptService: ReceiptService,
    customerNamaState: MutableState<String>,
    cartItems: List<CartItem>,
    tax: TaxResult,
    noTrx: String,
    metodeBayar: String,
    cashAmount: Double,
    cardAmount: Double,
    change: Double,
) {
    // Company PKP defaults to 0 when no company is loaded, so the receipt's PKP flag is then
    // false.
    val fmt = sessionManager.printerFormat
    val pkp = sessionManager.currentPerusahaan?.pkp ?: 0
    val customerName = customerNamaState.value
    // Lines are numbered from 1 in cart order. The line subtotal is price times quantity, with no
    // line discount and no free items.
    val receiptItems = cartItems.mapIndexed { i, cartItem ->
        ReceiptItem(
            no         = i + 1,
            kodeItem   = cartItem.kodeBarang,
            namaItem   = cartItem.namaBarang,
            qty        = cartItem.qty,
            harga      = cartItem.harga,
            subtotal   = cartItem.harga * cartItem.qty,
            diskon     = 0.0,
            isFree     = false
        )
    }
    // Receipt for a saved payment. The discount fields are 0 and dpp equals the subtotal. Cash,
    // card and change come from the payment split computed by onPaymentConfirmed.
    receiptService.printReceipt(
        ReceiptData(
            printerFormat   = fmt,
            noTransaksi     = noTrx,
            pelangganNama   = customerName,
            items           = receiptItems,
            subtotal        = tax.subtotal,
            diskonPersen    = 0.0,
            diskon          = 0.0,
            dpp             = tax.subtotal,
            pajakDaerah     = tax.pajakDaerah,
            service         = tax.service,
            totalTagihan    = tax.grandTotal,
            grandTotal      = tax.grandTotal,
            tunai           = cashAmount,
            kartu           = cardAmount,
            kembalian       = change,
            kasir           = sessionManager.userName ?: "",
            storeName       = sessionManager.storeName,
            storeAddress    = sessionManager.storeAddress,
            storePhone      = sessionManager.storePhone,
            storeNpwp       = sessionManager.storeNpwp,
            tanggal         = receiptService.getCurrentDateTimeStr(),
            pkpAktif        = pkp == 1
        )
    )
}

/** Batalkan draft order (belum ada no_trx) — hanya reset meja + cart. */
private fun voidDraftOrderLocal(
    scope: CoroutineScope,
    tipeOrderState: MutableState<String>,
    selectedMejaState: MutableState<MejaEntity?>,
    mejaDao: MejaDao,
    listMejaState: MutableState<List<MejaEntity>>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    restoCartDao: RestoCartDao,
    snackbarHostState: SnackbarHostState,
) {
    // Only a dine-in order with a selected table resets the table through
    // RestoOrderAction.voidDraftOrder, and then the table list is reloaded. This runs in a
    // coroutine, so the cart is already cleared below before it finishes.
    if (tipeOrderState.value == "DINE_IN" && selectedMejaState.value != null) {
        scope.launch {
            RestoOrderAction.voidDraftOrder(selectedMejaState.value)
            listMejaState.value = mejaDao.selectAll()
        }
    }
    // Empties the current key's cart right away for every order type, so the panel clears before
    // any database work is done.
    updateCart(
        cartPerMeja     = cartPerMeja,
        currentMejaId   = currentMejaId,
        scope           = scope,
        restoCartDao    = restoCartDao,
        items           = emptyList()
    )
    scope.launch {
        snackbarHostState.showSnackbar("Order dibatalkan")
    }
}

/** Logika utama void: tutup dialog alasan, batalkan order, lalu reset cart. */
private fun executeVoid(
    scope: CoroutineScope,
    showVoidReasonDialogState: MutableState<Boolean>,
    voidReasonState: MutableState<String>,
    sessionManager: SessionManager,
    mejaDao: MejaDao,
    voidTargetNoTrxState: MutableState<String>,
    selectedMejaState: MutableState<MejaEntity?>,
    snackbarHostState: SnackbarHostState,
    snackbarLevelState: MutableState<ToastLevel>,
    tipeOrderState: MutableState<String>,
    listMejaState: MutableState<List<MejaEntity>>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    restoCartDao: RestoCartDao,
    reason: String
) {
    // The reason dialog closes and its text is cleared before any work starts, so a second tap
    // cannot submit the same reason again.
    showVoidReasonDialogState.value = false
    voidReasonState.value = ""

    scope.launch {
        // A non-blank transaction number means a recorded order, which RestoOrderAction.voidOrder
        // cancels with the reason and the current user id. Otherwise the local draft cancel runs.
        if (voidTargetNoTrxState.value.isNotBlank()) {
            RestoOrderAction.voidOrder(
                meja = selectedMejaState.value,
                noTrx = voidTargetNoTrxState.value,
                reason = reason,
                userId = sessionManager.userId ?: ""
            ).onFailure { e ->
                snackbarHostState.showSnackbar("Gagal void: ${e.message}")
            }.onSuccess {
                // The warning level is set only on success, before the confirmation message. A
                // failure message is shown with whatever level was set last.
                snackbarLevelState.value = ToastLevel.Warning
                snackbarHostState.showSnackbar("Transaksi dibatalkan — tercatat di Log Void")
            }
        } else {
            voidDraftOrderLocal(
                scope = scope,
                tipeOrderState = tipeOrderState,
                selectedMejaState = selectedMejaState,
                mejaDao = mejaDao,
                listMejaState = listMejaState,
                cartPerMeja = cartPerMeja,
                currentMejaId = currentMejaId,
                restoCartDao = restoCartDao,
                snackbarHostState = snackbarHostState
            )
        }
        // Clears the current cart after either branch. In the draft branch voidDraftOrderLocal has
        // already done this, so the write is repeated with the same empty list.
        updateCart(
            cartPerMeja = cartPerMeja,
            currentMejaId = currentMejaId,
            scope = scope,
            restoCartDao = restoCartDao,
            items = emptyList()
        )
        // Dine-in voids can change a table's status, so the table list is read again from the
        // database.
        if (tipeOrderState.value == "DINE_IN") {
            listMejaState.value = mejaDao.selectAll()
        }
    }
}

// ============================================================
// FUNGSI:
// - showVoidDialog       → Memicu dialog alasan void
// - confirmVoidReason    → Validasi alasan → supervisor (NoTrx) / eksekusi
// - confirmSupervisorPin → Validasi username supervisor → eksekusi void
// ============================================================


/**
 * Tampilkan dialog void reason.
 * Kalau cart meja saat ini kosong → void draft order lokal saja.
 */
private fun showVoidDialog(
    tax: TaxResult,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    scope: CoroutineScope,
    tipeOrder: MutableState<String>,
    selectedMeja: MutableState<MejaEntity?>,
    mejaDao: MejaDao,
    listMeja: MutableState<List<MejaEntity>>,
    restoCartDao: RestoCartDao,
    snackbarHostState: SnackbarHostState,
    voidTotal: MutableDoubleState,
    voidItemCount: MutableIntState,
    voidReason: MutableState<String>,
    voidTargetNoTrx: MutableState<String>,
    showVoidReasonDialog: MutableState<Boolean>
) {
    // An empty cart is cancelled at once as a draft, without asking for a reason. Otherwise the
    // summary values are captured and the reason dialog opens. The target number is cleared here,
    // so confirmVoidReason takes the direct path unless a transaction number is set before
    // confirming.
    val items = currentCart(cartPerMeja, currentMejaId)
    if (items.isEmpty()) {
        voidDraftOrderLocal(
            scope, tipeOrder, selectedMeja, mejaDao, listMeja,
            cartPerMeja, currentMejaId, restoCartDao, snackbarHostState
        )
        return
    }

    // The total shown in the summary is the grand total after tax, not the plain subtotal.
    voidTotal.value = tax.grandTotal
    voidItemCount.intValue = items.size
    voidReason.value = ""
    voidTargetNoTrx.value = ""
    showVoidReasonDialog.value = true
}

/**
 * Konfirmasi alasan void.
 *
 * - Kalau ada target NoTrx   → alasan → username + password supervisor
 * - Kalau tanpa target NoTrx → langsung eksekusi (alasan saja cukup)
 */
private fun confirmVoidReason(
    scope: CoroutineScope,
    voidReason: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    voidTargetNoTrx: MutableState<String>,
    showVoidReasonDialog: MutableState<Boolean>,
    showSupervisorPinDialog: MutableState<Boolean>,
    supervisorPinInput: MutableState<String>,
    supervisorPinError: MutableState<String?>,
    sessionManager: SessionManager,
    mejaDao: MejaDao,
    selectedMeja: MutableState<MejaEntity?>,
    snackbarLevel: MutableState<ToastLevel>,
    tipeOrder: MutableState<String>,
    listMeja: MutableState<List<MejaEntity>>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    restoCartDao: RestoCartDao
) {
    // The reason is trimmed before the length check. For example, ab followed by a space fails
    // with a message, while abc passes.
    val alasan = voidReason.value.trim()
    if (alasan.length < 3) {
        scope.launch { snackbarHostState.showSnackbar("Alasan minimal 3 karakter") }
        return
    }

    val isDetailVoid = voidTargetNoTrx.value.isNotBlank()

    // A recorded transaction needs a supervisor. The reason dialog closes and the supervisor
    // dialog opens with an empty username and no error. voidReason keeps its text for executeVoid.
    if (isDetailVoid) {
        // Detail void: alasan → konfirmasi supervisor
        showVoidReasonDialog.value = false
        showSupervisorPinDialog.value = true
        supervisorPinInput.value = ""
        supervisorPinError.value = null
    } else {
        // Tanpa NoTrx: alasan saja, langsung eksekusi
        executeVoid(
            scope, showVoidReasonDialog, voidReason, sessionManager, mejaDao,
            voidTargetNoTrx, selectedMeja, snackbarHostState, snackbarLevel,
            tipeOrder, listMeja, cartPerMeja, currentMejaId, restoCartDao,
            alasan
        )
    }
}

/**
 * Validasi username dan password supervisor lalu eksekusi void.
 * - Cek user ada dan password-nya cocok
 * - Cek `hakAkses` level user punya Editing
 * - Kalau punya → lanjut executeVoid dengan alasan yang sudah disimpan
 */
private fun confirmSupervisorPin(
    scope: CoroutineScope,
    supervisorPinInput: MutableState<String>,
    supervisorPassword: MutableState<String>,
    supervisorPinError: MutableState<String?>,
    showSupervisorPinDialog: MutableState<Boolean>,
    voidReason: MutableState<String>,
    showVoidReasonDialog: MutableState<Boolean>,
    sessionManager: SessionManager,
    mejaDao: MejaDao,
    voidTargetNoTrx: MutableState<String>,
    selectedMeja: MutableState<MejaEntity?>,
    snackbarHostState: SnackbarHostState,
    snackbarLevel: MutableState<ToastLevel>,
    tipeOrder: MutableState<String>,
    listMeja: MutableState<List<MejaEntity>>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    restoCartDao: RestoCartDao
) {
    // The username is trimmed. A blank one sets an error without touching the database.
    val userId = supervisorPinInput.value.trim()
    if (userId.isBlank()) {
        supervisorPinError.value = "Masukkan username supervisor"
        return
    }

    // The lookup runs in a coroutine. Each check that fails sets a message shown in the dialog and
    // stops, leaving the dialog open for another try.
    scope.launch {
        try {
            val db = DatabaseHelper.database
            // Cek user ada
            val user = db.userDao().getUserByUserId(userId)

            if (user == null) {
                supervisorPinError.value = "User tidak ditemukan"
                return@launch
            }
            // The stored password, with null read as an empty string, must equal the typed text
            // exactly.
            if (user.password.orEmpty() != supervisorPassword.value) {
                supervisorPinError.value = "Password salah"
                return@launch
            }

            // Cek user adalah supervisor (hakAkses Editing punya)
            val userLevel = user.level ?: ""
            // Permissions are found by the user's level, with a null level read as an empty
            // string. A supervisor is a user whose level has the Editing permission. A missing
            // permission row counts as not a supervisor.
            val userAkses = db.hakAksesDao().getHakAksesByLevel(userLevel)

            val isSupervisor = userAkses?.hasPermission("Editing") == true

            if (!isSupervisor) {
                supervisorPinError.value = "User bukan supervisor"
                return@launch
            }

            // ========== SUPERVISOR VALID → eksekusi ==========
            showSupervisorPinDialog.value = false
            supervisorPinInput.value = ""
            supervisorPinError.value = null

            executeVoid(
                scope, showVoidReasonDialog, voidReason, sessionManager, mejaDao,
                voidTargetNoTrx, selectedMeja, snackbarHostState, snackbarLevel,
                tipeOrder, listMeja, cartPerMeja, currentMejaId, restoCartDao,
                voidReason.value
            )
        } catch (e: Exception) {
            // Any exception from the lookup or the void call is shown in the dialog's error line
            // and the dialog stays open.
            supervisorPinError.value = "Error: ${e.message}"
        }
    }
}

// Loading and filtering order history and history details, plus the
// cart actions for sending to the kitchen, printing bills, and item notes.
private fun loadHistory(
    scope: CoroutineScope,
    historyPeriod: MutableState<String>,
    historyDari: MutableState<String>,
    historySampai: MutableState<String>,
    historySearchQuery: MutableState<String>,
    historyItems: MutableState<List<RestoHistoryItem>>,
    snackbarHostState: SnackbarHostState
) {
    // Resolves the period label to a date range in a coroutine. The stored start and end dates are
    // passed only when the period is Custom. The resolved range is written back so the picker and
    // the next load use it.
    scope.launch {
        val dateFilter = mapLabelToDateFilter(historyPeriodOf(historyPeriod))
        // Explicit dates are only passed for the "Custom" period
        val range = resolveDateRange(
            dateFilter,
            dari   = if (historyPeriodOf(historyPeriod) == "Custom") historyDariOf(historyDari) else null,
            sampai = if (historyPeriodOf(historyPeriod) == "Custom") historySampaiOf(historySampai) else null
        )
        setHistoryDari(historyDari, range.from)
        setHistorySampai(historySampai, range.to)
        // The search is applied here to the loaded list, not to the query. A blank search keeps
        // every row. Otherwise a row stays if its transaction number, waiter name or table number
        // contains the text in any letter case. For example, A1 matches table A12. A failure
        // leaves the previous list and shows a message.
        RestoOrderAction.loadHistory(range.from, range.to)
            .onSuccess { result ->
                setHistoryItems(historyItems, if (historySearchQueryOf(historySearchQuery).isBlank()) result
                else result.filter { h ->
                    h.noTrx.contains(historySearchQueryOf(historySearchQuery), ignoreCase = true) ||
                            h.namaPelayan.contains(historySearchQueryOf(historySearchQuery), ignoreCase = true) ||
                            (h.noMeja ?: "").contains(historySearchQueryOf(historySearchQuery), ignoreCase = true)
                })
            }
            .onFailure { snackbarHostState.showSnackbar("Gagal load history: ${it.message}") }
    }
}

/**
 * The transaction number is set at once so the header can show it. The detail view opens only
 * after its lines load successfully, and a failure keeps the list visible.
 */
private fun loadHistoryDetail(
    scope: CoroutineScope,
    historyDetailNoTrx: MutableState<String>,
    historyDetailItems: MutableState<List<HistoryDetailItem>>,
    showHistoryDetail: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    noTrx: String
) {
    setHistoryDetailNoTrx(historyDetailNoTrx, noTrx)
    scope.launch {
        RestoOrderAction.loadHistoryDetail(noTrx)
            .onSuccess { detail ->
                setHistoryDetailItems(historyDetailItems, detail)
                setShowHistoryDetail(showHistoryDetail, true)
            }
            .onFailure { snackbarHostState.showSnackbar("Gagal load detail: ${it.message}") }
    }
}

private fun namaPelayanChanged(namaPelayan: MutableState<String>, it: String) {
    setNamaPelayan(namaPelayan, it)
}

/**
 * Prints a kitchen ticket for the lines not yet sent, then flags the whole cart as sent. With
 * nothing new to send, only a message is shown and nothing is printed.
 */
private fun sendKitchenOrder(
    scope: CoroutineScope,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    selectedMeja: MutableState<MejaEntity?>,
    tipeOrder: MutableState<String>,
    namaPelayan: MutableState<String>,
    restoCartDao: RestoCartDao,
    snackbarHostState: SnackbarHostState
) {
    // Only items not yet sent to the kitchen
    val toOrder = currentCart(cartPerMeja, currentMejaId).filter { it.sentToKitchen != 1 }
    if (toOrder.isNotEmpty()) {
        // The table number comes from the selected table whatever the order type, and it is null
        // when no table is selected.
        val nomorMeja = selectedMejaOf(selectedMeja)?.nomor
        printKitchenOrder(toOrder, nomorMeja, tipeOrderOf(tipeOrder), namaPelayanOf(namaPelayan))
        // Flagging after printing makes the next send skip these lines. It also turns the bottom
        // bar button into Checkout once every line is flagged.
        markAllOrdered(cartPerMeja, currentMejaId, scope, restoCartDao)
        scope.launch { snackbarHostState.showSnackbar("Pesanan dikirim ke dapur") }
    } else {
        scope.launch { snackbarHostState.showSnackbar("Tidak ada item baru untuk dipesan") }
    }
}

/**
 * The first print of an id prints the bill and records the id. A later print of the same id stores
 * the current lines and tax and opens the reprint question. For example, the first print for table
 * M3 prints and adds M3 to the set, and the second sets pendingReprintId to M3.
 */
private fun printBillClicked(
    printedBillIds: MutableState<Set<String>>,
    tax: TaxResult,
    scope: CoroutineScope,
    currentMejaId: String,
    tipeOrder: MutableState<String>,
    pendingReprintId: MutableState<String?>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    pendingReprintItems: MutableState<List<CartItem>>,
    pendingReprintTax: MutableState<TaxResult?>,
    sessionManager: SessionManager,
    receiptService: ReceiptService,
    customerNama: MutableState<String>,
    snackbarHostState: SnackbarHostState
) {
    val printId = currentPrintId(currentMejaId, tipeOrder)
    // A bill already printed for this id goes through the reprint confirmation
    if (printedBillIds.value.contains(printId)) {
        setPendingReprintId(pendingReprintId, printId)
        setPendingReprintItems(pendingReprintItems, currentCart(cartPerMeja, currentMejaId))
        setPendingReprintTax(pendingReprintTax, tax)
    } else {
        printRestoBill(sessionManager, receiptService, customerNama,
            currentCart(cartPerMeja, currentMejaId), tax)
        printedBillIds.value = printedBillIds.value + printId
        scope.launch { snackbarHostState.showSnackbar("Bill dicetak") }
    }
}

private fun noteItemClicked(
    noteTarget: MutableState<CartItem?>,
    noteInput: MutableState<String>,
    item: CartItem
) {
    setNoteTarget(noteTarget, item)
    setNoteInput(noteInput, item.catatan)
}

/**
 * Top bar actions of the resto order screen: on wide, non-Android screens the
 * F1-F5 shortcut hints followed by a divider, then the history and help buttons.
 */
@Composable
fun RowScope.RestoOrderTopBarActions(
    isWideScreenState: State<Boolean>,
    currentMejaId: String,
    scope: CoroutineScope,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    selectedMejaState: MutableState<MejaEntity?>,
    tipeOrderState: MutableState<String>,
    namaPelayanState: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    showPaymentDialogState: MutableState<Boolean>,
    showSplitDialogState: MutableState<Boolean>,
    showGabungDialogState: MutableState<Boolean>,
    showHistorySheetState: MutableState<Boolean>,
    historyPeriodState: MutableState<String>,
    historyDariState: MutableState<String>,
    historySampaiState: MutableState<String>,
    historySearchQueryState: MutableState<String>,
    historyItemsState: MutableState<List<RestoHistoryItem>>
) {
    // The F1 to F5 hints show only on wide screens that are not Android. Each hint runs its action
    // when clicked, and no key events are handled in this function.
    if (isWideScreenState.value && !CommonUiDimens.isAndroid()) {
        // remember with no key is enough for F1, F3 and F4, because the holders they capture are
        // remembered and never replaced. F2 is keyed on currentMejaId and scope, so it always
        // sends the current cart. F5 is keyed on scope.
        val shortcuts = listOf(
            Triple("F1", "Bayar", MaterialTheme.colorScheme.primary) to remember {
                { showPaymentDialogState.value = true }
            },
            Triple("F2", "Dapur", SuccessSoft) to remember(currentMejaId, scope) {
                {
                    // sendToKitchen gets the cart DAO from the database itself, since this
                    // function does not receive one.
                    sendToKitchen(
                        scope,
                        cartPerMeja,
                        currentMejaId,
                        selectedMejaState,
                        tipeOrderState,
                        namaPelayanState,
                        snackbarHostState
                    )
                }
            },
            Triple("F3", "Split", MaterialTheme.colorScheme.secondary) to remember {
                { showSplitDialogState.value = true }
            },
            Triple("F4", "Gabung", MaterialTheme.colorScheme.tertiary) to remember {
                { showGabungDialogState.value = true }
            },
            Triple("F5", "Riwayat", MaterialTheme.colorScheme.onSurfaceVariant) to remember(scope) {
                {
                    showHistorySheetState.value = true
                    loadHistory(
                        scope,
                        historyPeriodState,
                        historyDariState,
                        historySampaiState,
                        historySearchQueryState,
                        historyItemsState,
                        snackbarHostState
                    )
                }
            }
        )
        shortcuts.forEach { (info, action) ->
            val (key, label, color) = info
            Row(
                modifier = Modifier
                    .clip(MaterialTheme.shapes.extraSmall)
                    .clickable(onClick = remember(action) { { action() } })
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BadgeBox(key, color)
                Spacer(Modifier.size(4.dp))
                Text(
                    label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        VerticalDivider(
            modifier = Modifier
                .height(24.dp)
                .padding(horizontal = 8.dp),
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }
    // The history button shows on every screen size. It opens the sheet and starts loading for the
    // current period at the same time.
    CustomIconButton(
        Icons.AutoMirrored.Filled.List,
        remember(scope) {
            {
                showHistorySheetState.value = true
                loadHistory(
                    scope,
                    historyPeriodState,
                    historyDariState,
                    historySampaiState,
                    historySearchQueryState,
                    historyItemsState,
                    snackbarHostState
                )
            }
        },
        contentDescription = "History",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
        size = 32.dp,
        iconPadding = 4.dp
    )
    HelpButton("Resto Order")
}

private fun onTipeOrderChanged(tipeOrder: MutableState<String>, value: String) {
    setTipeOrder(tipeOrder, value)
}

private fun onPdChanged(pdInput: MutableState<String>, value: String) {
    setPdInput(pdInput, value)
}

private fun onSvcChanged(svcInput: MutableState<String>, value: String) {
    setSvcInput(svcInput, value)
}

private fun onPpnChanged(ppnInput: MutableState<String>, value: String) {
    setPpnInput(ppnInput, value)
}

/**
 * Parses the three percentage fields. An empty or unparsable field falls back to 10 for regional
 * tax, 5 for service and 0 for PPN. For example, 11,5 written with a comma does not parse and
 * becomes 10.0. The configuration is stored through simpan before the screen state changes and the
 * sheet closes.
 */
private fun onSaveTaxConfig(
    pdInput: MutableState<String>,
    svcInput: MutableState<String>,
    ppnInput: MutableState<String>,
    taxConfig: MutableState<RestoTaxConfig>,
    showTaxConfig: MutableState<Boolean>
) {
    val pd = pdInputValue(pdInput).toDoubleOrNull() ?: 10.0
    val svc = svcInputValue(svcInput).toDoubleOrNull() ?: 5.0
    val ppn = ppnInputValue(ppnInput).toDoubleOrNull() ?: 0.0
    val config = RestoTaxConfig(pd, svc, ppn = ppn)
    config.simpan()
    setTaxConfig(taxConfig, config)
    setShowTaxConfig(showTaxConfig, false)
}

/**
 * The fields edit local strings only. Nothing reaches taxConfig until SIMPAN runs onSaveTaxConfig.
 */
@Composable
fun TaxConfigContent(
    pdInput: MutableState<String>,
    svcInput: MutableState<String>,
    ppnInput: MutableState<String>,
    taxConfig: MutableState<RestoTaxConfig>,
    showTaxConfig: MutableState<Boolean>,
    commonResponsiveSheet: ColumnScope
) {
    Column(Modifier.padding(CommonUiDimens.spacingLg)) {
        Text("Pengaturan Pajak & Service", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        CustomInput(
            pdInputValue(pdInput),
            { onPdChanged(pdInput, it) },
            "Pajak Daerah (%)",
            Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(8.dp))
        CustomInput(
            svcInputValue(svcInput),
            { onSvcChanged(svcInput, it) },
            "Service (%)",
            Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(8.dp))
        CustomInput(
            ppnInputValue(ppnInput),
            { onPpnChanged(ppnInput, it) },
            "PPN (%)",
            Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        CustomButton(
            text = "SIMPAN",
            onClick = { onSaveTaxConfig(pdInput, svcInput, ppnInput, taxConfig, showTaxConfig) },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

private fun onMejaClick(selectedMeja: MutableState<MejaEntity?>, entity: MejaEntity) {
    onMejaSelected(selectedMeja, entity)
}

private fun onSlotSelected(selectedSlotId: MutableState<String?>, value: String) {
    setSelectedSlotId(selectedSlotId, value)
}

/**
 * Removes an order slot: its cart becomes an empty list, the slot leaves the slot list, the
 * selection is cleared if it pointed at it, and clearCart runs in the background.
 */
private fun onCartCleared(
    cartPerMeja: SnapshotStateMap<String, List<RestoCartItem>>,
    scope: CoroutineScope,
    orderSlots: MutableState<List<OrderSlot>>,
    selectedSlotId: MutableState<String?>,
    restoCartDao: RestoCartDao,
    id: String
) {
    cartPerMeja[id] = emptyList()
    setOrderSlots(orderSlots, orderSlotsValue(orderSlots).filter { it.id != id })
    if (selectedSlotIdValue(selectedSlotId) == id) setSelectedSlotId(selectedSlotId, null)
    scope.launch { restoCartDao.clearCart(id) }
}

// Order area: the meja bar for dine-in, otherwise the order slot bar of the current order type.
@Composable
private fun RestoOrderContent(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
    tipeOrderState: MutableState<String>,
    listMejaState: MutableState<List<MejaEntity>>,
    selectedMejaState: MutableState<MejaEntity?>,
    orderSlotsState: MutableState<List<OrderSlot>>,
    selectedSlotIdState: MutableState<String?>,
    nextOrderNumState: MutableIntState
) {
    Column(
        Modifier.padding(8.dp).fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (tipeOrderState.value == "DINE_IN") {
            // Dine-in shows the table picker. Selecting a table changes currentMejaId in
            // RestoOrderScreen, which switches the cart shown.
            MejaBar(
                mejas = listMejaState.value,
                selectedMeja = selectedMejaState.value,
                showMeja = true,
                onMejaSelected = remember { { selectedMejaState.value = it } },
                cartPerMeja = cartPerMeja
            )
        } else {
            // Only slots of the active order type are shown, so take-away and delivery slots never
            // appear together.
            val slots = orderSlotsState.value.filter { it.tipe == tipeOrderState.value }
            OrderSlotBar(
                orderSlots = slots,
                selectedSlotId = selectedSlotIdState.value,
                showSlot = true,
                cartPerMeja = cartPerMeja,
                onSlotSelected = remember { { selectedSlotIdState.value = it } },
                onSlotLoaded = remember(scope, restoCartDao) {
                    { id -> loadSlotCart(cartPerMeja, scope, orderSlotsState, selectedSlotIdState, restoCartDao, id) }
                },
                onAddSlot = remember {
                    {
                        // The slot id is the type plus the counter, and the label is TA #n for
                        // take-away or DEL #n otherwise. For example, with the counter at 3 a
                        // take-away slot becomes TAKE_AWAY-3 labelled TA #3. The new slot is
                        // selected, and the counter moves to 4.
                        val slotId = "${tipeOrderState.value}-${nextOrderNumState.intValue}"
                        val label = if (tipeOrderState.value == "TAKE_AWAY") "TA #${nextOrderNumState.intValue}" else "DEL #${nextOrderNumState.intValue}"
                        orderSlotsState.value = orderSlotsState.value + OrderSlot(slotId, label, tipeOrderState.value)
                        selectedSlotIdState.value = slotId
                        nextOrderNumState.intValue++
                    }
                }
            )
        }
    }
}

private fun onSearchChanged(searchQueryState: MutableState<String>, it: String) { searchQueryState.value = it }

private fun LazyListScope.KategoriRow(
    kategoriList: List<String>,
    selectedKategoriState: MutableState<String>
) {
    // One chip per category. Tapping the chip that is already selected sets the category to an
    // empty string, and tapping any other chip selects it.
    items(kategoriList.size) { index ->
        KategoriChip(kategoriList[index], selectedKategoriState.value == kategoriList[index]) { selectedKategoriState.value = if (selectedKategoriState.value == kategoriList[index]) "" else kategoriList[index] }
    }
}

private fun LazyGridScope.BarangGrid(
    filteredBarang: List<v_BarangModel>,
    currentMejaId: String?,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    tipeOrderState: MutableState<String>,
    selectedSlotIdState: MutableState<String?>,
    nextOrderNumState: MutableIntState,
    orderSlotsState: MutableState<List<OrderSlot>>,
    isPhoneLandscape: Boolean,
    gambarMapState: MutableState<Map<String, ByteArray>>
) {
    // One card per filtered item. Each card gets the current key and type plus a slot-creating
    // callback that builds ids the same way as the slot bar. Its image comes from the image map by
    // item code, or null when there is none.
    items(filteredBarang.size) { index ->
        RestoMenuCard(
            barang = filteredBarang[index],
            meja = currentMejaId,
            scope = scope,
            restoCartDao = restoCartDao,
            cartPerMeja = cartPerMeja,
            tipeOrder = tipeOrderState.value,
            activeSlotId = selectedSlotIdState.value,
            onAddSlot = {
                val slotId = "${tipeOrderState.value}-${nextOrderNumState.intValue}"
                val label = if (tipeOrderState.value == "TAKE_AWAY") "TA #${nextOrderNumState.intValue}" else "DEL #${nextOrderNumState.intValue}"
                orderSlotsState.value = orderSlotsState.value + OrderSlot(slotId, label, tipeOrderState.value)
                selectedSlotIdState.value = slotId
                nextOrderNumState.intValue++
            },
            isPhoneLandscape = isPhoneLandscape,
            gambarUtama = gambarMapState.value[filteredBarang[index].kode]
        )
    }
}

// ══════════════════════ CART SHEET CONTENT ════════════════════════════════
// Order header with a button that opens the history sheet, followed by the cart panel.
@Composable
private fun ColumnScope.HistorySheetContent(
    cartPanel: @Composable () -> Unit,
    scope: CoroutineScope,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    showHistorySheet: MutableState<Boolean>,
    historyPeriod: MutableState<String>,
    historyDari: MutableState<String>,
    historySampai: MutableState<String>,
    historySearchQuery: MutableState<String>,
    historyItems: MutableState<List<HistoryInvoice>>,
    snackbarHostState: SnackbarHostState
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically
        ) {
            // The count is the number of cart lines, not the total quantity. For example, A×3 and
            // B×1 show Pesanan (2).
            Text(
                "Pesanan (${currentCart(cartPerMeja, currentMejaId).size})",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            CustomIconButton(
                icon = Icons.AutoMirrored.Filled.List,
                onClick = {
                    showHistorySheet.value = true
                    loadHistory(
                        scope,
                        historyPeriod,
                        historyDari,
                        historySampai,
                        historySearchQuery,
                        historyItems,
                        snackbarHostState
                    )
                },
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                contentDescription = "History",
                size = 32.dp,
                padding = 4.dp
            )
        }
        // The shared cart panel built in RestoOrderScreen is shown under this header, so the sheet
        // and the wide layout use the same panel.
        cartPanel()
    }
}

// ══════════════════════ ORDER + PAYMENT HANDLER ════════════════════════════
private fun orderAndOpenPayment(
    sudahOrder: Boolean,
    scope: CoroutineScope,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    selectedMeja: MutableState<MejaEntity?>,
    tipeOrder: MutableState<String>,
    namaPelayan: MutableState<String>,
    restoCartDao: RestoCartDao,
    snackbarHostState: SnackbarHostState,
    showPaymentDialog: MutableState<Boolean>
) {
    // When some lines are still unsent, they are printed on a kitchen ticket and the whole cart is
    // flagged as sent before payment opens. When every line was already sent, this step is
    // skipped.
    if (!sudahOrder) {
        val cart = currentCart(cartPerMeja, currentMejaId).filter { it.sentToKitchen != 1 }
        if (cart.isNotEmpty()) {
            val meja = selectedMeja.value
            printKitchenOrder(
                cart = cart,
                namaMeja = meja?.nomor,
                tipeOrder = tipeOrder.value,
                namaPelayan = namaPelayan.value
            )
            markAllOrdered(cartPerMeja, currentMejaId, scope, restoCartDao)
            scope.launch {
                snackbarHostState.showSnackbar(
                    "✅ Order dikirim ke dapur!",
                    withDismissAction = true
                )
            }
        }
    }
    // The payment dialog opens in every case, including when there was nothing new to send.
    showPaymentDialog.value = true
}

// This piece builds the bottom bar: the cart button with its count badge, the item count
// and total, and the order-and-pay button. Members used here, declared in other parts:
// fun currentCart(cartPerMeja: SnapshotStateMap<String, List<CartItem>>, currentMejaId: String): List<CartItem>
// fun allOrdered(cartPerMeja: SnapshotStateMap<String, List<CartItem>>, currentMejaId: String): Boolean
// fun onOrderAndPayClick(sudahOrder: Boolean, scope: CoroutineScope, cartPerMeja: SnapshotStateMap<String, List<CartItem>>, currentMejaId: String, selectedMeja: MutableState<String>, tipeOrder: MutableState<String>, namaPelayan: MutableState<String>, restoCartDao: RestoCartDao, snackbarHostState: SnackbarHostState, showPaymentDialog: MutableState<Boolean>)
@Composable
private fun RestoOrderBottomBar(
    currentMejaId: String,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    showCartSheet: MutableState<Boolean>,
    tax: TaxResult,
    selectedMeja: MutableState<MejaEntity?>,
    restoCartDao: RestoCartDao,
    namaPelayan: MutableState<String>,
    tipeOrder: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    showPaymentDialog: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    // ── Bottom Bar ────────────────────────────────────────────────────────────
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        // Keranjang untuk meja ini
        Box {
            // Opens the cart sheet, where the narrow layout shows the cart panel.
            CustomIconButton(
                vector = Icons.Default.ShoppingCart,
                color = MaterialTheme.colorScheme.primary,
                size = 44.dp,
                padding = 8.dp,
                onClick = { showCartSheet.value = true },
                contentDescription = "Tampilkan pesanan / belanja",
                tooltip = "Tampilkan Belanja"
            )
            // The badge shows the number of cart lines and is hidden while the cart is empty.
            if (currentCart(cartPerMeja, currentMejaId).isNotEmpty()) {
                Box(Modifier.align(Alignment.TopEnd)) {
                    BadgeBox(
                        text = currentCart(cartPerMeja, currentMejaId).size.toString(),
                        bg = successSoft,
                        fontSize = MaterialTheme.typography.labelSmall.fontSize,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(Modifier.width(10.dp))

        Column(Modifier.weight(1f)) {
            Text(
                text  = "${currentCart(cartPerMeja, currentMejaId).size} items",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )
            // The grand total after tax, taken from the tax result computed in RestoOrderScreen.
            Text(
                text       = "Rp ${formatCurrency(tax.grandTotal)}",
                color      = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.ExtraBold,
                style      = MaterialTheme.typography.headlineSmall
            )
        }

        Spacer(Modifier.width(4.dp))

        // Single button: kirim order ke dapur lalu buka sheet metode bayar
        val sudahOrder = allOrdered(cartPerMeja, currentMejaId)
        CustomButton(
            text = if (sudahOrder) "Checkout" else "Pesan & Bayar",
            onClick = {
                onOrderAndPayClick(
                    sudahOrder = sudahOrder, scope = scope,
                    cartPerMeja = cartPerMeja, currentMejaId = currentMejaId,
                    selectedMeja = selectedMeja, tipeOrder = tipeOrder, namaPelayan = namaPelayan,
                    restoCartDao = restoCartDao, snackbarHostState = snackbarHostState,
                    showPaymentDialog = showPaymentDialog
                )
            },
            backgroundColor = if (sudahOrder) MaterialTheme.colorScheme.primary
                              else successSoft,
            contentDescription = if (sudahOrder) "Semua item sudah dikirim ke dapur — lanjut bayar"
                                 else "Kirim order ke dapur lalu buka pembayaran"
        )
    }
}

private fun getVoidReason(voidReasonState: MutableState<String>): String {
    return voidReasonState.value
}

private fun setVoidReason(voidReasonState: MutableState<String>, value: String) {
    voidReasonState.value = value
}

private fun getVoidTargetNoTrx(voidTargetNoTrxState: MutableState<String>): String {
    return voidTargetNoTrxState.value
}

private fun setVoidTargetNoTrx(voidTargetNoTrxState: MutableState<String>, value: String) {
    voidTargetNoTrxState.value = value
}

private fun getVoidTotal(voidTotalState: MutableDoubleState): Double {
    return voidTotalState.doubleValue
}

private fun setVoidTotal(voidTotalState: MutableDoubleState, value: Double) {
    voidTotalState.doubleValue = value
}

private fun getVoidItemCount(voidItemCountState: MutableIntState): Int {
    return voidItemCountState.intValue
}

private fun setVoidItemCount(voidItemCountState: MutableIntState, value: Int) {
    voidItemCountState.intValue = value
}

private fun getShowSupervisorPinDialog(showSupervisorPinDialogState: MutableState<Boolean>): Boolean {
    return showSupervisorPinDialogState.value
}

private fun setShowSupervisorPinDialog(showSupervisorPinDialogState: MutableState<Boolean>, value: Boolean) {
    showSupervisorPinDialogState.value = value
}

private fun getSupervisorPinInput(supervisorPinInputState: MutableState<String>): String {
    return supervisorPinInputState.value
}

private fun setSupervisorPinInput(supervisorPinInputState: MutableState<String>, value: String) {
    supervisorPinInputState.value = value
}

private fun getSupervisorPinError(supervisorPinErrorState: MutableState<String>): String {
    return supervisorPinErrorState.value
}

private fun setSupervisorPinError(supervisorPinErrorState: MutableState<String>, value: String) {
    supervisorPinErrorState.value = value
}

private fun getPendingReprintId(pendingReprintIdState: MutableState<String?>): String? {
    return pendingReprintIdState.value
}

internal fun setPendingReprintId(pendingReprintIdState: MutableState<String?>, value: String?) {
    pendingReprintIdState.value = value
}

private fun getPendingReprintItems(pendingReprintItemsState: MutableState<List<CartItem>>): List<CartItem> {
    return pendingReprintItemsState.value
}

internal fun setPendingReprintItems(pendingReprintItemsState: MutableState<List<CartItem>>, value: List<CartItem>) {
    pendingReprintItemsState.value = value
}

private fun getPendingReprintTax(pendingReprintTaxState: MutableState<TaxResult?>): TaxResult? {
    return pendingReprintTaxState.value
}

internal fun setPendingReprintTax(pendingReprintTaxState: MutableState<TaxResult?>, value: TaxResult?) {
    pendingReprintTaxState.value = value
}

private fun getOrderSlots(orderSlotsState: MutableState<List<OrderSlot>>): List<OrderSlot> {
    return orderSlotsState.value
}

private fun setOrderSlots(orderSlotsState: MutableState<List<OrderSlot>>, value: List<OrderSlot>) {
    orderSlotsState.value = value
}

private fun getSelectedSlotId(selectedSlotIdState: MutableState<String?>): String? {
    return selectedSlotIdState.value
}

private fun setSelectedSlotId(selectedSlotIdState: MutableState<String?>, value: String?) {
    selectedSlotIdState.value = value
}

private fun getNextOrderNum(nextOrderNumState: MutableIntState): Int {
    return nextOrderNumState.intValue
}

private fun setNextOrderNum(nextOrderNumState: MutableIntState, value: Int) {
    nextOrderNumState.intValue = value
}

// Returns the selected slot if it still has a cart, otherwise opens a new slot for the current order type.
private fun ensureActiveSlot(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    selectedSlotIdState: MutableState<String?>,
    tipeOrderState: MutableState<String>,
    nextOrderNumState: MutableIntState,
    orderSlotsState: MutableState<List<OrderSlot>>,
): String {
    // The selected slot is reused only if cartPerMeja has an entry for it. A slot whose cart was
    // emptied through updateCart still has an entry and is kept. A slot that was selected but
    // never written to is replaced by a new one.
    val activeId = getSelectedSlotId(selectedSlotIdState)
    if (activeId != null && cartPerMeja.containsKey(activeId)) {
        return activeId
    }
    val slotId = getTipeOrder(tipeOrderState) + "-" + getNextOrderNum(nextOrderNumState)
    // The label is TA #n for take-away, DEL #n for delivery and Meja for any other type. addItem
    // calls this only for types other than DINE_IN.
    val label = when (getTipeOrder(tipeOrderState)) {
        "TAKE_AWAY" -> "TA #" + getNextOrderNum(nextOrderNumState)
        "DELIVERY" -> "DEL #" + getNextOrderNum(nextOrderNumState)
        else -> "Meja"
    }
    setOrderSlots(
        orderSlotsState,
        getOrderSlots(orderSlotsState) + OrderSlot(slotId, label, getTipeOrder(tipeOrderState)),
    )
    setSelectedSlotId(selectedSlotIdState, slotId)
    // The counter moves on only after a new slot is created, so reusing a slot does not consume a
    // number.
    setNextOrderNum(nextOrderNumState, getNextOrderNum(nextOrderNumState) + 1)
    return slotId
}

internal fun currentCart(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
): List<CartItem> {
    // A missing key gives an empty list, and the map itself is not changed.
    return cartPerMeja[currentMejaId] ?: emptyList()
}

// Updates the in-memory cart and replaces the stored cart rows for the table in the background.
internal fun updateCart(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
    items: List<CartItem>,
) {
    // The in-memory entry is replaced first so the UI updates at once. The stored rows for the key
    // are then cleared and, if any lines remain, written again in one upsert. An empty list
    // therefore leaves no rows for the key.
    cartPerMeja[currentMejaId] = items
    scope.launch {
        restoCartDao.clearByMeja(currentMejaId)
        if (items.isNotEmpty()) {
            // All rows of one write share a single timestamp. Each row id comes from idRestoCart
            // using the key and item code.
            val now = System.currentTimeMillis()
            val entities = items.map {
                RestoCartEntity(
                    idRestoCart(currentMejaId, it.kodeBarang),
                    currentMejaId,
                    it.kodeBarang,
                    it.namaBarang,
                    it.harga,
                    it.qty,
                    it.catatan,
                    it.sentToKitchen,
                    now,
                    0,
                    0,
                )
            }
            restoCartDao.upsertAll(entities)
        }
    }
}

private fun allOrdered(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
): Boolean {
    val items = currentCart(cartPerMeja, currentMejaId)
    // False for an empty cart, so an empty cart never counts as fully ordered.
    return items.isNotEmpty() && items.all { it.sentToKitchen == 1 }
}

private fun markAllOrdered(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
) {
    val items = currentCart(cartPerMeja, currentMejaId)
    // The cart is written only when at least one line is still unsent, so repeated sends cause no
    // extra database work.
    if (items.any { it.sentToKitchen != 1 }) {
        val updated = items.map { it.copy(sentToKitchen = 1) }
        updateCart(cartPerMeja, currentMejaId, scope, restoCartDao, updated)
    }
}

private fun getJenisList(jenisListState: MutableState<List<JenisEntity>>): List<JenisEntity> {
    return jenisListState.value
}

private fun setJenisList(
    jenisListState: MutableState<List<JenisEntity>>,
    list: List<JenisEntity>,
) {
    jenisListState.value = list
}

internal fun getGambarMap(gambarMapState: MutableState<Map<String, ByteArray>>): Map<String, ByteArray> {
    return gambarMapState.value
}

private fun setGambarMap(
    gambarMapState: MutableState<Map<String, ByteArray>>,
    map: Map<String, ByteArray>,
) {
    gambarMapState.value = map
}

private fun getAllBarang(allBarangState: MutableState<List<v_BarangModel>>): List<v_BarangModel> {
    return allBarangState.value
}

// Menu pane of the order screen: search field, category row and item grid.
@Composable
private fun restoOrderScreenBody(
    isPhoneLandscape: Boolean,
    kategoriList: List<String>,
    filteredBarang: List<v_BarangModel>,
    currentMejaId: String,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
    searchQuery: MutableState<String>,
    selectedKategori: MutableState<String>,
    isWideScreen: State<Boolean>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    tipeOrder: MutableState<String>,
    selectedSlotId: MutableState<String?>,
    nextOrderNum: MutableIntState,
    orderSlots: MutableState<List<OrderSlot>>,
    gambarMap: MutableState<Map<String, ByteArray>>,
) {
    // Menu column: search field, category chips and item grid, with tighter spacing on a phone in
    // landscape.
    Column(
        modifier = Modifier
            .padding(if (isPhoneLandscape) CommonUiDimens.spacingXs else CommonUiDimens.spacingSm)
            .fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CustomInput(
            value = readSearchQuery(searchQuery),
            onValueChange = { updateSearchQuery(searchQuery = searchQuery, it = it) },
            placeholder = "Cari menu...",
            modifier = Modifier.fillMaxWidth(),
            fontSize = if (isPhoneLandscape) 13 else 15,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            isPhoneLandscape = isPhoneLandscape
        )

        Spacer(modifier = Modifier.height(if (isPhoneLandscape) 2.dp else 4.dp))

        LazyRow(
            contentPadding = PaddingValues(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) { buildKategoriRow(kategoriList = kategoriList, selectedKategori = selectedKategori, lazyRow = this) }

        Spacer(modifier = Modifier.height(if (isPhoneLandscape) 4.dp else 8.dp))

        // Minimum cell width for the adaptive grid: 150dp on wide screens outside phone landscape,
        // 120dp in phone landscape and 110dp otherwise. For example, a 500dp-wide pane at 110dp
        // with 12dp gaps fits 4 columns, since 4 × 110 + 3 × 12 = 476, while 5 columns would need
        // 598.
        val cellSize = when {
            readIsWideScreen(isWideScreen) && !isPhoneLandscape -> 150.dp
            isPhoneLandscape -> 120.dp
            else -> 110.dp
        }

        LazyVerticalGrid(
            columns = GridCells.Adaptive(cellSize),
            verticalArrangement = Arrangement.spacedBy(if (isPhoneLandscape) 6.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(if (isPhoneLandscape) 6.dp else 12.dp)
        ) {
            buildBarangGrid(
                filteredBarang = filteredBarang,
                currentMejaId = currentMejaId,
                scope = scope,
                restoCartDao = restoCartDao,
                cartPerMeja = cartPerMeja,
                tipeOrder = tipeOrder,
                selectedSlotId = selectedSlotId,
                nextOrderNum = nextOrderNum,
                orderSlots = orderSlots,
                isPhoneLandscape = isPhoneLandscape,
                gambarMap = gambarMap,
                gridScope = this
            )
        }
    }
}

// Handlers of the resto order screen for picking a table and a slot, deleting a slot,
// changing history filters, and building the history and history-detail lists.

private fun selectMeja(selectedMeja: MutableState<MejaEntity>, entity: MejaEntity) {
    selectedMeja.value = entity
}

private fun selectSlot(selectedSlotId: MutableState<String?>, id: String) {
    selectedSlotId.value = id
}

// Empties the slot's cart, drops the slot, clears the selection if it pointed at it,
// and removes the stored cart rows in the background.
private fun <T> deleteSlot(
    cartPerMeja: SnapshotStateMap<String, List<T>>,
    scope: CoroutineScope,
    orderSlots: MutableState<List<OrderSlot>>,
    selectedSlotId: MutableState<String?>,
    restoCartDao: RestoCartDao,
    id: String
) {
    // The slot's entry becomes an empty list instead of being removed from the map.
    cartPerMeja[id] = emptyList()
    orderSlots.value = orderSlots.value.filter { it.id != id }
    if (selectedSlotId.value == id) {
        selectedSlotId.value = null
    }
    // The stored rows are deleted in the background, after the slot has already left the bar.
    scope.launch { restoCartDao.deleteByMejaId(id) }
}

private fun changeHistoryPeriod(historyPeriod: MutableState<String>, value: String) {
    historyPeriod.value = value
}

private fun KeyboardActionScope.searchHistory(
    scope: CoroutineScope,
    historyPeriod: MutableState<String>,
    historyDari: MutableState<String>,
    historySampai: MutableState<String>,
    historySearchQuery: MutableState<String>,
    historyItems: MutableState<List<RestoHistoryItem>>,
    snackbarHostState: SnackbarHostState
) {
    loadHistory(scope, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState)
}

private fun changeHistorySearchQuery(historySearchQuery: MutableState<String>, value: String) {
    historySearchQuery.value = value
}

private fun LazyListScope.historyList(
    historyItems: MutableState<List<RestoHistoryItem>>,
    scope: CoroutineScope,
    historyDetailNoTrx: MutableState<String>,
    historyDetailItems: MutableState<List<HistoryDetailItem>>,
    showHistoryDetail: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    // One card per loaded transaction. A tap records its number and loads its detail. The detail
    // view opens only when loading succeeds.
    items(
        count = historyItems.value.size,
        itemContent = { index ->
            val item = historyItems.value[index]
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
                    .clickable {
                        historyDetailNoTrx.value = item.noTrx
                        scope.launch { loadHistoryDetail(item.noTrx, historyDetailItems, showHistoryDetail, snackbarHostState) }
                    },
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(containerColor = Surface1)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(item.noTrx, style = MaterialTheme.typography.bodySmall, color = Foreground, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // The badge is green when the status is exactly Paid, and amber for any
                        // other status.
                        Text(
                            item.status,
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = if (item.status == "Paid") SuccessLight else WarningLight,
                            modifier = Modifier.background(
                                if (item.status == "Paid") SuccessLight.copy(alpha = 0.12f) else WarningLight.copy(alpha = 0.12f),
                                RoundedCornerShape(4.dp)
                            ).padding(horizontal = 6.dp, vertical = 2.dp)
                        )
                    }
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Meja: ${item.meja}", style = MaterialTheme.typography.labelSmall, color = Foreground3)
                            Text("${item.items.size} item", style = MaterialTheme.typography.labelSmall, color = Foreground3)
                        }
                        // The total is shown in Rupiah through formatCurrency.
                        Text("Rp ${item.total.toRupiah()}", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold, color = Info)
                    }
                }
            }
        }
    )
}

private fun LazyListScope.historyDetailList(historyDetailItems: MutableState<List<HistoryDetailItem>>) {
    items(
        count = historyDetailItems.value.size,
        itemContent = { index ->
            val item = historyDetailItems.value[index]
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${item.qty}x", style = MaterialTheme.typography.labelSmall, color = Color(0xFF94A3B8), modifier = Modifier.width(30.dp))
                Text(item.namaItem, style = MaterialTheme.typography.bodySmall, color = Foreground, modifier = Modifier.weight(1f))
                // The line amount is price times quantity. For example, 2 × 12500 shows Rp 25000
                // as formatted by formatCurrency.
                Text("Rp ${(item.harga * item.qty).toRupiah()}", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = Color(0xFF475569))
            }
        }
    )
}

// Content of the order history sheet: either the items of one transaction,
// or the period filter, search field and list of past transactions.
@Composable
private fun ColumnScope.HistorySheetContent(
    scope: CoroutineScope,
    showHistoryDetail: MutableState<Boolean>,
    historyDetailNoTrx: MutableState<String>,
    historyDetailItems: MutableState<List<HistoryDetailItem>>,
    historyPeriod: MutableState<String>,
    showHistoryDateRangePicker: MutableState<Boolean>,
    historyDari: MutableState<String>,
    historySampai: MutableState<String>,
    historySearchQuery: MutableState<String>,
    historyItems: MutableState<List<RestoHistoryItem>>,
    snackbarHostState: SnackbarHostState
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = if (showHistoryDetail.value) "Detail Order" else "History Transaksi",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Detail mode shows the lines of one transaction. Kembali only switches the flag back, so
        // the list and the loaded detail lines stay in memory.
        if (showHistoryDetail.value) {
            Text(
                text = "No Trx: ${historyDetailNoTrx.value}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(8.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                historyDetailList(historyDetailItems)
            }
            Spacer(modifier = Modifier.height(8.dp))
            CustomButton("Kembali", onClick = { showHistoryDetail.value = false }, modifier = Modifier.fillMaxWidth())
        } else {
            val kpOpts = listOf("Hari Ini", "Kemarin", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Tahun Ini", "Custom")
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Choosing a period only changes the label. The list reloads when the filter
                // button is pressed or the search action on the keyboard is used.
                CustomExposedDropdown(value = historyPeriod.value, label = "Periode", options = kpOpts, onSelected = { historyPeriod.value = it })
                // The range button shows only for Custom. Picking a range through
                // onHistoryDateRangeSelected sets the dates and reloads.
                if (historyPeriod.value == "Custom") {
                    CustomOutlinedButton(
                        text = "Pilih range",
                        onClick = { showHistoryDateRangePicker.value = true },
                        modifier = Modifier,
                        leadingIcon = Icons.Default.DateRange,
                        contentColor = MaterialTheme.colorScheme.primary,
                        tooltipText = "Pilih rentang tanggal (buka kalender)"
                    )
                }
                CustomIconButton(icon = Icons.Default.FilterList, onClick = {
                    loadHistory(scope, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState)
                }, description = "Tampilkan")
            }
            Spacer(modifier = Modifier.height(4.dp))
            CustomInput(value = historySearchQuery.value, onValueChange = { historySearchQuery.value = it }, label = "Cari riwayat transaksi", placeholder = "Cari No. Trx / Meja / Customer", leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = { loadHistory(scope, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState) }))
            Spacer(modifier = Modifier.height(8.dp))
            // The empty message also shows while the first load is still running, because the list
            // starts empty.
            if (historyItems.value.isEmpty()) {
                Text("Tidak ada data", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, modifier = Modifier.align(Alignment.CenterHorizontally))
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    historyList(historyItems, scope, historyDetailNoTrx, historyDetailItems, showHistoryDetail, snackbarHostState)
                }
            }
        }
    }
}

@Composable
private fun VoidSummaryContent(
    voidTotal: MutableDoubleState,
    voidItemCount: MutableIntState,
    voidReason: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Values captured by showVoidDialog when the dialog opened. Later cart edits do not change
        // them.
        Text(
            "Total: ${voidTotal.doubleValue.formatCurrency()}",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "Item: ${voidItemCount.intValue}",
            style = MaterialTheme.typography.bodySmall,
        )
        // The limit shown in the label is checked by confirmVoidReason after trimming.
        CustomInput(
            value = voidReason.value,
            onValueChange = { voidReason.value = it },
            label = "Alasan* (min 3 karakter)",
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun SupervisorAuthContent(
    supervisorPinInput: MutableState<String>,
    supervisorPassword: MutableState<String>,
    supervisorPinError: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "Void membutuhkan otorisasi supervisor.",
            style = MaterialTheme.typography.bodySmall,
        )
        CustomInput(
            value = supervisorPinInput.value,
            onValueChange = {
                supervisorPinInput.value = it
                // Typing again clears the previous authorisation error
                supervisorPinError.value = null
            },
            label = "Username Supervisor",
            modifier = Modifier.fillMaxWidth(),
        )
        // The password is masked. Like the username, editing it clears the error.
        CustomInput(
            value = supervisorPassword.value,
            onValueChange = { supervisorPassword.value = it; supervisorPinError.value = null },
            label = "Password",
            isPassword = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The error line is composed only while an error message is set. Typing clears it, so it
        // disappears as soon as either supervisor field is edited.
        if (supervisorPinError.value != null) {
            Text(
                text = supervisorPinError.value!!,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun SnackbarContent(
    data: SnackbarData,
    snackbarLevel: MutableState<ToastLevel>,
) {
    // The level is read when the message is composed, so the colour follows the last level set
    // before showSnackbar.
    CustomToastSnackbar(data, snackbarLevel.value)
}


/**
 * Isi layar order resto (bar atas, tab tipe order, pajak, menu, keranjang, bar meja/slot, sheet
 * riwayat, dialog void/supervisor/cetak ulang, snackbar); state-nya milik [RestoOrderScreen].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RestoOrderContent(
    scope: CoroutineScope,
    sessionManager: SessionManager,
    mejaDao: MejaDao,
    currentMejaId: String,
    restoCartDao: RestoCartDao,
    receiptService: ReceiptService,
    snackbarHostState: SnackbarHostState,
    isPhoneLandscape: Boolean,
    onBack: () -> Unit,
    orderTypeOptions: List<ModernTabItem>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    tipeOrder: MutableState<String>,
    showHistorySheet: MutableState<Boolean>,
    historyPeriod: MutableState<String>,
    historyDari: MutableState<String>,
    historySampai: MutableState<String>,
    historySearchQuery: MutableState<String>,
    historyItems: MutableState<List<RestoHistoryItem>>,
    showPhoneMoreMenu: MutableState<Boolean>,
    showTaxConfig: MutableState<Boolean>,
    selectedMeja: MutableState<MejaEntity?>,
    isWideScreen: State<Boolean>,
    showPaymentDialog: MutableState<Boolean>,
    namaPelayan: MutableState<String>,
    showSplitDialog: MutableState<Boolean>,
    showGabungDialog: MutableState<Boolean>,
    taxConfig: MutableState<RestoTaxConfig>,
    listMeja: MutableState<List<MejaEntity>>,
    orderSlots: MutableState<List<OrderSlot>>,
    selectedSlotId: MutableState<String?>,
    nextOrderNum: MutableIntState,
    kategoriList: List<String>,
    filteredBarang: List<v_BarangModel>,
    searchQuery: MutableState<String>,
    selectedKategori: MutableState<String>,
    gambarMap: MutableState<Map<String, ByteArray>>,
    cartPanel: @Composable () -> Unit,
    showCartSheet: MutableState<Boolean>,
    tax: TaxResult,
    showHistoryDetail: MutableState<Boolean>,
    historyDetailNoTrx: MutableState<String>,
    historyDetailItems: MutableState<List<HistoryDetailItem>>,
    showHistoryDateRangePicker: MutableState<Boolean>,
    showVoidReasonDialog: MutableState<Boolean>,
    voidReason: MutableState<String>,
    voidTargetNoTrx: MutableState<String>,
    showSupervisorPinDialog: MutableState<Boolean>,
    supervisorPinInput: MutableState<String>,
    supervisorPinError: MutableState<String?>,
    snackbarLevel: MutableState<ToastLevel>,
    voidTotal: MutableDoubleState,
    voidItemCount: MutableIntState,
    pendingReprintId: MutableState<String?>,
    pendingReprintItems: MutableState<List<CartItem>>,
    pendingReprintTax: MutableState<TaxResult?>,
    customerNama: MutableState<String>,
) {
        // A Box lets the snackbar host sit at the bottom over the column, and the sheets and
        // dialogs are added as further children.
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter)
            ) {
            // The phone-landscape header packs back, order-type tabs, history, help and an
            // overflow menu into one row instead of the top app bar.
            if (isPhoneLandscape) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 4.dp, vertical = 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    CustomIconButton(icon = Icons.AutoMirrored.Outlined.ArrowBackIos, onClick = onBack, contentDescription = "Kembali", tint = MaterialTheme.colorScheme.primary, sizeIcon = 28.dp, padding = 2.dp)

                    // Switching to a different type clears the selected slot. The type is assigned
                    // in every case, because the assignment follows the if statement rather than
                    // being part of it.
                    ModernTab(
                        items = orderTypeOptions,
                        selectedItem = tipeOrder.value,
                        onItemSelected = { if (it != tipeOrder.value) selectedSlotId.value = null; tipeOrder.value = it },
                        modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                        false,
                        scrollable = true,
                        applyWeight = true
                    )

                    CustomIconButton(
                        icon = Icons.AutoMirrored.Filled.List,
                        onClick = {
                            showHistorySheet.value = true
                            loadHistory(scope, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState)
                        },
                        contentDescription = "History",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        sizeIcon = 28.dp,
                        padding = 2.dp
                    )
                    HelpButton("Resto Order")
                    Box {
                        CustomIconButton(icon = Icons.Default.Menu, onClick = { showPhoneMoreMenu.value = true }, contentDescription = "Menu lainnya", tint = MaterialTheme.colorScheme.onSurfaceVariant, sizeIcon = 28.dp, padding = 2.dp)
                        DropdownMenu(
                            expanded = showPhoneMoreMenu.value,
                            onDismissRequest = { showPhoneMoreMenu.value = false }
                        ) {
                            RestoOrderScreenPhoneMoreMenu(showPhoneMoreMenu, showTaxConfig)
                        }
                    }
                }
            } else {
                // For example, dine-in with table 5 selected reads Meja 5 - Dine-In, and dine-in
                // without a table reads Pilih Meja.
                val headerSubtitle = when {
                    tipeOrder.value == "TAKE_AWAY" -> "Take-Away"
                    tipeOrder.value == "DELIVERY" -> "Delivery"
                    selectedMeja.value != null -> "Meja ${selectedMeja.value?.nomor} - Dine-In"
                    else -> "Pilih Meja"
                }
                CommonTopAppBar(
                    title = "ORDER",
                    subtitle = headerSubtitle,
                    onBack = onBack,
                    actions = {
                        RestoOrderScreenContentHeader(currentMejaId, scope, isWideScreen, showPaymentDialog, cartPerMeja, selectedMeja, tipeOrder, namaPelayan, snackbarHostState, showSplitDialog, showGabungDialog, showHistorySheet, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems)
                    }
                )
            }

            Spacer(modifier = Modifier.height(if (isPhoneLandscape) 0.dp else CommonUiDimens.spacingXs))

            // Order type tab
            if (!isPhoneLandscape) {
            ModernTab(
                items = orderTypeOptions,
                selectedItem = tipeOrder.value,
                onItemSelected = { if (it != tipeOrder.value) selectedSlotId.value = null; tipeOrder.value = it },
                modifier = Modifier.fillMaxWidth().padding(
                    horizontal = CommonUiDimens.spacingMd,
                    vertical = 0.dp
                ),
                false,
                scrollable = true
            )
            Spacer(modifier = Modifier.height(CommonUiDimens.spacingXs))
            }
            // Tax config row
            if (!isPhoneLandscape) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(
                    horizontal = CommonUiDimens.spacingMd,
                    vertical = 0.dp,
                ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Spacer(modifier = Modifier.weight(1f))
                // Percentages are cut to whole numbers with toInt. For example, 11.5 shows as
                // Pajak 11%.
                Text(
                    text = "Pajak ${taxConfig.value.pajakDaerahPersen.toInt()}% · " +
                        "Service ${taxConfig.value.servicePersen.toInt()}% · " +
                        "PPN ${taxConfig.value.ppnPersen.toInt()}%",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                CustomIconButton(
                    icon = Icons.Default.Tune,
                    onClick = { showTaxConfig.value = true },
                    contentDescription = "Pengaturan Pajak",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    sizeIcon = 28.dp,
                    padding = 4.dp,
                )
            }
            }

            // Tax config sheet
            if (showTaxConfig.value) {
                // The input fields are created when the sheet is composed, from the current
                // configuration as strings. For example, 10.0 becomes the text 10.0. Closing the
                // sheet discards them, so each opening starts from the saved values.
                val pdInput = remember {
                    mutableStateOf(taxConfig.value.pajakDaerahPersen.toString())
                }
                val svcInput = remember {
                    mutableStateOf(taxConfig.value.servicePersen.toString())
                }
                val ppnInput = remember { mutableStateOf(taxConfig.value.ppnPersen.toString()) }
                // The sheet takes 35% of the width on wide screens and 90% otherwise.
                CommonResponsiveSheet(
                    isVisible = true,
                    onDismiss = { showTaxConfig.value = false },
                    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                    isWideScreen = CommonUiDimens.isWideScreen(),
                    widthFraction = if (CommonUiDimens.isWideScreen()) 0.35f else 0.9f
                ) {
                    RestoOrderScreenTaxSheet(pdInput, svcInput, ppnInput, taxConfig, showTaxConfig)
                }
            }

            // Main content row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(
                            horizontal = if (isPhoneLandscape) 6.dp else CommonUiDimens.spacingMd,
                            vertical = if (isPhoneLandscape) 6.dp else 0.dp,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(if (isPhoneLandscape) 6.dp else CommonUiDimens.spacingMd),
                    verticalAlignment = Alignment.Top,
                ) {

                    // Cart panel di landscape HP — sebelum menu (kiri), ukuran tanggung
                    if (isPhoneLandscape) {
                        // In phone landscape the table or slot picker sits in a left column with
                        // weight 0.28, instead of in the bar at the bottom.
                        CommonSurfaceCard(
                            modifier = Modifier.weight(0.28f).fillMaxHeight(),
                            content = {
                            RestoOrderScreenCartColumn(cartPerMeja, scope, restoCartDao, tipeOrder, listMeja, selectedMeja, orderSlots, selectedSlotId, nextOrderNum)
                        })
                    }

                    // Menu grid — tengah
                    CommonSurfaceCard(
                        modifier = Modifier.weight(if (isPhoneLandscape) 1f else 1f).fillMaxHeight(),
                        content = {
                        RestoOrderScreenMenuColumn(isPhoneLandscape, kategoriList, filteredBarang, currentMejaId, scope, restoCartDao, searchQuery, selectedKategori, isWideScreen, cartPerMeja, tipeOrder, selectedSlotId, nextOrderNum, orderSlots, gambarMap)
                    })

                    // Cart — kanan di layar lebar; selain itu = sheet
                    if (isWideScreen.value) {
                        // The cart panel shows only on wide screens. With menu weight 1 and cart
                        // weight 0.4, the cart takes about 29% of the row. In phone landscape the
                        // left column, menu and cart use 0.28, 1 and 0.52, so they get about 16%,
                        // 56% and 29%.
                        Box(
                            modifier = Modifier.weight(if (isPhoneLandscape) 0.52f else 0.4f).fillMaxHeight(),
                        ) {
                            cartPanel()
                        }
                    }
                }

            // Cart bottom sheet untuk layar sempit
            if (!isWideScreen.value && showCartSheet.value) {
                // On narrow screens the cart opens as a full-width sheet, with the order header
                // and history button above the panel.
                CommonResponsiveSheet(
                    isVisible = showCartSheet.value,
                    onDismiss = { showCartSheet.value = false },
                    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                    isWideScreen = false,
                    widthFraction = 1f
                ) {
                    RestoOrderScreenCartSheet(cartPanel, scope, cartPerMeja, currentMejaId, showHistorySheet, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState)
                }
            }

            // Bottom bar: total + bayar (hanya layar sempit)
            if (!isWideScreen.value && currentCart(cartPerMeja, currentMejaId).isNotEmpty()) {
                // The bottom bar shows only on narrow screens with a non-empty cart. It is padded
                // for the navigation bar so its buttons stay reachable.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.navigationBars),
                    color = MaterialTheme.colorScheme.surface,
                    shadowElevation = 8.dp,
                ) {
                    RestoOrderScreenBottomBar(currentMejaId, scope, restoCartDao, showCartSheet, cartPerMeja, tax, selectedMeja, tipeOrder, namaPelayan, snackbarHostState, showPaymentDialog)
                }
            }

            // Meja bar di bawah semua konten (bukan fixed di header).
            if (!isPhoneLandscape) {
                // Outside phone landscape the table or slot bar is placed under the content.
                // Dine-in shows tables, and the other types show their own slots.
                if (tipeOrder.value == "DINE_IN") {
                    MejaBar(
                        meja = listMeja.value,
                        selected = selectedMeja.value,
                        onSelect = { selectedMeja.value = it },
                        cartPerMeja = cartPerMeja,
                    )
                } else {
                    val filteredSlots = orderSlots.value.filter { it.tipe == tipeOrder.value }
                    // onHold goes through createOrderSlot, which removes the slot and its cart.
                    // onNew creates the next slot the same way as the other slot bars.
                    OrderSlotBar(
                        slots = filteredSlots,
                        selectedSlotId = selectedSlotId.value,
                        cartPerMeja = cartPerMeja,
                        onSelect = { selectedSlotId.value = it },
                        onHold = { newSlotId -> createOrderSlot(cartPerMeja, scope, orderSlots, selectedSlotId, restoCartDao, newSlotId) },
                        onNew = {
                            val newSlotId = "${tipeOrder.value}-${nextOrderNum.intValue}"
                            val newLabel = when (tipeOrder.value) {
                                "TAKE_AWAY" -> "TA #${nextOrderNum.intValue}"
                                else -> "DEL #${nextOrderNum.intValue}"
                            }
                            orderSlots.value += OrderSlot(newSlotId, newLabel, tipeOrder.value)
                            selectedSlotId.value = newSlotId
                            nextOrderNum.intValue++
                        },
                    )
                }
            }
            }

            // Dismissing the sheet also leaves detail mode, so the next opening starts at the
            // list.
            if (showHistorySheet.value) {
                CommonResponsiveSheet(
                    isVisible = true,
                    onDismiss = {
                        showHistorySheet.value = false
                        showHistoryDetail.value = false
                    },
                    sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
                    isWideScreen = CommonUiDimens.isWideScreen(),
                    widthFraction = if (CommonUiDimens.isWideScreen()) 0.5f else 0.95f
                ) {
                    RestoOrderScreenHistorySheet(scope, showHistoryDetail, historyDetailNoTrx, historyDetailItems, historyPeriod, showHistoryDateRangePicker, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState)
                }
            }

            // Void alasan dialog
            if (showVoidReasonDialog.value) {
                // Keyed on the values that are not holders. The holders it captures are stable, so
                // the remembered lambda always sees their current values.
                val onVoidReasonConfirm = remember(scope, sessionManager, mejaDao, currentMejaId, restoCartDao) { { confirmVoidReason(scope, voidReason, snackbarHostState, voidTargetNoTrx, showVoidReasonDialog, showSupervisorPinDialog, supervisorPinInput, supervisorPinError, sessionManager, mejaDao, selectedMeja, snackbarLevel, tipeOrder, listMeja, cartPerMeja, currentMejaId, restoCartDao) } }
                CustomDialog(
                    title = "Alasan Pembatalan",
                    confirmText = "Lanjut",
                    dismissText = "Kembali",
                    onConfirm = onVoidReasonConfirm,
                    onDismiss = { showVoidReasonDialog.value = false },
                    type = DialogType.WARNING,
                ) {
                    RestoOrderScreenVoidContent(voidTotal, voidItemCount, voidReason)
                }
            }

            if (showSupervisorPinDialog.value) {
                // The password lives only while the dialog is open, so it is empty each time it opens.
                val supervisorPassword = remember { mutableStateOf("") }
                // The password holder is captured here and passed to confirmSupervisorPin. It is
                // compared there and never stored anywhere else.
                val onSupervisorPinConfirm = remember(scope, sessionManager, mejaDao, currentMejaId, restoCartDao) { { confirmSupervisorPin(scope, supervisorPinInput, supervisorPassword, supervisorPinError, showSupervisorPinDialog, voidReason, showVoidReasonDialog, sessionManager, mejaDao, voidTargetNoTrx, selectedMeja, snackbarHostState, snackbarLevel, tipeOrder, listMeja, cartPerMeja, currentMejaId, restoCartDao) } }
                CustomDialog(
                    title = "Verifikasi Supervisor",
                    confirmText = "Verifikasi",
                    dismissText = "Batal",
                    onConfirm = onSupervisorPinConfirm,
                    onDismiss = {
                        showSupervisorPinDialog.value = false
                        supervisorPinInput.value = ""
                    },
                    type = DialogType.CRITICAL,
                ) {
                    RestoOrderScreenPinContent(supervisorPinInput, supervisorPassword, supervisorPinError)
                }
            }

            // Reprint resto dialog
            if (pendingReprintId.value != null) {
                // The snapshot is copied out before the pending state is cleared, so the dialog
                // closes at once. Printing runs only if a tax result was captured, and the receipt
                // is marked as a reprint.
                CustomDialog(
                    title = "Cetak Ulang?",
                    message = "Bill untuk order ini sudah dikirim. Cetak ulang?",
                    confirmText = "Ya, Cetak",
                    dismissText = "Tidak",
                    onConfirm = {
                        val reprintItems = pendingReprintItems.value
                        val reprintTax = pendingReprintTax.value
                        pendingReprintId.value = null
                        pendingReprintItems.value = emptyList()
                        pendingReprintTax.value = null
                        if (reprintTax != null) {
                            printRestoBill(sessionManager, receiptService, customerNama, reprintItems, reprintTax, isReprint = true)
                        }
                    },
                    onDismiss = {
                        pendingReprintId.value = null
                        pendingReprintItems.value = emptyList()
                        pendingReprintTax.value = null
                    },
                    type = DialogType.QUESTION,
                )
            }

            // Each message is drawn by CustomToastSnackbar at the level currently held in
            // snackbarLevel.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(CommonUiDimens.spacingMd),
            ) { data ->
                RestoOrderScreenSnackbar(snackbarLevel, data)
            }
        }
}

// ══════════════════════ PELENGKAP ═════════════════════════════════════════
// Helper yang dipanggil potongan di atas dengan nama lain: pembaca state, sambungan ke isi
// layar (RestoOrderScreenXxx), panel keranjang, dan penanganan bayar/split/gabung/pelanggan.

private fun historyPeriodOf(s: MutableState<String>) = getHistoryPeriod(s)
/**
 * These one-line aliases forward to the accessors above under the names used by the earlier
 * functions. They add no logic.
 */
private fun historyDariOf(s: MutableState<String>) = getHistoryDari(s)
private fun historySampaiOf(s: MutableState<String>) = getHistorySampai(s)
private fun historySearchQueryOf(s: MutableState<String>) = getHistorySearchQuery(s)
private fun selectedMejaOf(s: MutableState<MejaEntity?>) = getSelectedMeja(s)
private fun tipeOrderOf(s: MutableState<String>) = getTipeOrder(s)
private fun namaPelayanOf(s: MutableState<String>) = getNamaPelayan(s)
private fun pdInputValue(s: MutableState<String>) = getPdInput(s)
private fun svcInputValue(s: MutableState<String>) = getSvcInput(s)
private fun ppnInputValue(s: MutableState<String>) = getPpnInput(s)
private fun setTaxConfig(s: MutableState<RestoTaxConfig>, config: RestoTaxConfig) = RestoOrderState.setTaxConfig(s, config)
private fun onMejaSelected(s: MutableState<MejaEntity?>, entity: MejaEntity) = setSelectedMeja(s, entity)
private fun orderSlotsValue(s: MutableState<List<OrderSlot>>) = getOrderSlots(s)
private fun selectedSlotIdValue(s: MutableState<String?>) = getSelectedSlotId(s)
private fun readSearchQuery(s: MutableState<String>) = getSearchQuery(s)
private fun updateSearchQuery(searchQuery: MutableState<String>, it: String) = onSearchChanged(searchQuery, it)
private fun readIsWideScreen(s: State<Boolean>) = getIsWideScreen(s)
/**
 * Formats a Double as a Rupiah amount through formatCurrency.
 */
private fun Double.toRupiah(): String = formatCurrency(this)

/**
 * Fixed colours for the history list cards. They do not come from MaterialTheme, so they stay the
 * same in every theme. SuccessLight reuses successSoft.
 */
private val Surface1 = Color(0xFFF8FAFC)
private val Foreground = Color(0xFF0F172A)
private val Foreground3 = Color(0xFF64748B)
private val Info = Color(0xFF2563EB)
private val SuccessLight = successSoft
private val WarningLight = Color(0xFFF59E0B)

/**
 * Adapts the KategoriRow extension so the LazyRow content lambda can call it as a plain function
 * with its scope passed in.
 */
private fun buildKategoriRow(kategoriList: List<String>, selectedKategori: MutableState<String>, lazyRow: LazyListScope) =
    lazyRow.KategoriRow(kategoriList, selectedKategori)

/**
 * Same adapter pattern for the grid. The receiver scope is passed explicitly as gridScope.
 */
private fun buildBarangGrid(
    filteredBarang: List<v_BarangModel>, currentMejaId: String, scope: CoroutineScope, restoCartDao: RestoCartDao,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>, tipeOrder: MutableState<String>, selectedSlotId: MutableState<String?>,
    nextOrderNum: MutableIntState, orderSlots: MutableState<List<OrderSlot>>, isPhoneLandscape: Boolean,
    gambarMap: MutableState<Map<String, ByteArray>>, gridScope: LazyGridScope,
) = gridScope.BarangGrid(
    filteredBarang, currentMejaId, scope, restoCartDao, cartPerMeja, tipeOrder, selectedSlotId, nextOrderNum, orderSlots,
    isPhoneLandscape, gambarMap,
)

/** Kirim ke dapur dari pintasan bar atas (keranjang resto dari database sesi). */
private fun sendToKitchen(
    scope: CoroutineScope, cartPerMeja: SnapshotStateMap<String, List<CartItem>>, currentMejaId: String,
    selectedMeja: MutableState<MejaEntity?>, tipeOrder: MutableState<String>, namaPelayan: MutableState<String>,
    snackbarHostState: SnackbarHostState,
) = sendKitchenOrder(
    scope, cartPerMeja, currentMejaId, selectedMeja, tipeOrder, namaPelayan, DatabaseHelper.database.restoCartDao(), snackbarHostState,
)

/**
 * The bottom bar's button goes through this alias to orderAndOpenPayment with the same arguments.
 */
private fun onOrderAndPayClick(
    sudahOrder: Boolean, scope: CoroutineScope, cartPerMeja: SnapshotStateMap<String, List<CartItem>>, currentMejaId: String,
    selectedMeja: MutableState<MejaEntity?>, tipeOrder: MutableState<String>, namaPelayan: MutableState<String>,
    restoCartDao: RestoCartDao, snackbarHostState: SnackbarHostState, showPaymentDialog: MutableState<Boolean>,
) = orderAndOpenPayment(
    sudahOrder, scope, cartPerMeja, currentMejaId, selectedMeja, tipeOrder, namaPelayan, restoCartDao, snackbarHostState, showPaymentDialog,
)

/** Tutup slot order (ikon tutup di bar slot): keranjangnya dikosongkan dan slot dibuang ([deleteSlot]). */
private fun loadSlotCart(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>, scope: CoroutineScope, orderSlots: MutableState<List<OrderSlot>>,
    selectedSlotId: MutableState<String?>, restoCartDao: RestoCartDao, id: String,
) = deleteSlot(cartPerMeja, scope, orderSlots, selectedSlotId, restoCartDao, id)

/** Sama dengan [loadSlotCart], untuk bar slot di bawah layar. */
private fun createOrderSlot(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>, scope: CoroutineScope, orderSlots: MutableState<List<OrderSlot>>,
    selectedSlotId: MutableState<String?>, restoCartDao: RestoCartDao, id: String,
) = deleteSlot(cartPerMeja, scope, orderSlots, selectedSlotId, restoCartDao, id)

/** Muat detail nota [noTrx] untuk sheet riwayat lalu tampilkan tampilan detailnya. */
private suspend fun loadHistoryDetail(
    noTrx: String, historyDetailItems: MutableState<List<HistoryDetailItem>>, showHistoryDetail: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    // Unlike the overload with a CoroutineScope, this one does not set the transaction number.
    // historyList sets it before launching, and the detail view opens only on success.
    RestoOrderAction.loadHistoryDetail(noTrx)
        .onSuccess { setHistoryDetailItems(historyDetailItems, it); setShowHistoryDetail(showHistoryDetail, true) }
        .onFailure { snackbarHostState.showSnackbar("Gagal load detail: ${it.message}") }
}

@Composable
private fun RestoOrderScreenPhoneMoreMenu(showPhoneMoreMenu: MutableState<Boolean>, showTaxConfig: MutableState<Boolean>) {
    // The menu closes before the tax sheet opens, so the two never show at the same time.
    DropdownMenuItem(
        text = { Text("Pengaturan Pajak") },
        onClick = { setShowPhoneMoreMenu(showPhoneMoreMenu, false); setShowTaxConfig(showTaxConfig, true) },
    )
}

/**
 * Bridges the top app bar's actions slot to RestoOrderTopBarActions. It keeps the RowScope
 * receiver, which the shortcut row and divider need.
 */
@Composable
private fun RowScope.RestoOrderScreenContentHeader(
    currentMejaId: String, scope: CoroutineScope, isWideScreen: State<Boolean>, showPaymentDialog: MutableState<Boolean>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>, selectedMeja: MutableState<MejaEntity?>, tipeOrder: MutableState<String>,
    namaPelayan: MutableState<String>, snackbarHostState: SnackbarHostState, showSplitDialog: MutableState<Boolean>,
    showGabungDialog: MutableState<Boolean>, showHistorySheet: MutableState<Boolean>, historyPeriod: MutableState<String>,
    historyDari: MutableState<String>, historySampai: MutableState<String>, historySearchQuery: MutableState<String>,
    historyItems: MutableState<List<RestoHistoryItem>>,
) = RestoOrderTopBarActions(
    isWideScreen, currentMejaId, scope, cartPerMeja, selectedMeja, tipeOrder, namaPelayan, snackbarHostState, showPaymentDialog,
    showSplitDialog, showGabungDialog, showHistorySheet, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems,
)

/**
 * Passes its ColumnScope receiver on to TaxConfigContent.
 */
@Composable
private fun ColumnScope.RestoOrderScreenTaxSheet(
    pdInput: MutableState<String>, svcInput: MutableState<String>, ppnInput: MutableState<String>,
    taxConfig: MutableState<RestoTaxConfig>, showTaxConfig: MutableState<Boolean>,
) = TaxConfigContent(pdInput, svcInput, ppnInput, taxConfig, showTaxConfig, this)

/**
 * The left column in phone landscape uses the short RestoOrderContent overload, which shows only
 * the table or slot picker.
 */
@Composable
private fun RestoOrderScreenCartColumn(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>, scope: CoroutineScope, restoCartDao: RestoCartDao,
    tipeOrder: MutableState<String>, listMeja: MutableState<List<MejaEntity>>, selectedMeja: MutableState<MejaEntity?>,
    orderSlots: MutableState<List<OrderSlot>>, selectedSlotId: MutableState<String?>, nextOrderNum: MutableIntState,
) = RestoOrderContent(cartPerMeja, scope, restoCartDao, tipeOrder, listMeja, selectedMeja, orderSlots, selectedSlotId, nextOrderNum)

@Composable
private fun RestoOrderScreenMenuColumn(
    isPhoneLandscape: Boolean, kategoriList: List<String>, filteredBarang: List<v_BarangModel>, currentMejaId: String,
    scope: CoroutineScope, restoCartDao: RestoCartDao, searchQuery: MutableState<String>, selectedKategori: MutableState<String>,
    isWideScreen: State<Boolean>, cartPerMeja: SnapshotStateMap<String, List<CartItem>>, tipeOrder: MutableState<String>,
    selectedSlotId: MutableState<String?>, nextOrderNum: MutableIntState, orderSlots: MutableState<List<OrderSlot>>,
    gambarMap: MutableState<Map<String, ByteArray>>,
) = restoOrderScreenBody(
    isPhoneLandscape, kategoriList, filteredBarang, currentMejaId, scope, restoCartDao, searchQuery, selectedKategori, isWideScreen,
    cartPerMeja, tipeOrder, selectedSlotId, nextOrderNum, orderSlots, gambarMap,
)

/**
 * Uses the HistorySheetContent overload that takes the cart panel first: the order header with its
 * history button, then the panel.
 */
@Composable
private fun ColumnScope.RestoOrderScreenCartSheet(
    cartPanel: @Composable () -> Unit, scope: CoroutineScope, cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String, showHistorySheet: MutableState<Boolean>, historyPeriod: MutableState<String>,
    historyDari: MutableState<String>, historySampai: MutableState<String>, historySearchQuery: MutableState<String>,
    historyItems: MutableState<List<RestoHistoryItem>>, snackbarHostState: SnackbarHostState,
) = HistorySheetContent(
    cartPanel, scope, cartPerMeja, currentMejaId, showHistorySheet, historyPeriod, historyDari, historySampai, historySearchQuery,
    historyItems, snackbarHostState,
)

/**
 * Reorders its arguments into RestoOrderBottomBar's parameter order.
 */
@Composable
private fun RestoOrderScreenBottomBar(
    currentMejaId: String, scope: CoroutineScope, restoCartDao: RestoCartDao, showCartSheet: MutableState<Boolean>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>, tax: TaxResult, selectedMeja: MutableState<MejaEntity?>,
    tipeOrder: MutableState<String>, namaPelayan: MutableState<String>, snackbarHostState: SnackbarHostState,
    showPaymentDialog: MutableState<Boolean>,
) = RestoOrderBottomBar(
    currentMejaId, cartPerMeja, showCartSheet, tax, selectedMeja, restoCartDao, namaPelayan, tipeOrder, scope, showPaymentDialog,
    snackbarHostState,
)

/**
 * Uses the HistorySheetContent overload that takes the scope first: the period filter, history
 * list and detail view.
 */
@Composable
private fun ColumnScope.RestoOrderScreenHistorySheet(
    scope: CoroutineScope, showHistoryDetail: MutableState<Boolean>, historyDetailNoTrx: MutableState<String>,
    historyDetailItems: MutableState<List<HistoryDetailItem>>, historyPeriod: MutableState<String>,
    showHistoryDateRangePicker: MutableState<Boolean>, historyDari: MutableState<String>, historySampai: MutableState<String>,
    historySearchQuery: MutableState<String>, historyItems: MutableState<List<RestoHistoryItem>>,
    snackbarHostState: SnackbarHostState,
) = HistorySheetContent(
    scope, showHistoryDetail, historyDetailNoTrx, historyDetailItems, historyPeriod, showHistoryDateRangePicker, historyDari,
    historySampai, historySearchQuery, historyItems, snackbarHostState,
)

@Composable
private fun RestoOrderScreenVoidContent(voidTotal: MutableDoubleState, voidItemCount: MutableIntState, voidReason: MutableState<String>) =
    VoidSummaryContent(voidTotal, voidItemCount, voidReason)

@Composable
private fun RestoOrderScreenPinContent(
    supervisorPinInput: MutableState<String>, supervisorPassword: MutableState<String>, supervisorPinError: MutableState<String?>,
) = SupervisorAuthContent(supervisorPinInput, supervisorPassword, supervisorPinError)

@Composable
private fun RestoOrderScreenSnackbar(snackbarLevel: MutableState<ToastLevel>, data: SnackbarData) = SnackbarContent(data, snackbarLevel)

/** Panel keranjang meja/slot aktif: menghubungkan tombol [CartPanel] ke aksi layar. */
@Composable
private fun RestoCartPanel(
    isPhoneLandscape: Boolean, tax: TaxResult, currentMejaId: String, scope: CoroutineScope, restoCartDao: RestoCartDao,
    mejaDao: MejaDao, sessionManager: SessionManager, receiptService: ReceiptService,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>, customerKode: MutableState<String>, customerNama: MutableState<String>,
    namaPelayan: MutableState<String>, showFindCustomer: MutableState<Boolean>, showPaymentDialog: MutableState<Boolean>,
    showCartSheet: MutableState<Boolean>, selectedMeja: MutableState<MejaEntity?>, tipeOrder: MutableState<String>,
    snackbarHostState: SnackbarHostState, listMeja: MutableState<List<MejaEntity>>, voidTotal: MutableDoubleState,
    voidItemCount: MutableIntState, voidReason: MutableState<String>, voidTargetNoTrx: MutableState<String>,
    showVoidReasonDialog: MutableState<Boolean>, showSplitDialog: MutableState<Boolean>, showGabungDialog: MutableState<Boolean>,
    printedBillIds: MutableState<Set<String>>, pendingReprintId: MutableState<String?>,
    pendingReprintItems: MutableState<List<CartItem>>, pendingReprintTax: MutableState<TaxResult?>,
    noteTarget: MutableState<String?>, noteInput: MutableState<String>,
) {
    // Connects each button of CartPanel to a handler of this screen. Bayar closes the cart sheet
    // and opens payment without sending anything to the kitchen, while the bottom bar's button
    // sends unsent lines first.
    CartPanel(
        cartItems = currentCart(cartPerMeja, currentMejaId),
        compact = isPhoneLandscape,
        tax = tax,
        customerKode = getCustomerKode(customerKode),
        customerNama = getCustomerNama(customerNama),
        namaPelayan = getNamaPelayan(namaPelayan),
        onCustomerClick = { setShowFindCustomer(showFindCustomer, true) },
        onPelayanChange = { namaPelayanChanged(namaPelayan, it) },
        onBayar = { RestoOrderState.setShowCartSheet(showCartSheet, false); RestoOrderState.setShowPaymentDialog(showPaymentDialog, true) },
        onOrderDapur = { sendKitchenOrder(scope, cartPerMeja, currentMejaId, selectedMeja, tipeOrder, namaPelayan, restoCartDao, snackbarHostState) },
        onVoid = {
            showVoidDialog(
                tax, cartPerMeja, currentMejaId, scope, tipeOrder, selectedMeja, mejaDao, listMeja, restoCartDao, snackbarHostState,
                voidTotal, voidItemCount, voidReason, voidTargetNoTrx, showVoidReasonDialog,
            )
        },
        onSplit = { RestoOrderState.setShowSplitDialog(showSplitDialog, true) },
        onGabung = { RestoOrderState.setShowGabungDialog(showGabungDialog, true) },
        onPrintBill = {
            printBillClicked(
                printedBillIds, tax, scope, currentMejaId, tipeOrder, pendingReprintId, cartPerMeja, pendingReprintItems,
                pendingReprintTax, sessionManager, receiptService, customerNama, snackbarHostState,
            )
        },
        onUpdateQty = { kode, qtyBaru ->
            currentCart(cartPerMeja, currentMejaId).firstOrNull { it.id == kode }?.let { lama ->
                RestoOrderLogic.updateQty(cartPerMeja, currentMejaId, scope, restoCartDao, kode, qtyBaru - lama.qty)
            }
        },
        onRemoveItem = { RestoOrderLogic.removeItem(cartPerMeja, currentMejaId, scope, restoCartDao, it) },
        onEditNote = { noteTarget.value = it.namaBarang; setNoteInput(noteInput, it.catatan) },
    )
}

/** Rentang tanggal riwayat dipilih: periode jadi "Custom" lalu riwayat dimuat ulang. */
private fun onHistoryDateRangeSelected(
    historyDari: MutableState<String>, historySampai: MutableState<String>, showHistoryDateRangePicker: MutableState<Boolean>,
    scope: CoroutineScope, historyPeriod: MutableState<String>, historySearchQuery: MutableState<String>,
    historyItems: MutableState<List<RestoHistoryItem>>, snackbarHostState: SnackbarHostState, dari: String, sampai: String,
) {
    // The dates are stored and the period is set to Custom before reloading. loadHistory reads the
    // period to decide whether to use them, so changing this order would load the preset range
    // instead.
    setHistoryDari(historyDari, dari)
    setHistorySampai(historySampai, sampai)
    setShowHistoryDateRangePicker(showHistoryDateRangePicker, false)
    setHistoryPeriod(historyPeriod, "Custom")
    loadHistory(scope, historyPeriod, historyDari, historySampai, historySearchQuery, historyItems, snackbarHostState)
}

/** Bill gabungan disimpan sebagai pembayaran tertunda, lalu dialog bayar dibuka. */
private fun onGabungBillConfirmed(
    showGabungDialog: MutableState<Boolean>, pendingGabungItems: MutableState<List<CartItem>>,
    pendingGabungSubtotal: MutableDoubleState, pendingGabungPajakDaerah: MutableDoubleState,
    pendingGabungService: MutableDoubleState, pendingGabungPpn: MutableDoubleState, pendingGabungTotal: MutableDoubleState,
    pendingGabungSelectedIds: MutableState<Set<String>>, showPaymentDialog: MutableState<Boolean>,
    items: List<CartItem>, sub: Double, pajakDaerah: Double, service: Double, ppn: Double, total: Double, selectedIds: Set<String>,
) {
    // Every figure from the merge dialog is stored before payment opens, because the payment
    // dialog picks the merged figures whenever the pending item list is not empty.
    RestoOrderState.setShowGabungDialog(showGabungDialog, false)
    RestoOrderState.setPendingGabungItems(pendingGabungItems, items)
    RestoOrderState.setPendingGabungSubtotal(pendingGabungSubtotal, sub)
    RestoOrderState.setPendingGabungPajakDaerah(pendingGabungPajakDaerah, pajakDaerah)
    RestoOrderState.setPendingGabungService(pendingGabungService, service)
    RestoOrderState.setPendingGabungPpn(pendingGabungPpn, ppn)
    RestoOrderState.setPendingGabungTotal(pendingGabungTotal, total)
    RestoOrderState.setPendingGabungSelectedIds(pendingGabungSelectedIds, selectedIds)
    RestoOrderState.setShowPaymentDialog(showPaymentDialog, true)
}

/**
 * Split bill: baris terpilih dicetak sebagai bill tersendiri atas nama [billName] (pajak dari
 * [taxConfig]); keranjang meja tetap utuh dan dibayar seperti biasa, jadi tidak ada yang tercatat dua kali.
 */
private fun onSplitBillConfirmed(
    scope: CoroutineScope, showSplitDialog: MutableState<Boolean>, taxConfig: MutableState<RestoTaxConfig>,
    selectedMeja: MutableState<MejaEntity?>, namaPelayan: MutableState<String>, snackbarHostState: SnackbarHostState,
    billName: String, items: List<CartItem>, total: Double,
) {
    // Tax is recomputed from the current configuration over only the chosen lines. The bill is
    // printed in a coroutine with its own ReceiptService and a temporary state holding billName as
    // the customer. The success message shows the total the split dialog passed in.
    RestoOrderState.setShowSplitDialog(showSplitDialog, false)
    val tax = RestoOrderState.getTaxConfig(taxConfig).hitung(items.sumOf { it.harga * it.qty })
    scope.launch {
        runCatching { printRestoBill(SessionManager.getInstance(), ReceiptService(), mutableStateOf(billName), items, tax) }
            .onSuccess { snackbarHostState.showSnackbar("Bill $billName dicetak: ${formatCurrency(total)}") }
            .onFailure { snackbarHostState.showSnackbar("Gagal cetak split: ${it.message}") }
    }
}

/** Pelanggan dipilih dari pencarian. */
private fun onCustomerSelected(
    customerKode: MutableState<String>, customerNama: MutableState<String>, showFindCustomer: MutableState<Boolean>,
    customer: CustomerModel,
) {
    // Stores the chosen customer's code and name and closes the search modal. The values stay
    // until the next successful payment resets them.
    setCustomerKode(customerKode, customer.kode)
    setCustomerNama(customerNama, customer.nama)
    setShowFindCustomer(showFindCustomer, false)
}

/**
 * Bayar: pesanan disimpan lewat [RestoOrderAction.saveOrder] (nota penjualan, stok berkurang di
 * lokasi), struk dicetak, lalu keranjang yang dibayar (termasuk yang digabung) dikosongkan.
 * [discAkhir] mengurangi total; [cashAmount]/[cardAmount] = bagian tunai dan kartu.
 */
private fun onPaymentConfirmed(
    scope: CoroutineScope, showPaymentDialog: MutableState<Boolean>, isGabung: Boolean, items: List<CartItem>,
    subtotal: Double, pajakDaerah: Double, service: Double, ppn: Double, total: Double,
    selectedMeja: MutableState<MejaEntity?>, tipeOrder: MutableState<String>, namaPelayan: MutableState<String>,
    customerKode: MutableState<String>, taxCalc: TaxResult, mejaDao: MejaDao, printedBillIds: MutableState<Set<String>>,
    currentMejaId: String, snackbarHostState: SnackbarHostState, snackbarLevel: MutableState<ToastLevel>,
    sessionManager: SessionManager, receiptService: ReceiptService, customerNama: MutableState<String>,
    listMeja: MutableState<List<MejaEntity>>, pendingGabungSelectedIds: MutableState<Set<String>>,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>, pendingGabungItems: MutableState<List<CartItem>>,
    restoCartDao: RestoCartDao, pendingReprintId: MutableState<String?>, pendingReprintItems: MutableState<List<CartItem>>,
    pendingReprintTax: MutableState<TaxResult?>, metodeBayar: String, jumlahBayar: Double, namaBank: String?,
    noReferensi: String?, discAkhir: Double, cashAmount: Double, cardAmount: Double,
) {
    // The dialog closes before saving, so a second confirm cannot start a second save while this
    // one runs.
    RestoOrderState.setShowPaymentDialog(showPaymentDialog, false)
    // The final discount is taken off the total. For example, a total of 110000 with a discount of
    // 10000 gives 100000, which is saved and printed as the grand total.
    val grandTotal = total - discAkhir
    // A table is sent to saveOrder only for dine-in. Other order types are saved with a null
    // table.
    val dineIn = getTipeOrder(tipeOrder) == "DINE_IN"
    scope.launch {
        RestoOrderAction.saveOrder(
            cartItems = items, meja = if (dineIn) getSelectedMeja(selectedMeja) else null, tipeOrder = getTipeOrder(tipeOrder),
            namaPelayan = getNamaPelayan(namaPelayan), subtotal = subtotal, pajakDaerah = pajakDaerah, service = service, ppn = ppn,
            grandTotal = grandTotal, metodeBayar = metodeBayar, jumlahBayar = jumlahBayar, bank = namaBank, noKartu = noReferensi,
            customer = getCustomerKode(customerKode).ifBlank { null }, discAkhir = discAkhir,
            cashAmount = cashAmount, cardAmount = cardAmount,
        ).onSuccess { (noTrx, _) ->
            val kembali = if (cashAmount > 0) maxOf(0.0, cashAmount - grandTotal) else 0.0
            // The receipt uses the amounts that were charged, with the discounted total as its
            // grand total, and the transaction number returned by saveOrder.
            printPaidRestoBill(
                sessionManager, receiptService, customerNama, items, TaxResult(subtotal, pajakDaerah, service, ppn, grandTotal),
                noTrx, metodeBayar, cashAmount, cardAmount, kembali,
            )
            // A merged payment empties the selected carts plus the current one. A normal payment
            // empties only the current cart. Each of those ids is then written as KOSONG.
            val dibayar = if (isGabung) RestoOrderState.getPendingGabungSelectedIds(pendingGabungSelectedIds) + currentMejaId else setOf(currentMejaId)
            dibayar.forEach { updateCart(cartPerMeja, it, scope, restoCartDao, emptyList()); mejaDao.updateStatus(it, "KOSONG") }
            // Dropping the printed flag lets the next order on this table print its bill without
            // the reprint question.
            printedBillIds.value = printedBillIds.value - currentPrintId(currentMejaId, tipeOrder)
            // The pending merged bill and any pending reprint are cleared, so the next payment
            // dialog goes back to the current cart.
            RestoOrderState.setPendingGabungItems(pendingGabungItems, emptyList())
            RestoOrderState.setPendingGabungSelectedIds(pendingGabungSelectedIds, emptySet())
            setPendingReprintId(pendingReprintId, null)
            setPendingReprintItems(pendingReprintItems, emptyList())
            setPendingReprintTax(pendingReprintTax, null)
            setCustomerKode(customerKode, "")
            setCustomerNama(customerNama, "UMUM")
            // The table list is read again after the status writes above, so the bars show the
            // freed tables.
            setListMeja(listMeja, mejaDao.selectAll())
            setSnackbarLevel(snackbarLevel, ToastLevel.Success)
            snackbarHostState.showSnackbar("Pembayaran tersimpan: $noTrx")
        }.onFailure {
            // On failure the carts, customer and pending state are left unchanged, so the payment
            // can be tried again.
            setSnackbarLevel(snackbarLevel, ToastLevel.Danger)
            snackbarHostState.showSnackbar("Gagal menyimpan pembayaran: ${it.message}")
        }
    }
}
