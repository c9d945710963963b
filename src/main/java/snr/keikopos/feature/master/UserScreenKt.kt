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
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.LaunchedEffectIsyarat
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.kirimIsyarat
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.UsersModel
import snr.keikopos.util.BackHandler

// Holds the screen state, the effects that load and filter users,
// the save, delete and code lookup actions, and the layout that draws them.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val isWideScreen by AppViewportState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    BackHandler { onBack() }
    val userRepo = repositorySwitcher.userRepository
    val hakAksesRepo = repositorySwitcher.hakAksesRepository
    var listUsers by remember { mutableStateOf(listOf<UsersModel>()) }
    var listHakAkses by remember { mutableStateOf(listOf<HakAksesModel>()) }
    var filteredUsers by remember { mutableStateOf(listOf<UsersModel>()) }
    var searchText by remember { mutableStateOf("") }
    var userItem by remember {
        mutableStateOf(
            UsersModel("", "", "", "")
        )
    }
    var isEdit by remember { mutableStateOf(false) }
    var urutKey by remember { mutableStateOf("userName") }
    var urutNaik by remember { mutableStateOf(true) }

    var idUserForm by remember { mutableStateOf<String?>(null) }

    var showDeleteConfirm by remember { mutableStateOf(false) }
    var showListDialog by remember { mutableStateOf(false) }
    var showHakAksesSheet by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var isProcessing by remember { mutableStateOf(false) }
    val focusUserID = remember { FocusRequester() }
    val focusUserName = remember { FocusRequester() }
    val focusPassword = remember { FocusRequester() }

    // Rebuilt when either repository changes. Load errors are only printed and the lists keep
    // their previous values. If getActiveUsers throws, listHakAkses is not reloaded either.
    val loadData = remember(userRepo, hakAksesRepo) {
        suspend {
            try {
                listUsers = userRepo.getActiveUsers()
                listHakAkses = hakAksesRepo.getAllHakAkses()
            } catch (e: Exception) {
                println("Error loading Users: ${e.message}")
            }
        }
    }

    // Saring dan urutkan daftar user setiap kali pencarian, data atau urutan berubah
    LaunchedEffect(searchText, listUsers, urutKey, urutNaik) {
        // A blank search shows every active user. Otherwise a user matches when the text appears,
        // ignoring case, in either userId or userName.
        val tersaring = if (searchText.isBlank()) {
            listUsers
        } else {
            listUsers.filter {
                it.userId.contains(searchText, ignoreCase = true) ||
                    it.userName.contains(searchText, ignoreCase = true)
            }
        }
        // Any key other than "userId" or "level" sorts by userName, so an unknown key never leaves
        // the list unsorted.
        val hasil = when (urutKey) {
            "userId" -> tersaring.sortedBy { it.userId }
            "level" -> tersaring.sortedBy { it.level }
            else -> tersaring.sortedBy { it.userName }
        }
        // Filtering runs before sorting, and descending order is the ascending result reversed.
        // For example, names "Ani", "Budi", "Citra" with urutNaik false give "Citra", "Budi",
        // "Ani".
        filteredUsers = if (urutNaik) hasil else hasil.reversed()
    }

    val saveUser = remember(sessionManager, userRepo, scope, loadData) {
        suspend {
            try {
                val currentUserId = sessionManager.userId
                if (currentUserId.isNullOrEmpty()) {
                    toastLevel = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Sesi tidak valid"); return@suspend
                }
                if (userItem.userId.isBlank()) {
                    toastLevel = ToastLevel.Warning
                    snackbarHostState.showSnackbar("User id tidak boleh kosong"); return@suspend }
                if (userItem.userName.isBlank()) {
                    toastLevel = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Username tidak boleh kosong"); return@suspend }
                // A null level counts as blank and blocks the save.
                if ((userItem.level ?: "").isBlank()) {
                    toastLevel = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Pilih Level Akses"); return@suspend
                }
                isProcessing = true


                // An edit keeps the stored id, so the save targets the existing record. A new user
                // always gets a fresh random UUID as id.
                val finalItem = userItem.copy(
                    id = if (isEdit) userItem.id else UUID.randomUUID().toString()
                )

                userRepo.saveUser(finalItem)

                toastLevel = ToastLevel.Success
                // showSnackbar suspends until the message is dismissed, so it is launched
                // separately to let the form reset and reload run at once.
                scope.launch {
                    snackbarHostState.showSnackbar(if (isEdit) "User berhasil diperbarui" else "User berhasil disimpan")
                }
                // Clears the form back to an empty new user after a successful save.
                isEdit = false; idUserForm = null
                userItem = UsersModel("", "", "", "")
                loadData()

                if (AppViewportState.isHardwareKeyboardAvailable()) {
                    focusUserID.requestFocus()
                }

                // Launched so the save does not wait for the refresh signal to be sent.
                scope.launch { kirimIsyarat() }
            } catch (e: Exception) {
                toastLevel = ToastLevel.Danger
                snackbarHostState.showSnackbar("Error Save: ${e.message}")
            } finally {
                // Runs on every exit, including the early validation returns where isProcessing
                // was never set.
                isProcessing = false
            }
        }
    }

    val deleteUser = remember(scope, userRepo, loadData) {
        suspend {
            if (isEdit) {
                // Deletion is refused while one or no active users remain. Outside edit mode this
                // action does nothing.
                if (listUsers.size <= 1) {
                    toastLevel = ToastLevel.Warning
                    scope.launch { snackbarHostState.showSnackbar("Minimal harus ada satu user") }
                    return@suspend
                }
                try {
                    isProcessing = true
                    // Deletes by the record id, not by the typed userId.
                    userRepo.deleteUser(userItem.id)
                    toastLevel = ToastLevel.Success
                    scope.launch { snackbarHostState.showSnackbar("User berhasil dihapus") }
                    isEdit = false; userItem = UsersModel("", "", "", "")
                    loadData()
                    if (AppViewportState.isHardwareKeyboardAvailable()) {
                        focusUserID.requestFocus()
                    }
                    scope.launch { kirimIsyarat() }
                } catch (e: Exception) {
                    toastLevel = ToastLevel.Danger
                    scope.launch { snackbarHostState.showSnackbar("Error Delete: ${e.message}") }
                } finally {
                    isProcessing = false
                }
            }
        }
    }

    val terapkanUserKeForm: (UsersModel) -> Unit = remember {
        { user ->
            userItem = user
            // idUserForm holds the userId of the loaded user, and isEdit switches save to update
            // and enables delete.
            idUserForm = user.userId
            isEdit = true
        }
    }

    val enterKodeUser = remember {
        suspend {
            val kodeBersih = userItem.userId.trim()
            val existing = try {
                // A lookup error is logged and treated as no match.
                userUntukKode(listOf(listUsers), kodeBersih, idUserForm)
            } catch (e: Exception) {
                println("Error mencari User: ${e.message}")
                null
            }
            // A match loads that user into the form in edit mode. With no match, idUserForm is
            // cleared only when kodeMasterBisaDicek accepts the code; otherwise it keeps its
            // value.
            if (existing != null) {
                terapkanUserKeForm(existing)
            } else if (kodeMasterBisaDicek(kodeBersih)) {
                idUserForm = null
            }
        }
    }


    // Muat data awal, lalu fokuskan kolom User ID setelah frame berikutnya
    LaunchedEffect(Unit) {
        loadData()
        // Waits one frame so the focus requester is attached to its text field before focus is
        // requested; Compose throws if requestFocus runs on a requester that is not yet attached.
        withFrameNanos { }

        // Hanya minta fokus jika asumsi punya kibor fisik atau device desktop
        if (AppViewportState.isHardwareKeyboardAvailable()) {
            focusUserID.requestFocus()
        }
    }

    // Muat ulang data setiap ada isyarat refresh
    LaunchedEffectIsyarat {
        // Reloads users and access levels whenever a refresh signal arrives, including the one
        // sent after this screen's own save or delete.
        loadData()
    }

    if (showListDialog) {
        CommonResponsiveSheet(
            show = true,
            onClose = { showListDialog = false },
            sheetState = sheetState,
            currentAppearance = isWideScreen,
            fillScreenMultiplier = 0.9f
        ) {
            userScreenListDialog(
                show = showListDialog,
                isWideScreen = isWideScreen,
                urutKey = urutKey,
                urutNaik = urutNaik,
                searchText = searchText,
                dataUser = filteredUsers,
                onPilih = terapkanUserKeForm
            )
        }
    }

    // Menyelaraskan Pemicu Dialog Level
    if (showHakAksesSheet) {
        // Created inside the condition, so each opening of the sheet starts with a new state and
        // closing it discards that state.
        val hakAksesSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            show = true,
            onClose = { showHakAksesSheet = false },
            sheetState = hakAksesSheetState,
            currentAppearance = isWideScreen,
            fillScreenMultiplier = 0.8f
        ) {
            userScreenHakAksesSheet(show = showHakAksesSheet) {
                showHakAksesSheet = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent { if (it.type == KeyEventType.KeyDown && (it.key == Key.Escape || it.key == Key.Back)) {
                onBack(); true
            } else false },
        horizontalAlignment = Alignment.Start
    ) {
        CommonTopAppBar(
            title = "Data User",
            subtitle = "kelola data pengguna aplikasi/kasir",
            onDashboardClick = onBack,
            onRefreshClick = { }
        )

        CommonSurfaceCard(
            modifier = Modifier.fillMaxSize()
        ) {
            userScreenFormContent(snackbarHostState,
                isWideScreen,
                focusUserID,
                scope,
                enterKodeUser,
                focusUserName,
                focusPassword,
                saveUser,
                deleteUser,
                isEdit,
                userItem,
                showListDialog,
                listHakAkses,
                showHakAksesSheet,
                isProcessing,
                idUserForm,
                showDeleteConfirm,
                urutKey,
                urutNaik,
                searchText,
                filteredUsers,
                terapkanUserKeForm,
                toastLevel)
        }
    }
}
