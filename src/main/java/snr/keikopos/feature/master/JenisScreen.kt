/*
 * Builds the Compose screen for managing jenis records: a form for kode and nama, plus a sortable,
 * searchable list. On wide screens the list sits beside the form; on narrow ones it opens in a
 * sheet. All state lives in remembered MutableState values inside JenisScreen and is passed by
 * reference to the helper composables, which read and write it directly. Data flows from jenisRepo
 * through loadData into listJenis, and a LaunchedEffect filters and sorts it into filteredJenis
 * for the list. Save and delete are suspend lambdas that write to the repository, reset the form,
 * reload the list and report through one snackbar coloured by toastLevel.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.LaunchedEffectIsyarat
import snr.keikopos.models.JenisModel
import snr.keikopos.util.BackHandler
import snr.keikopos.util.DateTimeUtils
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.SnackbarData
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.toProperCase
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import snr.keikopos.global.CustomInput
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.CircularProgressIndicator
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonEmptyStateCard
import snr.keikopos.global.CommonFilterChip
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.kirimIsyarat
import androidx.compose.material3.ExperimentalMaterial3Api

/**
 * Layar master "Jenis": daftar, pencarian, urutan, simpan dan hapus jenis barang.
 * Bila [embedded] bernilai true, hanya isi form yang ditampilkan tanpa app bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JenisScreen(
    onBack: () -> Unit,
    onResult: ((JenisModel) -> Unit)? = null,
    embedded: Boolean = false,
) {
    // Coroutine scope tied to this composable's lifetime, used to launch saves, deletes and
    // snackbar notices from click and keyboard callbacks.
    val scope = rememberCoroutineScope()
    val isWideScreen = AppViewportState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Severity used by ToastSnackbarContent to style the next snackbar; each branch sets it before
    // showing its message, so the colour matches the text.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current

    // Routes the platform back gesture to the same onBack used by the app bar and the Escape key.
    BackHandler(onBack = { onBack() })

    val jenisRepo = repositorySwitcher.jenisRepository
    // Full list as last loaded from the repository; only loadData replaces it, and the list UI
    // never reads it directly.
    val listJenis = remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    // Derived view of listJenis after search and sort; it is the list that JenisListSection
    // renders.
    val filteredJenis = remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    // Sort column key; "kode" and "created" are matched by name in the sort below, and any other
    // value sorts by nama.
    val urutKey = remember { mutableStateOf("nama") }
    val urutNaik = remember { mutableStateOf(true) }

    // The jenis being edited in the form; an empty JenisModel("", "") is the blank-form value, and
    // every reset writes this same value back.
    val jenisItem = remember { mutableStateOf(JenisModel("", "")) }
    // True when the form holds an existing entry. It switches the title and button labels, shows
    // HAPUS, keeps id and created on save, and lets delete act at all.
    val isEdit = remember { mutableStateOf(false) }
    // Id of the entry loaded into the form, or null for a new entry; set together with isEdit when
    // an entry is applied.
    val idJenisForm = remember { mutableStateOf<String?>(null) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // Controls the list sheet on narrow screens; opened by the search icon in the kode field.
    val showListDialog = remember { mutableStateOf(false) }

    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    // Keyed on jenisRepo, so switching repositories yields a loader bound to the new one. A failed
    // load only prints the message and leaves listJenis unchanged, so the list keeps its previous
    // contents.
    val loadData = remember(jenisRepo) {
        suspend {
            try {
                val data = jenisRepo.getJenisList()
                listJenis.value = data
            } catch (e: Exception) {
                println("Error loading Jenis: ${e.message}")
            }
        }
    }
    // Restarts whenever the search text, loaded list, sort key or direction changes, and
    // recomputes filteredJenis from scratch each time.
    LaunchedEffect(
        searchText.value,
        listJenis.value,
        urutKey.value,
        urutNaik.value,
    ) {
        // Search matches kode or nama as a case-insensitive substring; a blank search keeps
        // everything. Example: "ba" keeps kode "BAJU" and nama "Bahan", but not kode "A01" with
        // nama "Alat".
        val search = searchText.value
        val list = listJenis.value
        val sourceFiltered = if (search.isBlank()) list
        else list.filter { j -> j.kode.contains(search, ignoreCase = true) || (j.nama?.contains(search, ignoreCase = true) == true) }
        // "kode" sorts by kode, "created" by created time; any other key sorts by nama. A null nama
        // sorts before every name when ascending.
        val sourceSorted = when (urutKey.value) {
            "kode" -> sourceFiltered.sortedBy { it.kode }
            "created" -> sourceFiltered.sortedBy { it.created }
            else -> sourceFiltered.sortedBy { it.nama }
        }
        // Descending order is the ascending result reversed, so with nama sorting a null nama
        // moves from first to last.
        val res = if (urutNaik.value) sourceSorted else sourceSorted.reversed()
        filteredJenis.value = res
    }

    // Validates, saves, then resets the form. The session check runs before the blank-kode check,
    // and either failure shows a warning and returns without touching the repository. Because
    // showSnackbar suspends until the message is dismissed, those early returns finish only after
    // the snackbar goes away.
    val saveJenis = remember(sessionManager, jenisRepo, scope, loadData, onResult) {
        suspend suspend@{
            try {
                val uid = sessionManager.getUserId()
                if (uid.isNullOrEmpty()) {
                    toastLevel.value = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Sesi tidak valid")
                    return@suspend
                }
                if (jenisItem.value.kode.isBlank()) {
                    toastLevel.value = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Kode tidak boleh kosong")
                    return@suspend
                }
                val now = DateTimeUtils.getCurrentDateTimeString()
                val current = jenisItem.value
                // Edit mode keeps the loaded id and created time; a new entry gets a random UUID
                // and created = now. In both cases updated = now, so a fresh entry has created
                // equal to updated.
                val targetId = if (isEdit.value) current.id else UUID.randomUUID().toString()
                val toSave = current.copy(
                    id = targetId,
                    created = if (isEdit.value) current.created else now,
                    updated = now
                )
                jenisRepo.saveJenis(toSave)
                toastLevel.value = ToastLevel.Success
                // The success notice is launched separately so that the form reset, reload and
                // focus below run without waiting for the snackbar to be dismissed.
                scope.launch { saveJenisSuccessNotice(snackbarHostState, isEdit) }
                isEdit.value = false
                idJenisForm.value = null
                jenisItem.value = JenisModel("", "")
                // Awaited before focus and onResult, so the list already includes the saved entry
                // when the caller is notified.
                loadData()
                if (AppViewportState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
                val savedItem = toSave
                // The caller receives toSave with its final id and timestamps, not the form state,
                // which has already been cleared.
                scope.launch {
                    notifySaved(onResult, savedItem)
                }
            } catch (e: Exception) {
                toastLevel.value = ToastLevel.Danger
                snackbarHostState.showSnackbar("Error Save: ${e.message}")
            }
        }
    }

    // Acts only in edit mode, deleting by the id of the entry loaded in the form; with no entry
    // loaded it does nothing. On failure the form is left as it was and an error snackbar is
    // launched.
    val deleteJenis = remember(jenisRepo, scope, loadData) {
        suspend {
            if (isEdit.value) {
                try {
                    jenisRepo.deleteJenis(jenisItem.value.id)
                    toastLevel.value = ToastLevel.Success
                    scope.launch { deleteJenisSuccessNotice(snackbarHostState) }
                    isEdit.value = false
                    idJenisForm.value = null
                    jenisItem.value = JenisModel("", "")
                    loadData()
                    if (AppViewportState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
                    // Runs after the list reload, so other screens are signalled only once the
                    // deletion has been written.
                    scope.launch { DeleteJenis() }
                } catch (e: Exception) {
                    toastLevel.value = ToastLevel.Danger
                    scope.launch { deleteJenisErrorNotice(snackbarHostState, e) }
                }
            }
        }
    }

    // Remembered without keys; it captures only remembered state objects, so the same instance
    // stays valid across recompositions.
    val terapkanJenisKeForm: (JenisModel) -> Unit = remember {
        { selected -> applyJenisToForm(jenisItem, idJenisForm, isEdit, selected) }
    }

    // Runs when the kode field's Next action fires. It looks up the trimmed kode through
    // jenisUntukKode, passing the current id, and treats a lookup exception as no match.
    val enterKodeJenis = remember {
        suspend {
            val kode = jenisItem.value.kode.trim()
            val sudahAda = try {
                jenisUntukKode(listOf(listJenis.value), kode, idJenisForm.value)
            } catch (e: Exception) {
                println("Error mencari Jenis: ${e.message}")
                null
            }
            // A match loads that entry into the form in edit mode. Otherwise, when
            // kodeMasterBisaDicek accepts the kode, only idJenisForm is cleared; isEdit and the
            // typed fields stay as they are.
            if (sudahAda != null) {
                terapkanJenisKeForm(sudahAda)
            } else if (kodeMasterBisaDicek(kode)) {
                idJenisForm.value = null
            }
        }
    }

    // Load data & auto-focus pertama
    LaunchedEffect(Unit) {
        loadData()
        // Waits one frame so the focusRequester modifier on the kode field is attached; requesting
        // focus before it is attached can fail.
        withFrameNanos { }
        if (AppViewportState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // The block passed here reloads the list whenever LaunchedEffectIsyarat invokes it.
    LaunchedEffectIsyarat(arrayOf()) { loadData() }



    // skipPartiallyExpanded makes the sheet open straight to its full height instead of stopping
    // half way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The sheet is composed only while showListDialog is true; its dismiss request sets it back to
    // false.
    if (showListDialog.value) {
        CommonResponsiveSheet(
            true,
            onDismissRequest = { showListDialog.value = false },
            sheetState = sheetState,
            wideScreen = isWideScreen.value,
            fullHeightFraction = 0.9f,
            sheetContent = {
                sheetContent(showListDialog, isWideScreen, urutKey, urutNaik, searchText, filteredJenis, terapkanJenisKeForm, this)
            }
        )
    }

    // Wrapped as a composable lambda so the same form can be placed either bare (embedded) or
    // inside the app bar and card layout.
    val formContent = @Composable {
        formBody(snackbarHostState, isWideScreen, focusKode, scope, enterKodeJenis, focusNama, saveJenis, deleteJenis, isEdit, jenisItem, showListDialog, idJenisForm, showDeleteConfirm, urutKey, urutNaik, searchText, filteredJenis, terapkanJenisKeForm, toastLevel)
    }

    // In embedded mode there is no app bar, no Escape or Back key handling and no card; the host
    // supplies those.
    if (embedded) {
        formContent()
    } else {
        // Consumes only key-down of Escape or Back and calls onBack; every other event returns
        // false, so it keeps travelling to other handlers.
        val onKey = remember(onBack) {
            { keyEvent: androidx.compose.ui.input.key.KeyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown &&
                    (keyEvent.key == Key.Escape || keyEvent.key == Key.Back)
                ) {
                    onBack()
                    true
                } else {
                    false
                }
            }
        }

        // onKeyEvent on the outer column sees key events from focused fields inside it that those
        // fields do not consume, so Escape works while typing.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .onKeyEvent(onKey),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CommonTopAppBar(
                title = "Data Jenis",
                subtitle = "Kelola Jenis/Kelompok Barang/Produk",
                onBack = onBack,
                actions = {}
            )
            // The card fills the space below the app bar and hosts the same form used in embedded
            // mode.
            CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
                contentBody(formContent = formContent)
            }
        }
    }
}

// Read and write the screen's remembered state values, such as the wide-screen flag, toast level,
// list of jenis, search text, sort settings, edit flag and dialog visibility.

internal fun getIsWideScreen(isWideScreen: State<Boolean>): Boolean = isWideScreen.value

/**
 * Thin accessors for the screen's state objects; the helpers below read and write state through
 * them instead of touching .value directly.
 */
private fun getToastLevel(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value

private fun getListJenis(listJenis: MutableState<List<JenisModel>>): List<JenisModel> = listJenis.value

private fun setListJenis(listJenis: MutableState<List<JenisModel>>, list: List<JenisModel>) {
    listJenis.value = list
}

private fun getFilteredJenis(filteredJenis: MutableState<List<JenisModel>>): List<JenisModel> =
    filteredJenis.value

private fun setFilteredJenis(filteredJenis: MutableState<List<JenisModel>>, list: List<JenisModel>) {
    filteredJenis.value = list
}

private fun getSearchText(searchText: MutableState<String>): String = searchText.value

private fun setSearchText(searchText: MutableState<String>, s: String) {
    searchText.value = s
}

private fun getUrutKey(urutKey: MutableState<String>): String = urutKey.value

private fun setUrutKey(urutKey: MutableState<String>, s: String) {
    urutKey.value = s
}

private fun getUrutNaik(urutNaik: MutableState<Boolean>): Boolean = urutNaik.value

private fun setUrutNaik(urutNaik: MutableState<Boolean>, z: Boolean) {
    urutNaik.value = z
}

private fun getJenisItem(jenisItem: MutableState<JenisModel>): JenisModel = jenisItem.value

private fun setJenisItem(jenisItem: MutableState<JenisModel>, model: JenisModel) {
    jenisItem.value = model
}

internal fun getIsEdit(isEdit: MutableState<Boolean>): Boolean = isEdit.value

private fun setIsEdit(isEdit: MutableState<Boolean>, z: Boolean) {
    isEdit.value = z
}

private fun getIdJenisForm(idJenisForm: MutableState<String?>): String? = idJenisForm.value

private fun setIdJenisForm(idJenisForm: MutableState<String?>, s: String?) {
    idJenisForm.value = s
}

private fun getShowDeleteConfirm(showDeleteConfirm: MutableState<Boolean>): Boolean = showDeleteConfirm.value

private fun getShowListDialog(showListDialog: MutableState<Boolean>): Boolean = showListDialog.value

/**
 * Lists jenis with sort controls and a search field. All state is passed in as MutableState and
 * owned by the caller. An empty list counts as empty, whether or not search text is present.
 */
@Composable
fun JenisListSection(
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredJenis: MutableState<List<JenisModel>>,
    terapkanJenisKeForm: (JenisModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier
) = Column(modifier = modifier.padding(CommonUiDimens.SpacingMd)) {
    // Header controls
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.SpacingSm),
        modifier = Modifier.fillMaxWidth()
    ) {
        // The list heading uses a larger style on wide screens, where the list is a permanent side
        // panel.
        Text(
            text = "Daftar Jenis",
            style = if (CommonUiDimens.isWideScreen()) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium,
            modifier = Modifier.weight(1f)
        )
        // Options and labels are paired by index, so "nama" is shown as "Nama Jenis". The
        // chosen key is written to urutKey.
        SortSelector(
            sortKey = urutKey,
            urutNaik = urutNaik,
            options = listOf("nama", "created"),
            labels = listOf("Nama Jenis", "Tanggal Dibuat")
        )
        // Flips urutNaik; the LaunchedEffect in JenisScreen then re-sorts filteredJenis.
        ToggleSortButton(urutNaik)
        // The close button is shown only on wide screens and only closes the list sheet by
        // clearing showListDialog.
        if (CommonUiDimens.isWideScreen()) {
            CustomIconButton(
                icon = Icons.Default.Cancel,
                onClick = { showListDialog.value = false },
                contentDescription = "Tutup",
                modifier = Modifier.size(CommonUiDimens.touchTargetMinimal),
                tooltip = "Tutup dialog daftar jenis"
            )
        }
    }

    Spacer(Modifier.height(CommonUiDimens.SpacingMd))

    // Search
    searchBar(
        searchText = searchText.value,
        onValueChange = { searchText.value = it }
    )

    Spacer(modifier = Modifier.height(CommonUiDimens.SpacingSm))

    // Data list
    MasterContentState(
        isLoading = false,
        isEmpty = filteredJenis.value.isEmpty(),
        emptyMessage = "Belum ada data jenis.",
        errorMessage = null
    ) {
        LazyColumn {
            // Clicking a row loads it into the form in edit mode; this does not clear
            // showListDialog, so an open sheet stays open.
            items(filteredJenis.value) { jenis ->
                JenisListItem(
                    jenis = jenis,
                    onClick = { terapkanJenisKeForm(jenis) }
                )
                HorizontalDivider()
            }
        }
    }
}

/**
 * Applies a picked item through caller-supplied setters in a fixed order: model, then id, then
 * edit flag.
 */
private fun onJenisItemSelected(
    item: JenisModel,
    setSelectedJenis: (JenisModel) -> Unit,
    setSelectedId: (String) -> Unit,
    setIsEdit: (Boolean) -> Unit
) {
    setSelectedJenis(item)
    setSelectedId(item.id)
    setIsEdit(true)
}

/**
 * Sheet body. On wide screens it adds its own title and close button above JenisListSection, which
 * has its own close control as well.
 */
@Composable
private fun ColumnScope.JenisDialogContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredJenis: MutableState<List<JenisModel>>,
    terapkanJenisKeForm: (JenisModel) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        if (CommonUiDimens.isWideScreen()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Daftar Jenis",
                    style = MaterialTheme.typography.titleLarge
                )
                CustomIconButton(
                    icon = Icons.Default.Cancel,
                    onClick = { showListDialog.value = false },
                    contentDescription = "Tutup",
                    tooltip = "Tutup dialog daftar jenis"
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        JenisListSection(
            isWideScreen,
            urutKey,
            urutNaik,
            searchText,
            filteredJenis,
            terapkanJenisKeForm,
            showListDialog,
            Modifier.fillMaxSize()
        )
    }
}

@Composable
private fun SearchIconButton(showListDialog: MutableState<Boolean>) {
    // Opens the list sheet; formBody shows this button only as the kode field's trailing icon on
    // narrow screens.
    CustomIconButton(
        imageVector = Icons.Default.Search,
        contentDescription = "Cari",
        onClick = { setShowListDialog(showListDialog, true) },
        tintColor = MaterialTheme.colorScheme.primary,
        tooltip = "Cari jenis"
    )
}

/**
 * Bound to the kode field's Next action. It launches the kode lookup without waiting and moves
 * focus to the nama field right away, so the lookup may fill the form after focus has moved.
 */
private fun onNamaDone(
    keyboardScope: CoroutineScope,
    focusNamaRequester: FocusRequester,
    enterKodeJenis: suspend () -> Unit,
    keyboardBasket: KeyboardActionScope
) {
    keyboardScope.launch { enterKodeJenis() }
    focusNamaRequester.requestFocus()
}

private fun onNamaChange(
    jenisItem: MutableState<JenisModel>,
    it: String
) {
    // Every keystroke is passed through toProperCase before being stored, so the field shows the
    // converted text rather than the raw input.
    setJenisItem(jenisItem, getJenisItem(jenisItem).copy(nama = toProperCase(it)))
}

private fun onKodeDone(
    keyboardScope: CoroutineScope,
    saveJenis: suspend () -> Unit,
    keyboardBasket: KeyboardActionScope
) {
    // Bound to the nama field's Done action; it launches the same save as the SIMPAN/UPDATE
    // button.
    keyboardScope.launch { saveJenis() }
}

private fun onKodeChange(
    jenisItem: MutableState<JenisModel>,
    it: String
) {
    // Like the nama handler, kode is stored after toProperCase on every change.
    setJenisItem(jenisItem, getJenisItem(jenisItem).copy(kode = toProperCase(it)))
}

private fun resetForm(
    focusKodeRequester: FocusRequester,
    isEdit: MutableState<Boolean>,
    idJenisForm: MutableState<String?>,
    jenisItem: MutableState<JenisModel>
) {
    // Leaves edit mode and clears the id and fields, returning to the same blank state that save
    // and delete leave behind.
    setIsEdit(isEdit, false)
    setIdJenisForm(idJenisForm, null)
    setJenisItem(jenisItem, JenisModel("", ""))
    // Only move focus back to the first field when a physical keyboard is attached
    if (AppViewportState.isHardwareKeyboardAvailable) {
        focusKodeRequester.requestFocus()
    }
}

@Composable
private fun ToastSnackbarContent(
    toastLevel: MutableState<ToastLevel>,
    data: SnackbarData
) {
    // Reads toastLevel each time a snackbar is composed, so a level set just before showSnackbar
    // decides the style.
    CustomToastSnackbar(data, toastLevel = getToastLevel(toastLevel))
}

@Composable
private fun jenisFormSlot(formContent: @Composable () -> Unit) {
    // Placement slot that simply composes the given form content.
    formContent()
}

@Composable
private fun jenisSearchField(
    searchText: MutableState<String>,
    modifier: Modifier = Modifier,
) {
    // Search field variant with a leading icon; edits go through jenisListSearchChanged into the
    // shared searchText.
    var sv = searchTextValue(searchText)
    CustomInput(
        value = sv,
        onValueChange = { jenisListSearchChanged(searchText, it) },
        labelText = "Cari Daftar Jenis",
        modifier = modifier,
        placeholderText = "Kode atau nama...",
        leadingIcon = jenisSearchIconSlot,
        contentDescriptionFor = "Cari jenis berdasarkan kode atau nama",
    )
}

private fun jenisListUrutKeyChanged(urutKey: MutableState<String>, value: String) {
    setUrutKey(urutKey, value)
}

private fun jenisListUrutNaikChanged(urutNaik: MutableState<Boolean>, value: Boolean) {
    setUrutNaik(urutNaik, value)
}

private fun jenisListSearchChanged(searchText: MutableState<String>, value: String) {
    setSearchText(searchText, value)
}

/**
 * Shared leading-icon slot, built once at file level rather than on each composition.
 */
private val jenisSearchIconSlot: @Composable () -> Unit = {
    Icon(Icons.Default.Search, contentDescription = "Pencarian", modifier = Modifier.size(20.dp))
}

private fun jenisListItems(
    filteredJenis: MutableState<List<JenisModel>>,
    isWideScreen: State<Boolean>,
    terapkanJenisKeForm: (JenisModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    lazyListScope: LazyListScope
) {
    // Reads the list once, so the rows and the empty check below see the same snapshot.
    val filteredJenisValue = filteredJenisValue(filteredJenis)
    lazyListScope.items(filteredJenisValue) { jenis ->
        Text(
            text = "${jenis.kodeJenis} - ${jenis.namaJenis}",
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    terapkanJenisKeForm(jenis)
                    // On narrow screens the list sits in a dialog, which closes after picking an entry
                    if (!isWideScreen.value) showListDialog.value = false
                },
        )
    }

    // Placeholder row shown when no jenis matches
    if (filteredJenisValue.isEmpty()) {
        lazyListScope.item {
            Text(
                text = "Belum ada jenis tersimpan.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// ---- Bagian layar yang dipanggil di atas (form, lembar daftar, pemberitahuan) ----

/** Isi lembar daftar jenis: judul, tombol tutup dan [JenisListSection]. */
@Composable
private fun sheetContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredJenis: MutableState<List<JenisModel>>,
    terapkanJenisKeForm: (JenisModel) -> Unit,
    columnScope: ColumnScope,
) = with(columnScope) {
    // Runs inside the given ColumnScope so that JenisDialogContent, a ColumnScope extension, can
    // be called from the sheet's content lambda.
    JenisDialogContent(showListDialog, isWideScreen, urutKey, urutNaik, searchText, filteredJenis, terapkanJenisKeForm)
}

/** Wadah isi layar jenis. */
@Composable
private fun contentBody(formContent: @Composable () -> Unit) = jenisFormSlot(formContent)

/**
 * Form jenis (kode, nama, simpan/batal/hapus) dengan daftar jenis di sampingnya pada layar lebar;
 * pada layar sempit daftar dibuka lewat tombol cari di kolom kode.
 */
@Composable
private fun formBody(
    snackbarHostState: SnackbarHostState,
    isWideScreen: State<Boolean>,
    focusKode: FocusRequester,
    scope: CoroutineScope,
    enterKodeJenis: suspend () -> Unit,
    focusNama: FocusRequester,
    saveJenis: suspend () -> Unit,
    deleteJenis: suspend () -> Unit,
    isEdit: MutableState<Boolean>,
    jenisItem: MutableState<JenisModel>,
    showListDialog: MutableState<Boolean>,
    idJenisForm: MutableState<String?>,
    showDeleteConfirm: MutableState<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredJenis: MutableState<List<JenisModel>>,
    terapkanJenisKeForm: (JenisModel) -> Unit,
    toastLevel: MutableState<ToastLevel>,
) {
    // The Box lets the SnackbarHost overlay the bottom of the form and list instead of taking
    // layout space.
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize().padding(16.dp), verticalAlignment = Alignment.Top) {
            // The form column takes 0.4 of the row on wide screens, beside the 0.6 list panel (a
            // 40/60 split), and the full width otherwise. It scrolls on its own.
            Column(
                Modifier.weight(if (isWideScreen.value) 0.4f else 1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            ) {
                Text(
                    if (getIsEdit(isEdit)) "Edit Jenis" else "Tambah Jenis Baru",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
                // Kode field. Next runs the kode lookup and moves to nama. On narrow screens a
                // trailing search icon opens the list sheet.
                CustomInput(
                    value = getJenisItem(jenisItem).kode,
                    onValueChange = { onKodeChange(jenisItem, it) },
                    label = "Kode",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusKode),
                    trailingIcon = if (!getIsWideScreen(isWideScreen)) ({ SearchIconButton(showListDialog) }) else null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { onNamaDone(scope, focusNama, enterKodeJenis, this) }),
                    placeholder = "Kode unik jenis barang",
                )
                Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))
                // A null nama is shown as an empty string; Done saves the form.
                CustomInput(
                    value = getJenisItem(jenisItem).nama ?: "",
                    onValueChange = { onNamaChange(jenisItem, it) },
                    label = "Nama Jenis",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onKodeDone(scope, saveJenis, this) }),
                    placeholder = "Nama jenis atau kelompok barang",
                )
                Spacer(Modifier.height(24.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // SIMPAN for a new entry and UPDATE in edit mode; both call the same
                    // saveJenis, which decides by isEdit.
                    CustomButton(
                        text = if (getIsEdit(isEdit)) "UPDATE" else "SIMPAN",
                        icon = if (getIsEdit(isEdit)) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        onClick = { scope.launch { saveJenis() } },
                        modifier = Modifier.weight(1f),
                        tooltip = "Simpan data jenis ke database",
                    )
                    // BATAL only clears the form locally; nothing is written to the repository.
                    CustomButton(
                        text = "BATAL",
                        icon = Icons.Default.Cancel,
                        onClick = { resetForm(focusKode, isEdit, idJenisForm, jenisItem) },
                        modifier = Modifier.weight(1f),
                        variant = CustomButtonVariant.Neutral,
                        tooltip = "Batalkan dan reset form",
                    )
                }
                // HAPUS appears only in edit mode, matching deleteJenis, which does nothing
                // otherwise.
                if (getIsEdit(isEdit)) {
                    Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))
                    CustomButton(
                        text = "HAPUS",
                        icon = Icons.Default.Delete,
                        onClick = { showDeleteConfirm.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        variant = CustomButtonVariant.Danger,
                        tooltip = "Hapus data jenis dari database",
                    )
                }
                // Confirming launches the delete and closes the dialog at once, without waiting
                // for the delete to finish; dismissing only closes it.
                if (getShowDeleteConfirm(showDeleteConfirm)) {
                    CustomDialog(
                        title = "Hapus Jenis?",
                        message = "Yakin ingin menghapus jenis ini?",
                        confirmText = "HAPUS",
                        onConfirm = {
                            scope.launch { deleteJenis() }
                            setShowDeleteConfirm(showDeleteConfirm, false)
                        },
                        dismissText = "BATAL",
                        onDismiss = { setShowDeleteConfirm(showDeleteConfirm, false) },
                        type = DialogType.QUESTION,
                    )
                }
            }
            // On wide screens the list is always visible as a side panel after a 32dp gap, so no
            // sheet is needed.
            if (getIsWideScreen(isWideScreen)) {
                Spacer(Modifier.width(32.dp))
                JenisListSection(
                    isWideScreen, urutKey, urutNaik, searchText, filteredJenis, terapkanJenisKeForm, showListDialog,
                    Modifier.weight(0.6f).fillMaxHeight(),
                )
            }
        }
        // Anchored to the bottom centre; every message from save, delete and validation appears
        // here.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) {
            ToastSnackbarContent(toastLevel, it)
        }
    }
}

/** Muat jenis terpilih ke form dalam mode edit. */
private fun applyJenisToForm(
    jenisItem: MutableState<JenisModel>,
    idJenisForm: MutableState<String?>,
    isEdit: MutableState<Boolean>,
    selected: JenisModel,
) {
    // Copies the whole selected model into the form, so a later save keeps its id and created
    // time.
    setJenisItem(jenisItem, selected)
    setIdJenisForm(idJenisForm, selected.id)
    setIsEdit(isEdit, true)
}

/**
 * Passes the isEdit state object itself, not a copy of its value, to showJenisSavedSnackbar.
 */
private suspend fun saveJenisSuccessNotice(snackbarHostState: SnackbarHostState, isEdit: MutableState<Boolean>) =
    showJenisSavedSnackbar(snackbarHostState, isEdit)

/** Serahkan jenis yang baru disimpan ke pemanggil layar (pemilih jenis). */
private fun notifySaved(onResult: ((JenisModel) -> Unit)?, saved: JenisModel) {
    // With no onResult, as in the plain screen, a save triggers no callback.
    onResult?.invoke(saved)
}

private suspend fun deleteJenisSuccessNotice(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed, which is why deleteJenis launches it in its own
    // coroutine.
    snackbarHostState.showSnackbar("Data berhasil dihapus")
}

private suspend fun deleteJenisErrorNotice(snackbarHostState: SnackbarHostState, e: Exception) {
    // A null exception message is interpolated as the text "null".
    snackbarHostState.showSnackbar("Error Delete: ${e.message}")
}

/** Setelah jenis dihapus: beri isyarat agar layar lain yang memakai jenis memuat ulang. */
private suspend fun DeleteJenis() = kirimIsyarat()

/**
 * Plain value readers used by the search field and the row builder.
 */
private fun searchTextValue(searchText: MutableState<String>): String = searchText.value

private fun filteredJenisValue(filteredJenis: MutableState<List<JenisModel>>): List<JenisModel> = filteredJenis.value

/** Pilihan kolom urut: [options] berpasangan dengan [labels] menurut urutannya. */
@Composable
private fun SortSelector(sortKey: MutableState<String>, urutNaik: MutableState<Boolean>, options: List<String>, labels: List<String>) {
    // One chip per option, selected when sortKey equals it; clicking writes that option. A missing
    // label falls back to the key itself, so options ["nama", "kode"] with labels ["Nama Jenis"]
    // show "Nama Jenis" and "kode".
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        options.forEachIndexed { i, opsi ->
            CommonFilterChip(labels.getOrElse(i) { opsi }, sortKey.value == opsi, { sortKey.value = opsi })
        }
    }
}

/** Tombol pembalik arah urut. */
@Composable
private fun ToggleSortButton(urutNaik: MutableState<Boolean>) {
    // The up arrow means ascending; the content description follows the same flag.
    CustomIconButton(
        icon = if (urutNaik.value) Icons.Default.ArrowUpward else Icons.Default.ArrowDownward,
        onClick = { urutNaik.value = !urutNaik.value },
        contentDescription = if (urutNaik.value) "Urut naik" else "Urut turun",
        tooltip = "Balik arah urutan",
    )
}

@Composable
private fun searchBar(searchText: String, onValueChange: (String) -> Unit) {
    // The search bar of JenisListSection; the caller passes the current text and a setter, so it
    // holds no state of its own.
    CustomInput(
        value = searchText, onValueChange = onValueChange, label = "Cari Daftar Jenis", placeholder = "Kode atau nama...",
        isSearchBar = true, modifier = Modifier.fillMaxWidth(),
    )
}

/** Isi daftar master: putaran saat [isLoading], pesan saat kosong atau galat, selain itu [content]. */
@Composable
private fun MasterContentState(
    isLoading: Boolean,
    isEmpty: Boolean,
    emptyMessage: String,
    errorMessage: String?,
    content: @Composable () -> Unit,
) {
    // Checked in priority order: an error message wins over loading, and loading wins over empty.
    // For example, errorMessage "x" with isEmpty true shows only the banner.
    when {
        errorMessage != null -> CommonErrorBanner(errorMessage)
        isLoading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        isEmpty -> CommonEmptyStateCard(emptyMessage, Modifier.fillMaxWidth())
        else -> content()
    }
}

/** Satu baris daftar jenis: kode sebagai badge lalu nama; klik memilihnya. */
@Composable
private fun JenisListItem(jenis: JenisModel, onClick: () -> Unit) {
    // The whole row is clickable; weights 1:2 give the kode badge a third of the width and nama
    // the rest.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null nama is shown as empty text.
        Box(Modifier.weight(1f)) { BadgeBox(jenis.kode, MaterialTheme.colorScheme.secondary) }
        Text(jenis.nama ?: "", Modifier.weight(2f))
    }
}

/**
 * Layar jenis sebagai pemilih (dari form barang): jenis yang disimpan diserahkan ke [onPick];
 * bila [refreshBackground], layar di belakangnya diberi isyarat muat ulang setelah memilih.
 */
@Composable
fun JenisScreen(onBack: () -> Unit, onPick: (JenisModel?) -> Unit, refreshBackground: Boolean) {
    // This scope belongs to the wrapper, so the refresh signal is launched after onPick has
    // returned, from this composable's lifetime.
    val scope = rememberCoroutineScope()
    JenisScreen(onBack = onBack, onResult = { dipilih ->
        onPick(dipilih)
        if (refreshBackground) scope.launch { kirimIsyarat() }
    })
}
