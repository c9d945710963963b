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

/**
 * Screen state lives here and is passed down to the sheet and content. An empty LokasiModel("",
 * "") with isEdit false means the form holds a new entry.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LokasiScreen(
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val isWideScreen by AppViewportState.isWideScreenState
    val snackbarHostState = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    // Keyed on onBack so BackHandler gets the same lambda across recompositions until onBack
    // changes.
    val backAction = remember(onBack) { { onBack() } }

    BackHandler(onBack = backAction)

    val lokasiRepo = repositorySwitcher.lokasiRepository

    var listLokasi by remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    var filteredLokasi by remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    var searchText by remember { mutableStateOf("") }
    var urutKey by remember { mutableStateOf("kode") }
    var urutNaik by remember { mutableStateOf(true) }

    var lokasiItem by remember { mutableStateOf(LokasiModel("", "")) }
    var isEdit by remember { mutableStateOf(false) }
    var idLokasiForm by remember { mutableStateOf<String?>(null) }

    var showListDialog by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var jumlahStokLokasi by remember { mutableStateOf(0) }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var showUpgradeDialog by remember { mutableStateOf(false) }
    var upgradeMessage by remember { mutableStateOf<String?>(null) }

    val focusKode = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    // If the load fails, the error is only printed and listLokasi keeps its previous contents.
    val loadData = remember(lokasiRepo) {
        suspend {
            try {
                listLokasi = lokasiRepo.getLokasiList()
            } catch (e: Exception) {
                println("Error loading Lokasi: ${e.message}")
            }
        }
    }

    // Reruns on any change to the search text, list, sort key or direction. Any urutKey other than
    // "nama" sorts by kode.
    LaunchedEffect(searchText, listLokasi, urutKey, urutNaik) {
        val tersaring = if (searchText.isBlank()) {
            listLokasi
        } else {
            listLokasi.filter {
                it.kode.contains(searchText, ignoreCase = true) ||
                    (it.nama?.contains(searchText, ignoreCase = true) == true)
            }
        }

        val hasil = if (urutKey == "nama") {
            // Null nama values sort before all others in ascending order.
            tersaring.sortedBy { lokasi -> lokasi.nama }
        } else {
            tersaring.sortedBy { lokasi -> lokasi.kode }
        }

        // Descending order is the ascending result reversed, so items with equal keys also swap
        // places.
        filteredLokasi = if (urutNaik) hasil else hasil.reversed()
    }

    // The checks run in order: session, then blank kode, then the tenant limit. The first one that
    // fails stops the save.
    val saveLokasi = remember(sessionManager, lokasiRepo, scope, loadData) {
        suspend {
            try {
                if (sessionManager.userId.isNullOrEmpty()) {
                    toastLevel = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Sesi tidak valid")
                    return@suspend
                }
                if (lokasiItem.kode.isBlank()) {
                    toastLevel = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Kode tidak boleh kosong")
                    return@suspend
                }

                // The location limit is checked only for new entries; edits never change the
                // count.
                if (!isEdit) {
                    try {
                        val limits = TenantLimitService.getLimitsFromSession()
                        val currentLocations = lokasiRepo.getLokasiList().size
                        // Counts the row about to be added. For example, with 3 existing locations
                        // and a limit of 3, checking 4 fails and the upgrade dialog opens.
                        if (!TenantLimitService.isWithinLocationsLimit(currentLocations + 1, limits)) {
                            toastLevel = ToastLevel.Warning
                            upgradeMessage = "Batas jumlah lokasi tercapai untuk paket Anda. ${TenantLimitService.describeLimits(limits)}"
                            showUpgradeDialog = true
                            return@suspend
                        }
                    } catch (e: Exception) {
                        // If the limit lookup fails, it is only logged and the save goes ahead.
                        println("Tenant location limit check failed: ${e.message}")
                    }
                }

                // An edit keeps its id so the existing row is overwritten; a new entry gets a
                // fresh random UUID.
                val id = if (isEdit) lokasiItem.id else UUID.randomUUID().toString()
                lokasiRepo.saveLokasi(lokasiItem.copy(id = id))
                toastLevel = ToastLevel.Success
                // showSnackbar suspends until the snackbar is dismissed. Launching it separately
                // lets the form reset and reload run right away.
                scope.launch {
                    snackbarHostState.showSnackbar(if (isEdit) "Perubahan disimpan" else "Lokasi tersimpan")
                }
                isEdit = false
                idLokasiForm = null
                lokasiItem = LokasiModel("", "")
                loadData()
                if (AppViewportState.isHardwareKeyboardAvailable) focusKode.requestFocus()
                scope.launch { withFrameNanos { } }
            } catch (e: Exception) {
                toastLevel = ToastLevel.Danger
                snackbarHostState.showSnackbar("Error Save: ${e.message}")
            }
        }
    }

    // Stock rows may reference a location by id or by kode. Both are trimmed, blanks are dropped,
    // and duplicates are removed so a shared value is counted once. For example, id "A1" with kode
    // "A1" is counted once. Any failure yields 0.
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
                println("[LokasiScreen] gagal menghitung baris stok lokasi: ${e.message}")
                0
            }
        }
    }

    // Does nothing unless a location is loaded for editing. At least one location must always
    // remain.
    val deleteLokasi = remember(scope, lokasiRepo, loadData) {
        suspend {
            try {
                if (isEdit) {
                    if (listLokasi.size > 1) {
                        // The returned value is the number of stock rows removed with the
                        // location, shown in the snackbar.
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

    val terapkanLokasiKeForm = remember {
        { m: LokasiModel ->
            lokasiItem = m
            idLokasiForm = m.id
            isEdit = true
        }
    }

    // The kode is trimmed before lookup, and a lookup error counts as no match. A match loads that
    // location into the form. A checkable kode with no match clears only idLokasiForm; isEdit and
    // the other fields are left as they are.
    val enterKodeLokasi = remember {
        suspend {
            val kodeBersih = lokasiItem.kode.trim()
            val hasil = try {
                lokasiUntukKode(listOf(listLokasi), kodeBersih, idLokasiForm)
            } catch (e: Exception) {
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

    // Runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        loadData()
        // Wait one frame before focusing the kode field
        withFrameNanos { }
        if (AppViewportState.isHardwareKeyboardAvailable) focusKode.requestFocus()
    }

    LaunchedEffectIsyarat { loadData() }

    val navigator = LocalNavigator.current

    // --- BottomSheet Pemilihan Lokasi ---
    if (showListDialog) {
        CommonResponsiveSheet(
            true,
            onDismissRequest = { showListDialog = false },
            sheetState = sheetState,
            isDesktop = isWideScreen,
            maxHeightFraction = 0.9f
        ) {
            LokasiSheetContent(
                showListDialog,
                isWideScreen,
                urutKey,
                urutNaik,
                searchText,
                filteredLokasi,
                terapkanLokasiKeForm
            )
        }
    }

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
            LokasiContent(
                snackbarHostState,
                navigator,
                isWideScreen,
                focusKode,
                scope,
                enterKodeLokasi,
                focusNama,
                saveLokasi,
                hitungStokLokasi,
                deleteLokasi,
                isEdit,
                lokasiItem,
                showListDialog,
                idLokasiForm,
                jumlahStokLokasi,
                showDeleteConfirm,
                urutKey,
                urutNaik,
                searchText,
                filteredLokasi,
                terapkanLokasiKeForm,
                toastLevel,
                showUpgradeDialog,
                upgradeMessage
            )
        }
    }
}
