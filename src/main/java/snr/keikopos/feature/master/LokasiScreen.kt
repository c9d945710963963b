/*
 * Compose screen for keeping lokasi records: a form to add, edit or delete a kode/nama entry, next
 * to a searchable and sortable list. LokasiScreen owns every piece of state as remembered holders,
 * along with the suspend actions that read and write them: load, save, delete, stock count and
 * kode lookup. It passes the holders to LokasiContent, which unwraps them into plain values and
 * setter lambdas for LokasiScreenContent. On wide screens the list sits beside the form. On narrow
 * screens it opens in a bottom sheet, and stateLewat rewraps values and setters as MutableState so
 * the holder-based LokasiListSection serves both cases. A LaunchedEffect alone derives
 * filteredLokasi from the loaded list, the search text and the sort settings, and every successful
 * write ends by reloading the list.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import cafe.adriel.voyager.navigator.LocalNavigator
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.LaunchedEffectIsyarat
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.LokasiModel
import snr.keikopos.services.TenantLimitService
import snr.keikopos.util.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.SnackbarData
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.toProperCase
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.SnackbarHost
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.delay
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Snackbar

/**
 * Root composable of the screen; onBack is reached from three places: the back handler, the top
 * bar back button and the Escape/Back keys.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LokasiScreen(
    onBack: () -> Unit
) {
    // Scope tied to this composition; snackbars and actions launched in it are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val isWideScreen by AppViewportState.isWideScreenState
    val snackbarHostState = remember { SnackbarHostState() }
    // The snackbar content reads this level when it renders, so each action assigns it before
    // calling showSnackbar; it is one shared value for every message.
    val toastLevelState = remember { mutableStateOf(ToastLevel.Info) }; var toastLevel by toastLevelState
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    // Keyed on onBack, so BackHandler receives the same lambda until onBack itself changes.
    val backAction = remember(onBack) { { onBack() } }

    BackHandler(onBack = backAction)

    // The repository is read from the switcher on each composition; loadData, saveLokasi and
    // deleteLokasi are keyed on it and are rebuilt when it changes.
    val lokasiRepo = repositorySwitcher.lokasiRepository

    // Full list as last loaded from the repository; the filter effect and the delete guard (more
    // than one entry) both read it.
    var listLokasi by remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    // Written only by the LaunchedEffect below; the holder is passed down so list composables read
    // the derived result.
    val filteredLokasiState = remember { mutableStateOf<List<LokasiModel>>(emptyList()) }; var filteredLokasi by filteredLokasiState
    val searchTextState = remember { mutableStateOf("") }; var searchText by searchTextState
    // The filter effect sorts by nama only when this is exactly "nama"; any other value sorts by
    // kode.
    val urutKeyState = remember { mutableStateOf("kode") }; var urutKey by urutKeyState
    val urutNaikState = remember { mutableStateOf(true) }; var urutNaik by urutNaikState

    // Working copy shown in the form; LokasiModel("", "") is the empty new-entry state that save,
    // delete and the reset paths restore.
    val lokasiItemState = remember { mutableStateOf(LokasiModel("", "")) }; var lokasiItem by lokasiItemState
    // Decides whether save keeps lokasiItem.id or makes a new UUID, whether the tenant limit check
    // runs, and whether delete does anything.
    val isEditState = remember { mutableStateOf(false) }; var isEdit by isEditState
    // Id of the record loaded into the form, or null for a new entry; enterKodeLokasi passes it to
    // lokasiUntukKode.
    val idLokasiFormState = remember { mutableStateOf<String?>(null) }; var idLokasiForm by idLokasiFormState

    val showListDialogState = remember { mutableStateOf(false) }; var showListDialog by showListDialogState
    val showDeleteConfirmState = remember { mutableStateOf(false) }; var showDeleteConfirm by showDeleteConfirmState
    // Filled by hitungStokLokasi just before the delete confirmation opens, so the dialog text
    // shows the count from the moment of the press.
    val jumlahStokLokasiState = remember { mutableStateOf(0) }; var jumlahStokLokasi by jumlahStokLokasiState

    // skipPartiallyExpanded makes the list sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val showUpgradeDialogState = remember { mutableStateOf(false) }; var showUpgradeDialog by showUpgradeDialogState
    val upgradeMessageState = remember { mutableStateOf<String?>(null) }; var upgradeMessage by upgradeMessageState

    // The kode field takes focus on start and after save, delete or reset; its IME Next action
    // moves focus to the nama field.
    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    // Keyed on the repository. On failure the error is printed and listLokasi keeps its previous
    // contents, so the list stays as it was instead of clearing.
    val loadData = remember(lokasiRepo) {
        suspend {
            try {
                listLokasi = lokasiRepo.getLokasiList()
            } catch (e: Exception) {
                println("Error loading Lokasi: ${e.message}")
            }
        }
    }

    // Restarts whenever one of the four keys changes and cancels the previous run. Example: search
    // "ja" over [A01 Jakarta, B02 Bandung] keeps only A01 through a case-insensitive nama match,
    // and with urutNaik false the result is then reversed.
    LaunchedEffect(searchText, listLokasi, urutKey, urutNaik) {
        val tersaring = if (searchText.isBlank()) {
            listLokasi
        } else {
            listLokasi.filter {
                // Kode always takes part in the match; a null nama never matches because the safe
                // call yields null, which is not true.
                it.kode.contains(searchText, ignoreCase = true) ||
                    (it.nama?.contains(searchText, ignoreCase = true) == true)
            }
        }

        // sortedBy is stable and puts null names before non-null ones when sorting by nama.
        val hasil = if (urutKey == "nama") {
            tersaring.sortedBy { lokasi -> lokasi.nama }
        } else {
            tersaring.sortedBy { lokasi -> lokasi.kode }
        }

        // Descending order is the ascending result reversed, so items with equal keys also swap
        // their relative order.
        filteredLokasi = if (urutNaik) hasil else hasil.reversed()
    }

    // The lambda reads lokasiItem and isEdit through their delegated state when it runs, so its
    // remember keys do not need to include them.
    val saveLokasi = remember(sessionManager, lokasiRepo, scope, loadData) {
        suspend suspend@{
            try {
                // The session check comes first; a null or empty userId stops the save before any
                // repository call.
                if (sessionManager.userId.isNullOrEmpty()) {
                    toastLevel = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Sesi tidak valid")
                    return@suspend
                }
                // A kode that is empty or only whitespace is rejected here; the kode itself is
                // saved untrimmed.
                if (lokasiItem.kode.isBlank()) {
                    toastLevel = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Kode tidak boleh kosong")
                    return@suspend
                }

                // The limit check applies to new entries only. It counts with a fresh
                // getLokasiList rather than listLokasi, so the count includes entries added since
                // the last load. Example: 3 existing entries pass 4 to isWithinLocationsLimit.
                if (!isEdit) {
                    try {
                        val limits = TenantLimitService.getLimitsFromSession()
                        val currentLocations = lokasiRepo.getLokasiList().size
                        if (!TenantLimitService.isWithinLocationsLimit(currentLocations + 1, limits)) {
                            toastLevel = ToastLevel.Warning
                            upgradeMessage = "Batas jumlah lokasi tercapai untuk paket Anda. ${TenantLimitService.describeLimits(limits)}"
                            showUpgradeDialog = true
                            return@suspend
                        }
                    } catch (e: Exception) {
                        println("Tenant location limit check failed: ${e.message}")
                    }
                }

                // A new entry gets a random UUID string, and an edit keeps its id, so saveLokasi
                // receives the same id again for the same record.
                val id = if (isEdit) lokasiItem.id else UUID.randomUUID().toString()
                lokasiRepo.saveLokasi(lokasiItem.copy(id = id))
                toastLevel = ToastLevel.Success
                // Launched rather than awaited, because showSnackbar suspends until the message is
                // dismissed; awaiting it would hold back the reset and the reload.
                scope.launch {
                    snackbarHostState.showSnackbar(if (isEdit) "Perubahan disimpan" else "Lokasi tersimpan")
                }
                // The form returns to new-entry mode before the reload, so the list refresh cannot
                // race with a still-edited form.
                isEdit = false
                idLokasiForm = null
                lokasiItem = LokasiModel("", "")
                loadData()
                // The kode field is focused only when a hardware keyboard is reported available.
                if (AppViewportState.isHardwareKeyboardAvailable) focusKode.requestFocus()
                scope.launch { withFrameNanos { } }
            } catch (e: Exception) {
                toastLevel = ToastLevel.Danger
                snackbarHostState.showSnackbar("Error Save: ${e.message}")
            }
        }
    }

    // Remembered with no keys; it reads lokasiItem at call time. It sums the stock rows matched by
    // id and by kode after trimming, dropping blanks and removing duplicates. Example: id "abc"
    // and kode " G1 " query "abc" and "G1"; an id equal to its kode is counted once.
    val hitungStokLokasi = remember {
        suspend {
            try {
                val sumberStok = DatabaseHelper.getSumberDataStok()
                listOf(lokasiItem.id, lokasiItem.kode)
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .sumOf { kodeAtauId -> sumberStok.jumlahStokLokasi(kodeAtauId) }
            } catch (e: Exception) {
                // On failure it returns 0, so the confirmation dialog then says the lokasi has no
                // stock rows.
                println("[LokasiScreen] gagal menghitung baris stok lokasi: ${e.message}")
                0
            }
        }
    }

    // Acts only in edit mode; when the form is new, nothing happens and no message appears.
    val deleteLokasi = remember(scope, lokasiRepo, loadData) {
        suspend {
            try {
                if (isEdit) {
                    // The guard uses the last loaded list: deleting is refused when one or no
                    // entries are loaded, so at least one lokasi remains.
                    if (listLokasi.size > 1) {
                        // The value returned by the repository is shown in the snackbar as the
                        // number of stock rows removed with the lokasi.
                        val jumlahStok = lokasiRepo.deleteLokasi(lokasiItem.id)
                        toastLevel = ToastLevel.Success
                        scope.launch {
                            snackbarHostState.showSnackbar("Lokasi dihapus ($jumlahStok baris stok)")
                        }
                        isEdit = false
                        idLokasiForm = null
                        lokasiItem = LokasiModel("", "")
                        loadData()
                        if (AppViewportState.isHardwareKeyboardAvailable) focusKode.requestFocus()
                        scope.launch { withFrameNanos { } }
                    } else {
                        toastLevel = ToastLevel.Warning
                        scope.launch {
                            snackbarHostState.showSnackbar("Minimal harus ada satu lokasi")
                        }
                    }
                }
            } catch (e: Exception) {
                toastLevel = ToastLevel.Danger
                scope.launch {
                    snackbarHostState.showSnackbar("Error Delete: ${e.message}")
                }
            }
        }
    }

    // Remembered without keys; writes the record, its id and edit mode through the delegated
    // state. Both list rows and kode lookup use it.
    val terapkanLokasiKeForm = remember {
        { m: LokasiModel ->
            lokasiItem = m
            idLokasiForm = m.id
            isEdit = true
        }
    }

    // Trims the kode and looks it up among the loaded records, with listLokasi wrapped in a
    // one-element list and the current form id. A hit loads that record into the form. If there is
    // no hit and kodeMasterBisaDicek accepts the kode, only idLokasiForm is cleared; lokasiItem
    // and isEdit stay unchanged.
    val enterKodeLokasi = remember {
        suspend {
            val kodeBersih = lokasiItem.kode.trim()
            val hasil = try {
                lokasiUntukKode(listOf(listLokasi), kodeBersih, idLokasiForm)
            } catch (e: Exception) {
                // A lookup error is printed and treated the same as no match.
                println("Error mencari Lokasi: ${e.message}")
                null
            }
            if (hasil != null) {
                terapkanLokasiKeForm(hasil)
            } else if (kodeMasterBisaDicek(kodeBersih)) {
                idLokasiForm = null
            }
        }
    }

    // Runs once when the screen enters composition; the load finishes before the focus step runs.
    LaunchedEffect(Unit) {
        loadData()
        // Wait one frame before focusing the kode field
        withFrameNanos { }
        if (AppViewportState.isHardwareKeyboardAvailable) focusKode.requestFocus()
    }

    // loadData is also handed to LaunchedEffectIsyarat, so reloads it starts go through the same
    // error handling and update listLokasi.
    LaunchedEffectIsyarat { loadData() }

    // May be null; it is used only to push SettingScreen from the upgrade dialog.
    val navigator = LocalNavigator.current

    // --- BottomSheet Pemilihan Lokasi ---
    if (showListDialog) {
        // Composed only while showListDialog is true; a dismiss sets the flag false, which removes
        // the sheet.
        CommonResponsiveSheet(
            true,
            onDismissRequest = { showListDialog = false },
            sheetState = sheetState,
            isDesktop = isWideScreen,
            maxHeightFraction = 0.9f
        ) {
            // Receives the same holders as the inline list, so search and sort changes made in the
            // sheet feed the same filter effect.
            LokasiSheetContent(
                showListDialogState,
                AppViewportState.isWideScreenState,
                urutKeyState,
                urutNaikState,
                searchTextState,
                filteredLokasiState,
                terapkanLokasiKeForm
            )
        }
    }

    // Only KeyDown of Escape or Back is consumed and calls onBack; every other key and every KeyUp
    // returns false so the event keeps propagating.
    val onKeyAction = remember(onBack) {
        { event: KeyEvent ->
            if (event.type == KeyEventType.KeyDown) {
                when (event.key) {
                    Key.Escape, Key.Back -> {
                        onBack()
                        true
                    }
                    else -> false
                }
            } else false
        }
    }

    // --- UI UTAMA ---
    Column(
        modifier = Modifier.fillMaxSize().onKeyEvent(onKeyAction)
    ) {
        CommonTopAppBar(
            title = "Data Lokasi",
            subtitle = "Kelola Cabang/Outlet",
            onBackClick = onBack,
            actions = { }
        )

        CommonSurfaceCard(
            modifier = Modifier.fillMaxSize()
        ) {
            // Passes holders rather than values; LokasiContent reads them, so this subtree
            // recomposes when they change.
            LokasiContent(
                snackbarHostState,
                navigator,
                AppViewportState.isWideScreenState,
                focusKode,
                scope,
                enterKodeLokasi,
                focusNama,
                saveLokasi,
                hitungStokLokasi,
                deleteLokasi,
                isEditState,
                lokasiItemState,
                showListDialogState,
                idLokasiFormState,
                jumlahStokLokasiState,
                showDeleteConfirmState,
                urutKeyState,
                urutNaikState,
                searchTextState,
                filteredLokasiState,
                terapkanLokasiKeForm,
                toastLevelState,
                showUpgradeDialogState,
                upgradeMessageState
            )
        }
    }
}

// Search and sort bar, header row and the lazy list of lokasi.
@Composable
private fun LokasiListSection(
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredLokasi: MutableState<List<LokasiModel>>,
    terapkanLokasiKeForm: (LokasiModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    // Holder-based list; the value-and-setter overload further down wraps its arguments with
    // stateLewat to call this one.
    Column(modifier = modifier) {
        // The pair keys must stay "kode" and "nama", because the filter effect checks urutKey
        // against "nama". The trailing lambda builds the search field with the modifier the bar
        // supplies.
        BarisCariUrut(
            isWideScreen = isWideScreen.value,
            kolomUrut = listOf("kode" to "Kode", "nama" to "Nama"),
            urutKey = urutKey.value, onUrutKeyChange = { urutKey.value = it },
            urutNaik = urutNaik.value, onUrutNaikChange = { urutNaik.value = it },
        ) { mod ->
            OutlinedTextField(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                modifier = mod, label = { Text("Cari") }, singleLine = true,
            )
        }

        // The header and the rows share the same weights (1 and 2) and the fixed 48dp action
        // column, so the columns line up; change them together.
        Spacer(Modifier.height(16.dp))

        // Header row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("Kode", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text("Nama", modifier = Modifier.weight(2f), fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text("Aksi", modifier = Modifier.width(48.dp), fontWeight = FontWeight.Bold, fontSize = 12.sp, textAlign = TextAlign.Center)
        }
        HorizontalDivider()

        // List lokasi
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The index is used only to decide whether a divider follows the row.
            itemsIndexed(filteredLokasi.value) { idx, item ->

                val isFormMode = !isWideScreen.value
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Tap baris: kirim data ke form
                            terapkanLokasiKeForm(item)
                            if (isFormMode) {
                                showListDialog.value = false
                            }
                        }
                        .padding(horizontal = 0.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank kode is shown as a dash so the row does not look empty.
                    Text(item.kode.ifBlank { "—" }, modifier = Modifier.weight(1f), fontSize = 12.sp)
                    Text(item.nama, modifier = Modifier.weight(2f), fontSize = 12.sp)
                    Box(modifier = Modifier.width(48.dp), contentAlignment = Alignment.Center) {
                        Row {
                            // Edit
                            IconButton(
                                onClick = {
                                    terapkanLokasiKeForm(item)
                                    if (isFormMode) showListDialog.value = false
                                },
                                modifier = Modifier.size(32.dp),
                            ) {
                                Icon(Icons.Default.Edit, contentDescription = "Edit", modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                }
                // Places a divider between rows but not after the last one; with an empty list no
                // item runs at all.
                if (idx < filteredLokasi.value.size - 1) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            }
        }
    }
}

/**
 * Launches the kode lookup and requests focus on nama at once, without waiting for the lookup; the
 * onNext handler in LokasiScreenContent waits for it and delays 100 ms.
 */
private fun KeyboardActionScope.onKodeImeAction(
    scope: CoroutineScope,
    focusNama: FocusRequester,
    enterKodeLokasi: suspend () -> Unit
) {
    scope.launch { enterKodeLokasi() }
    focusNama.requestFocus()
}

/**
 * Reads the current item so the other fields are kept, and stores nama as returned by
 * toProperCase.
 */
private fun onNamaChanged(lokasiItem: MutableState<LokasiModel>, it: String) {
    writeLokasiItem(lokasiItem, readLokasiItem(lokasiItem).copy(nama = toProperCase(it)))
}

/**
 * Starts the save in the given scope without waiting; messages come from saveLokasi itself.
 */
private fun KeyboardActionScope.onNamaDone(
    scope: CoroutineScope,
    saveLokasi: suspend () -> Unit
) {
    scope.launch { saveLokasi() }
}

/**
 * Same copy-and-write pattern as onNamaChanged, for keterangan.
 */
private fun onKeteranganChanged(lokasiItem: MutableState<LokasiModel>, it: String) {
    writeLokasiItem(lokasiItem, readLokasiItem(lokasiItem).copy(keterangan = toProperCase(it)))
}

// Clears the form back to a new, empty entry.
private fun onResetForm(
    focusKode: FocusRequester,
    isEdit: MutableState<Boolean>,
    idLokasiForm: MutableState<String?>,
    lokasiItem: MutableState<LokasiModel>,
) {
    // Same state as after a successful save: edit mode off, id null, empty model; focus moves only
    // when a hardware keyboard is available.
    setIsEdit(isEdit, false)
    setIdLokasiForm(idLokasiForm, null)
    writeLokasiItem(lokasiItem, LokasiModel("", ""))
    if (AppViewportState.isHardwareKeyboardAvailable()) {
        focusKode.requestFocus()
    }
}

/**
 * Sets the same three values as terapkanLokasiKeForm, written through the helper accessors on the
 * holders.
 */
private fun onItemSelected(
    lokasiItem: MutableState<LokasiModel>,
    idLokasiForm: MutableState<String?>,
    isEdit: MutableState<Boolean>,
    item: LokasiModel
) {
    writeLokasiItem(lokasiItem, item)
    setIdLokasiForm(idLokasiForm, item.id)
    setIsEdit(isEdit, true)
}

/**
 * Sheet body: a title row with a close button, then the holder-based list section filling the
 * remaining space.
 */
@Composable
private fun ColumnScope.rememberListDialogContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredLokasi: MutableState<List<LokasiModel>>,
    terapkanLokasiKeForm: (LokasiModel) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Daftar Lokasi", style = MaterialTheme.typography.titleLarge)
            val cancel = Icons.Default.Cancel
            // Remembered without a key, so the lambda stays bound to the holder from the first
            // composition; callers pass the same holder each time.
            val onCancel = remember { { setShowListDialog(showListDialog, false) } }
            CustomIconButton(
                icon = cancel,
                tooltip = "Tutup",
                contentDescription = "Tutup dialog daftar lokasi",
                onClick = onCancel
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        LokasiListSection(
            isWideScreen = isWideScreen,
            urutKey = urutKey,
            urutNaik = urutNaik,
            searchText = searchText,
            filteredLokasi = filteredLokasi,
            terapkanLokasiKeForm = terapkanLokasiKeForm,
            showListDialog = showListDialog,
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
private fun ToastSnackbarContent(toastLevel: MutableState<ToastLevel>, data: SnackbarData) {
    // The level is read when this composes, so it reflects the value assigned just before
    // showSnackbar.
    val level = readToastLevel(toastLevel)
    CustomToastSnackbar(data = data, level = level)
}

/**
 * Stateless form and layout: every value arrives as a parameter and every change goes out through
 * a setter lambda supplied by LokasiContent.
 */
@Composable
private fun LokasiScreenContent(
    snackbarHostState: SnackbarHostState,
    navigator: Navigator?,
    isWideScreen: Boolean,
    focusKode: FocusRequester,
    scope: CoroutineScope,
    enterKodeLokasi: suspend () -> Unit,
    focusNama: FocusRequester,
    saveLokasi: suspend () -> Unit,
    hitungStokLokasi: suspend () -> Int,
    deleteLokasi: suspend () -> Unit,
    isEdit: Boolean,
    setIsEdit: (Boolean) -> Unit,
    lokasiItem: LokasiItem,
    setLokasiItem: (LokasiItem) -> Unit,
    showListDialog: Boolean,
    setShowListDialog: (Boolean) -> Unit,
    idLokasiForm: String,
    setIdLokasiForm: (String) -> Unit,
    jumlahStokLokasi: Int,
    setJumlahStokLokasi: (Int) -> Unit,
    showDeleteConfirm: Boolean,
    setShowDeleteConfirm: (Boolean) -> Unit,
    urutKey: String,
    setUrutKey: (String) -> Unit,
    urutNaik: Boolean,
    setUrutNaik: (Boolean) -> Unit,
    searchText: String,
    setSearchText: (String) -> Unit,
    filteredLokasi: List<LokasiItem>,
    terapkanLokasiKeForm: (LokasiItem) -> Unit,
    toastLevel: String,
    showUpgradeDialog: Boolean,
    setShowUpgradeDialog: (Boolean) -> Unit,
    upgradeMessage: String?,
    setUpgradeMessage: (String?) -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val scrollState = rememberScrollState()
            // The form takes 0.4 of the width on wide screens beside the 0.6 list, or the full
            // width on narrow ones.
            Column(
                modifier = Modifier
                    .weight(if (isWideScreen) 0.4f else 1f)
                    .fillMaxHeight()
                    .verticalScroll(scrollState)
                    .imePadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val title = if (isEdit) "Edit Lokasi" else "Tambah Lokasi Baru"
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 16.dp)
                )

                // Input Kode
                CustomInput(
                    value = lokasiItem.kode,
                    onValueChange = { kode ->
                        setLokasiItem(lokasiItem.copy(kode = kode))
                    },
                    label = "Kode",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusKode)
                        .onKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown && event.key == Key.F2) {
                                setShowListDialog(true)
                                true
                            } else {
                                false
                            }
                        },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(
                        onNext = {
                            scope.launch {
                                // The lookup is awaited and followed by a 100 ms delay before nama
                                // takes focus, so a record found by kode is already in the form
                                // when focus moves.
                                enterKodeLokasi()
                                delay(100)
                                focusNama.requestFocus()
                            }
                        }
                    ),
                    placeholder = "Kode unik lokasi"
                )
                Spacer(Modifier.height(CommonUiDimens.FieldVerticalSpacing))
                // Input Nama
                CustomInput(
                    value = lokasiItem.nama ?: "",
                    onValueChange = { nama ->
                        setLokasiItem(lokasiItem.copy(nama = nama))
                    },
                    label = "Nama Lokasi",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusNama),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            scope.launch {
                                // IME Done on nama saves with the same action as the save button.
                                saveLokasi()
                            }
                        }
                    ),
                    placeholder = "Nama lokasi atau cabang"
                )

                Spacer(modifier = Modifier.height(24.dp))
                // Tombol Simpan & Batal
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Label and icon follow isEdit, matching saveLokasi, which keeps the id in
                    // edit mode.
                    val saveText = if (isEdit) "UPDATE" else "SIMPAN"
                    val saveIcon = if (isEdit) Icons.Default.Edit else Icons.Outlined.CheckCircle

                    CustomButton(
                        text = saveText,
                        onClick = {
                            scope.launch {
                                saveLokasi()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        icon = saveIcon,
                        tooltipText = "Simpan data lokasi ke database"
                    )

                    // Resets to an empty new entry through the setters and focuses kode without
                    // checking for a hardware keyboard.
                    CustomButton(
                        text = "BATAL",
                        onClick = {
                            setIsEdit(false)
                            setIdLokasiForm("")
                            setLokasiItem(LokasiItem(kode = "", nama = ""))
                            focusKode.requestFocus()
                        },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        contentColor = MaterialTheme.colorScheme.error,
                        tooltipText = "Batalkan dan reset form",
                        variant = CustomButtonVariant.Neutral
                    )
                }

                // Tombol Hapus
                if (isEdit) {
                    Spacer(modifier = Modifier.height(CommonUiDimens.FieldVerticalSpacing))
                    CustomButton(
                        text = "HAPUS",
                        onClick = {
                            scope.launch {
                                // The stock count is awaited before the dialog opens, so the
                                // dialog never shows the count of a previous lokasi.
                                setJumlahStokLokasi(hitungStokLokasi())
                                setShowDeleteConfirm(true)
                            }
                        },
                        icon = Icons.Default.Delete,
                        contentColor = MaterialTheme.colorScheme.error,
                        modifier = Modifier.fillMaxWidth(),
                        tooltipText = "Hapus data lokasi dari database",
                        variant = CustomButtonVariant.Danger
                    )
                }

                // ---- Modal konfirmasi hapus ----
                if (showDeleteConfirm) {
                    // The body depends on the count. Example: 5 gives "5 baris stok di lokasi ini
                    // akan dibersihkan …", while 0 gives the sentence saying there are no stock
                    // rows.
                    val dialogBody = buildString {
                        append("Yakin ingin menghapus lokasi ini?")
                        append("\n\n")
                        if (jumlahStokLokasi > 0) {
                            append("$jumlahStokLokasi baris stok di lokasi ini akan dibersihkan ")
                            append("(hilang dari Laporan Stok & Lembar Perhitungan Stok) ")
                            append("dan ikut tersinkron ke semua perangkat.")
                        } else {
                            append("Lokasi ini tidak punya baris stok.")
                        }
                    }
                    // The primary button launches the delete and closes the dialog at once; the
                    // outcome appears only as a snackbar.
                    CustomDialog(
                        title = "Hapus Lokasi?",
                        body = dialogBody,
                        onPrimaryClick = {
                            scope.launch { deleteLokasi() }
                            setShowDeleteConfirm(false)
                        },
                        onSecondaryClick = { setShowDeleteConfirm(false) },
                        primaryButtonText = "HAPUS",
                        secondaryButtonText = "BATAL",
                        buttonCount = 2,
                        type = DialogType.QUESTION
                    )
                }

                // Tombol Lihat Daftar Lokasi jika sempit
                if (!isWideScreen) {
                    Spacer(modifier = Modifier.height(16.dp))
                    CustomButton(
                        text = "DAFTAR LOKASI",
                        onClick = { setShowListDialog(true) },
                        icon = Icons.AutoMirrored.Filled.List,
                        contentColor = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.fillMaxWidth(),
                        tooltipText = "Tampilkan daftar semua lokasi"
                    )
                }
            }

            // List pada layar lebar
            if (isWideScreen) {
                Spacer(modifier = Modifier.width(32.dp))
                // The value-and-setter overload, which rewraps these values with stateLewat for
                // the holder-based section.
                LokasiListSection(
                    isWideScreen = isWideScreen,
                    urutKey = urutKey,
                    setUrutKey = setUrutKey,
                    urutNaik = urutNaik,
                    setUrutNaik = setUrutNaik,
                    searchText = searchText,
                    setSearchText = setSearchText,
                    filteredLokasi = filteredLokasi,
                    onRowClick = terapkanLokasiKeForm,
                    showListDialog = showListDialog,
                    setShowListDialog = setShowListDialog,
                    modifier = Modifier
                        .weight(0.6f)
                        .fillMaxHeight()
                )
            }
        }

        // Drawn last in the Box, so the snackbar sits above the form and the list at the bottom
        // centre.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
        ) { data ->
            val snackbarBg = when (toastLevel) {
                "success" -> Color(0xFF043D04)
                "error" -> Color(0xFF8B0000)
                "warning" -> Color(0xFFFF8F00)
                "info" -> Color(0xFF00008B)
                else -> snackbarBackgroundColor(data)
            }

            // The strings come from the mapping in LokasiContent; the else branches apply only to
            // strings outside the four handled here.
            val snackbarFg = when (toastLevel) {
                "warning" -> Color(0xFF111111)
                "success", "error", "info" -> Color.White
                else -> snackbarTextColor(data)
            }
            CustomSnackbar(
                data = data,
                backgroundColor = snackbarBg,
                contentColor = snackbarFg
            )
        }

        // Upgrade dialog when the package limit is reached
        if (showUpgradeDialog) {
            // All three buttons close the dialog and clear the message; only the primary one also
            // tries to open SettingScreen.
            CustomDialog(
                title = "Batas Paket Tercapai",
                body = upgradeMessage ?: "Batas paket tercapai untuk paket Anda.",
                onPrimaryClick = {
                    try {
                        navigator?.push(SettingScreen())
                    } catch (e: Exception) {
                        // navigation failure is ignored; the dialog still closes
                    }
                    setShowUpgradeDialog(false)
                    setUpgradeMessage(null)
                },
                onSecondaryClick = {
                    setShowUpgradeDialog(false)
                    setUpgradeMessage(null)
                },
                onCloseClick = {
                    setShowUpgradeDialog(false)
                    setUpgradeMessage(null)
                },
                primaryButtonText = "Upgrade",
                secondaryButtonText = "Tutup",
                closeButtonText = "Batal"
            )
        }
    }

}

// Callbacks and helpers for the lokasi list section: the urut key, urut direction and
// search text updates, the search field, and the list items.
private fun lokasiUrutKeyChanged(
    urutKey: MutableState<String>,
    it: String
) { urutKey.value = it }

/**
 * Holder setters used as list callbacks; writing the sort or search values makes the filter effect
 * run again.
 */
private fun lokasiUrutNaikChanged(
    urutNaik: MutableState<Boolean>,
    it: Boolean
) { urutNaik.value = it }

private fun lokasiSearchTextChanged(
    searchText: MutableState<String>,
    it: String
) {
    searchText.value = it
}

/**
 * The search input as a CustomInput; each change goes through lokasiSearchTextChanged into the
 * holder the filter effect watches.
 */
@Composable
private fun LokasiSearchField(
    searchText: MutableState<String>,
    mod: Modifier,
) {
    val s = searchText.value
    CustomInput(
        value = s,
        onValueChange = { lokasiSearchTextChanged(searchText, it) },
        label = "Cari Daftar Lokasi",
        mod = mod,
        placeholder = "Kode atau nama...",
        leadingIcon = {
            Icon(
                Icons.Default.Search,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.outline
            )
        },
        contentDescription = "Cari lokasi berdasarkan kode atau nama",
    )
}

/**
 * Emits one row per filtered lokasi, or a single LokasiEmptyState item when the filtered list is
 * empty, so an empty search shows a message instead of a blank list.
 */
private fun LazyListScope.lokasiListItems(
    filteredLokasi: MutableState<List<LokasiModel>>,
    isWideScreen: State<Boolean>,
    terapkanLokasiKeForm: (LokasiModel) -> Unit,
    showListDialog: MutableState<Boolean>,
) {
    items(filteredLokasi.value) { lokasi ->
        LokasiItemsContent(
            lokasi,
            isWideScreen,
            terapkanLokasiKeForm,
            showListDialog
        )
    }
    if (filteredLokasi.value.isEmpty()) {
        item { LokasiEmptyState() }
    }
}

// ---- Bagian layar yang dipanggil di atas (lembar daftar, isi layar, baris daftar) ----

/** Baris form lokasi; bentuk lain [LokasiModel] yang dipakai isi layar. */
private typealias LokasiItem = LokasiModel

/** Isi lembar daftar lokasi. */
@Composable
private fun ColumnScope.LokasiSheetContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredLokasi: MutableState<List<LokasiModel>>,
    terapkanLokasiKeForm: (LokasiModel) -> Unit,
) = rememberListDialogContent(showListDialog, isWideScreen, urutKey, urutNaik, searchText, filteredLokasi, terapkanLokasiKeForm)

/** Isi layar lokasi: menyerahkan nilai tiap state beserta penulisnya ke [LokasiScreenContent]. */
@Composable
private fun LokasiContent(
    snackbarHostState: SnackbarHostState,
    navigator: Navigator?,
    isWideScreen: State<Boolean>,
    focusKode: FocusRequester,
    scope: CoroutineScope,
    enterKodeLokasi: suspend () -> Unit,
    focusNama: FocusRequester,
    saveLokasi: suspend () -> Unit,
    hitungStokLokasi: suspend () -> Int,
    deleteLokasi: suspend () -> Any,
    isEdit: MutableState<Boolean>,
    lokasiItem: MutableState<LokasiModel>,
    showListDialog: MutableState<Boolean>,
    idLokasiForm: MutableState<String?>,
    jumlahStokLokasi: MutableState<Int>,
    showDeleteConfirm: MutableState<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredLokasi: MutableState<List<LokasiModel>>,
    terapkanLokasiKeForm: (LokasiModel) -> Unit,
    toastLevel: MutableState<ToastLevel>,
    showUpgradeDialog: MutableState<Boolean>,
    upgradeMessage: MutableState<String?>,
) = LokasiScreenContent(
    snackbarHostState, navigator, isWideScreen.value, focusKode, scope, enterKodeLokasi, focusNama, saveLokasi,
    hitungStokLokasi, { deleteLokasi() },
    isEdit.value, { isEdit.value = it },
    lokasiItem.value, { lokasiItem.value = it },
    showListDialog.value, { showListDialog.value = it },
    idLokasiForm.value.orEmpty(), { idLokasiForm.value = it },
    jumlahStokLokasi.value, { jumlahStokLokasi.value = it },
    showDeleteConfirm.value, { showDeleteConfirm.value = it },
    urutKey.value, { urutKey.value = it },
    urutNaik.value, { urutNaik.value = it },
    searchText.value, { searchText.value = it },
    filteredLokasi.value, terapkanLokasiKeForm,
    when (toastLevel.value) {
        // The when has no else branch, so every ToastLevel case must map here; the strings must
        // match the branches in the snackbar colour selection.
        ToastLevel.Success -> "success"
        ToastLevel.Danger -> "error"
        ToastLevel.Warning -> "warning"
        ToastLevel.Info -> "info"
    },
    showUpgradeDialog.value, { showUpgradeDialog.value = it },
    upgradeMessage.value, { upgradeMessage.value = it },
)

/** State yang membaca [nilai] dan menulis lewat [ubah], untuk bagian yang menerima MutableState. */
private fun <T> stateLewat(nilai: T, ubah: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    // The getter returns the value captured at creation, not a live read, and the setter only
    // forwards to ubah. A read right after a write still sees the old value until recomposition
    // builds a new wrapper.
    override var value: T
        get() = nilai
        set(v) = ubah(v)
    // Destructuring yields the captured value and the setter, matching the value/setter pair the
    // wrapper was built from.
    override fun component1(): T = nilai
    override fun component2(): (T) -> Unit = ubah
}

/** Daftar lokasi dari nilai dan penulisnya; baris yang diklik diserahkan ke [onRowClick]. */
@Composable
private fun LokasiListSection(
    isWideScreen: Boolean,
    urutKey: String,
    setUrutKey: (String) -> Unit,
    urutNaik: Boolean,
    setUrutNaik: (Boolean) -> Unit,
    searchText: String,
    setSearchText: (String) -> Unit,
    filteredLokasi: List<LokasiModel>,
    onRowClick: (LokasiModel) -> Unit,
    showListDialog: Boolean,
    setShowListDialog: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) = LokasiListSection(
    stateLewat(isWideScreen) {}, stateLewat(urutKey, setUrutKey), stateLewat(urutNaik, setUrutNaik),
    stateLewat(searchText, setSearchText), stateLewat(filteredLokasi) {}, onRowClick,
    stateLewat(showListDialog, setShowListDialog), modifier,
)

/** Warna latar snackbar untuk tingkat yang tak dikenal. */
@Composable
private fun snackbarBackgroundColor(data: SnackbarData): Color = MaterialTheme.colorScheme.inverseSurface

/**
 * Theme fallback for the text colour, paired with snackbarBackgroundColor.
 */
@Composable
private fun snackbarTextColor(data: SnackbarData): Color = MaterialTheme.colorScheme.inverseOnSurface

/**
 * Passes the chosen colours to a Material3 Snackbar that shows the data's message.
 */
@Composable
private fun CustomSnackbar(data: SnackbarData, backgroundColor: Color, contentColor: Color) =
    Snackbar(data, containerColor = backgroundColor, contentColor = contentColor)

/**
 * Thin accessors used by the form helpers above, so each holder is read and written in one place.
 */
private fun readLokasiItem(lokasiItem: MutableState<LokasiModel>): LokasiModel = lokasiItem.value
private fun writeLokasiItem(lokasiItem: MutableState<LokasiModel>, value: LokasiModel) { lokasiItem.value = value }
private fun setIsEdit(isEdit: MutableState<Boolean>, value: Boolean) { isEdit.value = value }
private fun setIdLokasiForm(idLokasiForm: MutableState<String?>, value: String?) { idLokasiForm.value = value }
private fun readToastLevel(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value

/** Satu baris daftar lokasi: kode dan nama; klik memuat lokasi itu ke form. */
@Composable
private fun LokasiItemsContent(
    lokasi: LokasiModel,
    isWideScreen: State<Boolean>,
    terapkanLokasiKeForm: (LokasiModel) -> Unit,
    showListDialog: MutableState<Boolean>,
) {
    // The click handler comes from LokasiItemClickAction built from the same inputs; unlike
    // LokasiListSection rows, this row has no edit button and no dash for a blank kode.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = LokasiItemClickAction(terapkanLokasiKeForm, lokasi, isWideScreen, showListDialog))
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(lokasi.kode, Modifier.weight(1f))
        Text(lokasi.nama, Modifier.weight(2f))
    }
}

@Composable
private fun LokasiEmptyState() {
    // Shown by lokasiListItems when the filtered list is empty, whether because nothing is loaded
    // or because the search matched nothing.
    Text("Belum ada lokasi.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
