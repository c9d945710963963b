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

/**
 * Layar master "Jenis": daftar, pencarian, urutan, simpan dan hapus jenis barang.
 * Bila [embedded] bernilai true, hanya isi form yang ditampilkan tanpa app bar.
 */
@Composable
fun JenisScreen(
    onBack: () -> Unit,
    onResult: ((JenisModel) -> Unit)? = null,
    embedded: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    val isWideScreen = AppViewportState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current

    BackHandler(onBack = { onBack() })

    val jenisRepo = repositorySwitcher.jenisRepository
    val listJenis = remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    val filteredJenis = remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    val searchText = remember { mutableStateOf("") }
    val urutKey = remember { mutableStateOf("nama") }
    val urutNaik = remember { mutableStateOf(true) }

    // An empty model with isEdit false means the form is creating a new entry.
    val jenisItem = remember { mutableStateOf(JenisModel("", "")) }
    val isEdit = remember { mutableStateOf(false) }
    val idJenisForm = remember { mutableStateOf<String?>(null) }
    val showDeleteConfirm = remember { mutableStateOf(false) }

    val showListDialog = remember { mutableStateOf(false) }

    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    // Load failures are only printed, so listJenis keeps its previous contents.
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
    // filteredJenis is derived from listJenis and is rebuilt whenever the search text, the source
    // list, the sort key or the direction changes. Never write to it directly. A blank search
    // shows everything; otherwise kode or nama must contain the text, ignoring case.
    LaunchedEffect(
        searchText.value,
        listJenis.value,
        urutKey.value,
        urutNaik.value,
    ) {
        val search = searchText.value
        val list = listJenis.value
        val sourceFiltered = if (search.isBlank()) list
        else list.filter { j -> j.kode.contains(search, ignoreCase = true) || (j.nama?.contains(search, ignoreCase = true) == true) }
        // Only "kode" sorts by kode; any other key sorts by nama. A null nama sorts before every
        // name when ascending.
        val sourceSorted = if (urutKey.value == "kode") sourceFiltered.sortedBy { it.kode } else sourceFiltered.sortedBy { it.nama }
        // Descending order reverses the ascending result, so items with equal keys also come out
        // in reverse.
        val res = if (urutNaik.value) sourceSorted else sourceSorted.reversed()
        filteredJenis.value = res
    }

    val saveJenis = remember(sessionManager, jenisRepo, scope, loadData, onResult) {
        suspend {
            try {
                val uid = sessionManager.getUserId()
                // The session is checked before the code. With no user id nothing is saved, and
                // the snackbar is awaited before returning.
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
                // A new entry gets a fresh UUID and created time. An edit keeps the existing id
                // and created time, and only updated changes.
                val targetId = if (isEdit.value) current.id else UUID.randomUUID().toString()
                val toSave = current.copy(
                    id = targetId,
                    created = if (isEdit.value) current.created else now,
                    updated = now
                )
                jenisRepo.saveJenis(toSave)
                toastLevel.value = ToastLevel.Success
                // showSnackbar suspends until the message is dismissed, so the notice runs in its
                // own coroutine. This lets the form reset and reload go ahead without waiting.
                scope.launch { saveJenisSuccessNotice(snackbarHostState, isEdit) }
                isEdit.value = false
                idJenisForm.value = null
                jenisItem.value = JenisModel("", "")
                loadData()
                if (AppViewportState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
                val savedItem = toSave
                // onResult is called in a separate coroutine, after the form has been cleared and
                // the list reloaded.
                scope.launch {
                    notifySaved(onResult, savedItem)
                }
            } catch (e: Exception) {
                toastLevel.value = ToastLevel.Danger
                snackbarHostState.showSnackbar("Error Save: ${e.message}")
            }
        }
    }

    val deleteJenis = remember(jenisRepo, scope, loadData) {
        suspend {
            // Delete does nothing unless the form is editing an existing entry.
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
                    scope.launch { DeleteJenis() }
                } catch (e: Exception) {
                    toastLevel.value = ToastLevel.Danger
                    scope.launch { deleteJenisErrorNotice(snackbarHostState, e) }
                }
            }
        }
    }

    val terapkanJenisKeForm: (JenisModel) -> Unit = remember {
        { selected -> applyJenisToForm(jenisItem, idJenisForm, isEdit, selected) }
    }

    val enterKodeJenis = remember {
        suspend {
            val kode = jenisItem.value.kode.trim()
            // Lookup failures are treated as "no match".
            val sudahAda = try {
                jenisUntukKode(listOf(listJenis.value), kode, idJenisForm.value)
            } catch (e: Exception) {
                println("Error mencari Jenis: ${e.message}")
                null
            }
            // A match for the typed code loads that entry into the form. Without a match, the form
            // id is cleared only when kodeMasterBisaDicek accepts the code.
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
        // Waits one frame so the FocusRequester is attached to its field before focus is
        // requested. Requesting focus earlier in the first composition throws.
        withFrameNanos { }
        if (AppViewportState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    LaunchedEffectIsyarat(arrayOf()) { loadData() }



    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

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

    val formContent = @Composable {
        formBody(snackbarHostState, isWideScreen, focusKode, scope, enterKodeJenis, focusNama, saveJenis, deleteJenis, isEdit, jenisItem, showListDialog, idJenisForm, showDeleteConfirm, urutKey, urutNaik, searchText, filteredJenis, terapkanJenisKeForm, toastLevel)
    }

    if (embedded) {
        formContent()
    } else {
        // Only key-down of Escape or Back is consumed to go back. All other events pass through.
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
            CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
                contentBody(formContent = formContent)
            }
        }
    }
}
