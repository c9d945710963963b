/*
 * Builds the master screen for application users: a form to add, edit and delete a user, a
 * searchable and sortable user list, and a sheet for access levels. UserScreen owns all of the
 * screen state as remembered MutableState holders. It builds suspend actions for loading, saving,
 * deleting and code lookup that close over those holders. It then passes the holders themselves to
 * userScreenFormContent and the list composables, which read and write their .value directly.
 * Users and levels come from the two repositories, and a LaunchedEffect derives filteredUsers from
 * the users, the search text and the sort settings. Picking a user anywhere goes through
 * terapkanUserKeForm.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Surface
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.CustomToastSnackbar
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.graphics.Color
import snr.keikopos.global.CustomInput
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.focus.focusRequester
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.SnackbarHost
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.DialogType
import snr.keikopos.global.CommonUiDimens

// Holds the screen state, the effects that load and filter users,
// the save, delete and code lookup actions, and the layout that draws them.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserScreen(onBack: () -> Unit) {
    // Coroutines started from click handlers and keyboard actions run in this scope, so they are
    // cancelled when UserScreen leaves the composition.
    val scope = rememberCoroutineScope()
    // Used here only for the sheets' appearance; children get AppViewportState.isWideScreenState()
    // again so they receive a State object rather than this unwrapped Boolean.
    val isWideScreen by AppViewportState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Each holder is kept twice: the State object is passed down to children, and the `by`
    // delegate is used for local reads and writes. Both refer to the same state. Every action sets
    // the toast level before showing its snackbar, because ToastSnack reads the level at draw
    // time.
    val toastLevelState = remember { mutableStateOf(ToastLevel.Info) }; var toastLevel by toastLevelState
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    // Platform back gesture and the Escape/Back keys handled on the root Column both end in
    // onBack.
    BackHandler { onBack() }
    // The repositories are re-read on every recomposition, and loadData is remembered with them as
    // keys, so a switched repository gives a new loader.
    val userRepo = repositorySwitcher.userRepository
    val hakAksesRepo = repositorySwitcher.hakAksesRepository
    // Raw list of active users; only the filter effect and the lookup and delete checks read it,
    // while the UI shows filteredUsers.
    var listUsers by remember { mutableStateOf(listOf<UsersModel>()) }
    val listHakAksesState = remember { mutableStateOf(listOf<HakAksesModel>()) }; var listHakAkses by listHakAksesState
    val filteredUsersState = remember { mutableStateOf(listOf<UsersModel>()) }; var filteredUsers by filteredUsersState
    val searchTextState = remember { mutableStateOf("") }; var searchText by searchTextState
    // Current form contents; four empty strings mean a blank "new user" form, and every reset
    // writes this same value.
    val userItemState = remember {
        mutableStateOf(
            UsersModel("", "", "", "")
        )
    }
    var userItem by userItemState
    // True once a user has been loaded into the form. It makes save keep the existing id, shows
    // the HAPUS button, and is required for delete to do anything.
    val isEditState = remember { mutableStateOf(false) }; var isEdit by isEditState
    // Recognised keys are "userId" and "level"; any other value, including this default, sorts by
    // userName.
    val urutKeyState = remember { mutableStateOf("userName") }; var urutKey by urutKeyState
    val urutNaikState = remember { mutableStateOf(true) }; var urutNaik by urutNaikState

    // Holds the userId of the user currently loaded in the form, or null when no user is loaded;
    // it is passed to the code lookup.
    val idUserFormState = remember { mutableStateOf<String?>(null) }; var idUserForm by idUserFormState

    val showDeleteConfirmState = remember { mutableStateOf(false) }; var showDeleteConfirm by showDeleteConfirmState
    val showListDialogState = remember { mutableStateOf(false) }; var showListDialog by showListDialogState
    val showHakAksesSheetState = remember { mutableStateOf(false) }; var showHakAksesSheet by showHakAksesSheetState
    // skipPartiallyExpanded makes the list sheet open straight to its full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Drives isLoading on the save button; only the save and delete actions set it.
    val isProcessingState = remember { mutableStateOf(false) }; var isProcessing by isProcessingState
    // The three requesters form the keyboard chain: User ID (Next) runs the lookup and moves to
    // Username, Username (Next) moves to Password, and Password (Done) saves.
    val focusUserID = remember { FocusRequester() }
    val focusUserName = remember { FocusRequester() }
    val focusPassword = remember { FocusRequester() }

    // Users and then levels are fetched in sequence. An exception from either call is only
    // printed, so the failed list keeps its previous value. If the level call is the one that
    // throws, listUsers has already been replaced.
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
        // Blank text (empty or whitespace only) keeps every user. Otherwise a user stays if the
        // text is a case-insensitive substring of userId or userName. For example, "ad" keeps
        // userId "ADM01" and userName "Badu".
        val tersaring = if (searchText.isBlank()) {
            listUsers
        } else {
            listUsers.filter {
                it.userId.contains(searchText, ignoreCase = true) ||
                    it.userName.contains(searchText, ignoreCase = true)
            }
        }
        // Sorting is always ascending first. The descending order is produced afterwards by
        // reversing the sorted list.
        val hasil = when (urutKey) {
            "userId" -> tersaring.sortedBy { it.userId }
            "level" -> tersaring.sortedBy { it.level }
            else -> tersaring.sortedBy { it.userName }
        }
        // Example: the sorted names [Ani, Budi, Citra] become [Citra, Budi, Ani] when urutNaik is
        // false. The effect reruns whenever loadData replaces listUsers, so the list refreshes
        // after every save or delete.
        filteredUsers = if (urutNaik) hasil else hasil.reversed()
    }

    // userItem and isEdit are read through their delegated state when the action runs, not when it
    // is remembered. The lambda therefore always sees the current form, even though those values
    // are not remember keys.
    val saveUser = remember(sessionManager, userRepo, scope, loadData) {
        suspend suspend@{
            try {
                // An empty or missing session user stops the save before any field is checked.
                val currentUserId = sessionManager.userId
                if (currentUserId.isNullOrEmpty()) {
                    toastLevel = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Sesi tidak valid"); return@suspend
                }
                // The checks run in order, and only the first failure is reported. showSnackbar
                // suspends until the message is dismissed, so the action waits there before
                // returning.
                if (userItem.userId.isBlank()) {
                    toastLevel = ToastLevel.Warning
                    snackbarHostState.showSnackbar("User id tidak boleh kosong"); return@suspend }
                if (userItem.userName.isBlank()) {
                    toastLevel = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Username tidak boleh kosong"); return@suspend }
                // A null level counts as blank here.
                if ((userItem.level ?: "").isBlank()) {
                    toastLevel = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Pilih Level Akses"); return@suspend
                }
                // Set only after validation passes; the finally block clears it on every exit,
                // including the early returns above.
                isProcessing = true


                // A new user gets a random UUID as its id. In edit mode the loaded user's id is
                // kept, so the repository receives the existing record id.
                val finalItem = userItem.copy(
                    id = if (isEdit) userItem.id else UUID.randomUUID().toString()
                )

                userRepo.saveUser(finalItem)

                toastLevel = ToastLevel.Success
                // The success message runs in its own coroutine so that the reset, reload and
                // focus steps below do not wait for the snackbar to be dismissed.
                scope.launch {
                    snackbarHostState.showSnackbar(if (isEdit) "User berhasil diperbarui" else "User berhasil disimpan")
                }
                // Returns the form to the blank, non-edit state before the reload.
                isEdit = false; idUserForm = null
                userItem = UsersModel("", "", "", "")
                // Reloading replaces listUsers, which reruns the filter effect so the list shows
                // the saved user.
                loadData()

                // Uses the same hardware-keyboard condition as the initial focus request.
                if (AppViewportState.isHardwareKeyboardAvailable()) {
                    focusUserID.requestFocus()
                }

                // Launched separately so the save finishes without waiting on it.
                scope.launch { kirimIsyarat() }
            } catch (e: Exception) {
                toastLevel = ToastLevel.Danger
                snackbarHostState.showSnackbar("Error Save: ${e.message}")
            } finally {
                isProcessing = false
            }
        }
    }

    // Does nothing unless a user is loaded in edit mode. It refuses when the active list holds one
    // user or fewer. For example, with a single active user it only shows the warning and the
    // repository is never called.
    val deleteUser = remember(scope, userRepo, loadData) {
        suspend suspend@{
            if (isEdit) {
                if (listUsers.size <= 1) {
                    toastLevel = ToastLevel.Warning
                    scope.launch { snackbarHostState.showSnackbar("Minimal harus ada satu user") }
                    return@suspend
                }
                try {
                    isProcessing = true
                    // Deletes by the record id, not by the userId typed in the form.
                    userRepo.deleteUser(userItem.id)
                    toastLevel = ToastLevel.Success
                    scope.launch { snackbarHostState.showSnackbar("User berhasil dihapus") }
                    // Clears edit mode and the form, so the HAPUS button disappears on the next
                    // recomposition.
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

    // Remembered without keys; this is safe to reuse because it writes through the delegated state
    // holders rather than through captured values. The user's userId is stored as idUserForm.
    val terapkanUserKeForm: (UsersModel) -> Unit = remember {
        { user ->
            userItem = user
            idUserForm = user.userId
            isEdit = true
        }
    }

    // Trims the typed User ID and passes userUntukKode the active users wrapped in a one-element
    // list, the trimmed code and the current idUserForm. A returned user is loaded into the form.
    // Otherwise, if kodeMasterBisaDicek accepts the trimmed code, idUserForm is cleared; isEdit
    // and the rest of the form are left as they are.
    val enterKodeUser = remember {
        suspend {
            val kodeBersih = userItem.userId.trim()
            // A failing lookup is printed and treated the same as no match.
            val existing = try {
                userUntukKode(listOf(listUsers), kodeBersih, idUserForm)
            } catch (e: Exception) {
                println("Error mencari User: ${e.message}")
                null
            }
            if (existing != null) {
                terapkanUserKeForm(existing)
            } else if (kodeMasterBisaDicek(kodeBersih)) {
                idUserForm = null
            }
        }
    }


    // Muat data awal, lalu fokuskan kolom User ID setelah frame berikutnya
    LaunchedEffect(Unit) {
        // Waiting one frame lets the User ID field attach its FocusRequester first; Compose throws
        // if requestFocus is called on a requester that is not yet attached to a focusable node.
        loadData()
        withFrameNanos { }

        // Hanya minta fokus jika asumsi punya kibor fisik atau device desktop
        if (AppViewportState.isHardwareKeyboardAvailable()) {
            focusUserID.requestFocus()
        }
    }

    // Muat ulang data setiap ada isyarat refresh
    LaunchedEffectIsyarat {
        loadData()
    }

    // The sheet exists only while showListDialog is true; closing it clears the flag, which
    // removes the sheet from the composition.
    if (showListDialog) {
        CommonResponsiveSheet(
            show = true,
            onClose = { showListDialog = false },
            sheetState = sheetState,
            currentAppearance = isWideScreen,
            fillScreenMultiplier = 0.9f
        ) {
            // Passes the holders themselves, so sorting and search typed in the sheet write
            // straight into UserScreen's state. The filter effect then updates filteredUsersState,
            // which the sheet reads.
            userScreenListDialog(
                show = showListDialogState,
                isWideScreen = AppViewportState.isWideScreenState(),
                urutKey = urutKeyState,
                urutNaik = urutNaikState,
                searchText = searchTextState,
                dataUser = filteredUsersState,
                onPilih = terapkanUserKeForm
            )
        }
    }

    // Menyelaraskan Pemicu Dialog Level
    if (showHakAksesSheet) {
        // Created inside the if block, so each opening of the level sheet gets a fresh sheet
        // state.
        val hakAksesSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            show = true,
            onClose = { showHakAksesSheet = false },
            sheetState = hakAksesSheetState,
            currentAppearance = isWideScreen,
            fillScreenMultiplier = 0.8f
        ) {
            // show is always true at this point because the call sits inside the showHakAksesSheet
            // check.
            userScreenHakAksesSheet(show = showHakAksesSheet) {
                showHakAksesSheet = false
            }
        }
    }

    // A key-down of Escape or Back calls onBack and consumes the event; every other key passes
    // through. Only key events that reach this Column, meaning focus is inside it, are seen.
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
            // The arguments are positional, so their order must match the parameter list of
            // userScreenFormContent exactly.
            userScreenFormContent(snackbarHostState,
                AppViewportState.isWideScreenState(),
                focusUserID,
                scope,
                enterKodeUser,
                focusUserName,
                focusPassword,
                saveUser,
                deleteUser,
                isEditState,
                userItemState,
                showListDialogState,
                listHakAksesState,
                showHakAksesSheetState,
                isProcessingState,
                idUserFormState,
                showDeleteConfirmState,
                urutKeyState,
                urutNaikState,
                searchTextState,
                filteredUsersState,
                terapkanUserKeForm,
                toastLevelState)
        }
    }
}

// Read and write helpers for the user screen's state holders (flags, toast level,
// user lists, search text, selected user and dialog visibility).

fun isWideScreen(state: State<Boolean>) = state.value
/**
 * Each accessor only reads or assigns .value, which lets calls read like userItem(userItem) while
 * the holder itself stays shared.
 */
private fun toastLevel(state: MutableState<ToastLevel>) = state.value
private fun listUsers(state: MutableState<List<UsersModel>>) = state.value
private fun setListUsers(state: MutableState<List<UsersModel>>, value: List<UsersModel>) { state.value = value }
private fun filteredUsers(state: MutableState<List<UsersModel>>) = state.value
private fun setFilteredUsers(state: MutableState<List<UsersModel>>, value: List<UsersModel>) { state.value = value }
private fun listHakAkses(state: MutableState<List<HakAksesModel>>) = state.value
private fun setListHakAkses(state: MutableState<List<HakAksesModel>>, value: List<HakAksesModel>) { state.value = value }
private fun searchText(state: MutableState<String>) = state.value
private fun setSearchText(state: MutableState<String>, value: String) { state.value = value }
private fun userItem(state: MutableState<UsersModel>) = state.value
private fun setUserItem(state: MutableState<UsersModel>, value: UsersModel) { state.value = value }
fun isEdit(state: MutableState<Boolean>) = state.value
private fun setIsEdit(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun urutKey(state: MutableState<String>) = state.value
private fun setUrutKey(state: MutableState<String>, value: String) { state.value = value }
private fun urutNaik(state: MutableState<Boolean>) = state.value
private fun setUrutNaik(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun idUserForm(state: MutableState<String>) = state.value
private fun setIdUserForm(state: MutableState<String>, value: String) { state.value = value }
private fun showDeleteConfirm(state: MutableState<Boolean>) = state.value
private fun showListDialog(state: MutableState<Boolean>) = state.value
fun setShowListDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun showHakAksesSheet(state: MutableState<Boolean>) = state.value
private fun setShowHakAksesSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isProcessing(state: MutableState<Boolean>) = state.value
private fun setIsProcessing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Loads the selected user into the form and switches it to edit mode.
private fun onUserEdit(
    userItem: MutableState<UsersModel>,
    idUserForm: MutableState<String>,
    isEdit: MutableState<Boolean>,
    item: UsersModel
) {
    // Unlike terapkanUserKeForm, this stores the record id rather than the userId in idUserForm.
    userItem.value = item
    idUserForm.value = item.id
    isEdit.value = true
}

// Content of the user list dialog sheet: a title row with a close button and the user list.
@Composable
private fun ColumnScope.UserDialogContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    urutKey: MutableState<UserSortKey>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredUsers: MutableState<List<UsersModel>>,
    terapkanUserKeForm: (UsersModel) -> Unit
) {
    // Padded column: a title row with a close button, then the list filling the remaining space.
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Daftar User", style = MaterialTheme.typography.titleLarge)
            // Clearing the holder removes the whole sheet from UserScreen's composition.
            CustomIconButton(
                icon = Icons.Default.Cancel,
                onClick = { showListDialog.value = false },
                contentDescription = "Tutup dialog daftar pengguna",
                tooltip = "Tutup"
            )
        }
        Spacer(Modifier.height(16.dp))
        UserListSection(
            isWideScreen = isWideScreen,
            urutKey = urutKey,
            urutNaik = urutNaik,
            searchText = searchText,
            filteredUsers = filteredUsers,
            terapkanUserKeForm = terapkanUserKeForm,
            showListDialog = showListDialog,
            modifier = Modifier.fillMaxSize()
        )
    }
}

// Composables and callbacks of the user screen: the hak akses sheet, the search button,
// the keyboard actions and field changes of the user form and the toast snackbar.
@Composable
private fun ColumnScope.HakAksesSheetContent(showHakAksesSheet: MutableState<Boolean>) {
    Surface(
        modifier = Modifier
            .padding(16.dp)
            .clickable(enabled = false) {},
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 4.dp
    ) {
        // Going back from the access-level screen only clears the flag, which closes the sheet.
        HakAksesScreen(
            onBack = {
                showHakAksesSheet.value = false
            }
        )
    }
}

@Composable
private fun SearchButton(showListDialog: MutableState<Boolean>) {
    // Opens the list sheet; the form shows this button only on narrow screens.
    CustomIconButton(
        icon = Icons.Default.Search,
        text = "Cari",
        tint = MaterialTheme.colorScheme.primary,
        contentDescription = "Cari pengguna",
        onClick = { showListDialog.value = true }
    )
}

/**
 * The lookup is launched without waiting, and focus moves to Username at once. A match found later
 * still replaces the form contents, including whatever was typed in Username by then.
 */
private fun KeyboardActionScope.enterKodeUserAction(
    scope: CoroutineScope,
    enterKodeUser: suspend () -> Unit,
    focusUserName: FocusRequester
) {
    scope.launch {
        enterKodeUser()
    }
    focusUserName.requestFocus()
}

/**
 * Each change helper replaces the whole UsersModel with a copy. This new value is what makes
 * Compose recompose the fields that read userItem.
 */
private fun changeName(userItem: MutableState<UsersModel>, text: String) {
    userItem.value = userItem.value.copy(name = text)
}

private fun KeyboardActionScope.focusPasswordField(focusPassword: FocusRequester) {
    focusPassword.requestFocus()
}

private fun changePassword(userItem: MutableState<UsersModel>, text: String) {
    userItem.value = userItem.value.copy(password = text)
}

/**
 * Launched from the Password field's Done action; the coroutine outlives the keyboard action
 * callback.
 */
private fun KeyboardActionScope.saveUserAction(scope: CoroutineScope, saveUser: suspend () -> Unit) {
    scope.launch {
        saveUser()
    }
}

private fun changeRole(userItem: MutableState<UsersModel>, text: String) {
    userItem.value = userItem.value.copy(role = text)
}

private fun changeCode(userItem: MutableState<UsersModel>, text: String) {
    userItem.value = userItem.value.copy(code = text)
}

/**
 * Applies the same reset that a successful save applies, and refocuses User ID only when a
 * hardware keyboard is available.
 */
private fun resetUserForm(
    isEdit: MutableState<Boolean>,
    idUserForm: MutableState<String?>,
    userItem: MutableState<UsersModel>,
    focusUserID: FocusRequester
) {
    isEdit.value = false
    idUserForm.value = null
    userItem.value = UsersModel("", "", "", "")
    if (AppViewportState.isHardwareKeyboardAvailable()) {
        focusUserID.requestFocus()
    }
}

@Composable
private fun ToastSnack(
    toastLevel: MutableState<ToastLevel>,
    data: SnackbarData
) {
    // The level is read when each snackbar is drawn, so it reflects whatever level the last action
    // set.
    CustomToastSnackbar(data, toastLevel.value)
}

// User list section: a search and sort row, a header row of column titles, a divider and a lazy list.
@Composable
private fun UserListSection(
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredUsers: MutableState<List<UsersModel>>,
    terapkanUserKeForm: (UsersModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    // Shared by the narrow-screen sheet and the wide-screen side panel. The two cases differ only
    // in whether a row click also applies the user.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Toolbar ──────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The options are pairs of sort key and label. The keys must match the strings the
            // filter effect in UserScreen recognises, or the list falls back to sorting by
            // userName.
            BarisCariUrut(
                isWideScreen.value,
                columnSort = listOf(
                    "userName" to "Username",
                    "userId" to "User ID",
                    "level" to "Level"
                ),
                urutkanBerdasar = urutKey.value,
                onUrutberdasar = { urutKey.value = it },
                isNaik = urutNaik.value,
                onNaik = { urutNaik.value = it },
                cari = { cari ->
                    OutlinedTextField(
                        value = searchText.value,
                        onValueChange = { searchText.value = it },
                        modifier = cari,
                        placeholder = {
                            Text(
                                "Cari nama / id…",
                                style = MaterialTheme.typography.bodySmall
                            )
                        },
                        singleLine = true,
                        shape = MaterialTheme.shapes.large,
                        textStyle = MaterialTheme.typography.bodySmall
                    )
                }
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // ── Header Tabel ──────────────────────────────────────────


        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The header weights 1, 1.5 and 1, plus the fixed 48dp action column, match the row
            // layout below so the columns line up.
            Text(
                "User id",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Username",
                modifier = Modifier.weight(1.5f),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Level",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold
            )

            Text(
                "Aksi",
                modifier = Modifier.width(48.dp),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        HorizontalDivider()

        // ── Daftar User ───────────────────────────────────────────────
        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            // Rows are keyed by userId. LazyColumn requires unique keys, so two users sharing a
            // userId make it throw.
            items(filteredUsers.value, key = { it.userId }) { user ->

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // A row click acts only on narrow screens, where the list lives in the
                            // sheet: it applies the user and closes the sheet. On wide screens
                            // only the edit button loads a user.
                            if (!isWideScreen.value) {
                                terapkanUserKeForm(user)
                                showListDialog.value = false
                            }
                        }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        user.userId,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        user.userName,
                        modifier = Modifier.weight(1.5f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        user.level,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall
                    )

                    // Tombol edit
                    IconButton(
                        onClick = { terapkanUserKeForm(user) },
                        modifier = Modifier.width(48.dp),
                    ) {
                        // The edit button applies the user on any screen width but never closes
                        // the sheet.
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit",
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun userListSectionSearchField(searchText: MutableState<String>, mod: Modifier) {
    // The change callback is remembered without a key, so it keeps writing to the first searchText
    // holder it received.
    CustomInput(
        value = searchText.value,
        onValueChange = remember<(String) -> Unit> { { userListSectionSearchChanged(searchText, it) } },
        lbl = "Cari Daftar User",
        mod = mod,
        phaTxt = "User id atau nama...",
        descCustomIcon = "Cari user berdasarkan ID atau nama",
        customIcon = { Icon(Icons.Default.Search, null) },
    )
}

private fun userListSectionItems(
    filteredUsers: MutableState<List<UsersModel>>,
    isWideScreen: State<Boolean>,
    terapkanUserKeForm: (UsersModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    lazyListScope: LazyListScope
) {
    // Items are not keyed here, unlike the keyed list in UserListSection.
    lazyListScope.items(filteredUsers.value) { user ->
        UserListItemContent(user, isWideScreen, terapkanUserKeForm, showListDialog)
    }
    // Placeholder row when the filter leaves no users
    if (filteredUsers.value.isEmpty()) {
        // Added after the items, so it appears only when the filtered list is empty.
        lazyListScope.item {
            Text(
                text = "Tidak ada User ditemukan",
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                textAlign = TextAlign.Center,
                color = Color.Gray
            )
        }
    }
}

private fun userListSectionSearchChanged(searchText: MutableState<String>, value: String) {
    // Writing the search holder reruns UserScreen's filter effect, which is keyed on the search
    // text.
    searchText.value = value
}

private fun userListSectionSortOrderChanged(urutNaik: MutableState<Boolean>, value: Boolean) {
    // true keeps the ascending order; false makes the filter effect reverse it.
    urutNaik.value = value
}

private fun userListSectionUrutKeyChanged(urutKey: MutableState<String>, value: String) {
    // The value should be one of the keys offered to BarisCariUrut.
    urutKey.value = value
}

// ---- Bagian layar yang dipanggil di atas (form, lembar daftar, lembar hak akses) ----

/** Kunci urut daftar user ("userName", "userId" atau "level"). */
private typealias UserSortKey = String

/** Isi lembar daftar user: judul, tombol tutup dan daftar yang bisa dicari dan diurutkan. */
@Composable
private fun ColumnScope.userScreenListDialog(
    show: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    dataUser: MutableState<List<UsersModel>>,
    onPilih: (UsersModel) -> Unit,
) = UserDialogContent(show, isWideScreen, urutKey, urutNaik, searchText, dataUser, onPilih)

/** Isi lembar hak akses: layar master hak akses; kembali menutup lembarnya. */
@Composable
private fun userScreenHakAksesSheet(show: Boolean, onClose: () -> Unit) {
    // Renders nothing when show is false; back from the access-level screen calls onClose.
    if (show) Box(Modifier.fillMaxSize().padding(8.dp)) { HakAksesScreen(onBack = onClose) }
}

/**
 * Form user (user id, username, password, level) dengan tombol simpan/batal/hapus; pada layar
 * lebar daftar user tampil di sampingnya, pada layar sempit dibuka lewat tombol cari.
 */
@Composable
private fun userScreenFormContent(
    snackbarHostState: SnackbarHostState,
    isWideScreen: State<Boolean>,
    focusUserID: FocusRequester,
    scope: CoroutineScope,
    enterKodeUser: suspend () -> Unit,
    focusUserName: FocusRequester,
    focusPassword: FocusRequester,
    saveUser: suspend () -> Unit,
    deleteUser: suspend () -> Unit,
    isEdit: MutableState<Boolean>,
    userItem: MutableState<UsersModel>,
    showListDialog: MutableState<Boolean>,
    listHakAkses: MutableState<List<HakAksesModel>>,
    showHakAksesSheet: MutableState<Boolean>,
    isProcessing: MutableState<Boolean>,
    idUserForm: MutableState<String?>,
    showDeleteConfirm: MutableState<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredUsers: MutableState<List<UsersModel>>,
    terapkanUserKeForm: (UsersModel) -> Unit,
    toastLevel: MutableState<ToastLevel>,
) {
    // The Box lets the snackbar host overlay the bottom of the form and the list.
    Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize().padding(16.dp), verticalAlignment = Alignment.Top) {
            // On wide screens the form takes 0.4 of the width and the list beside it takes 0.6. On
            // narrow screens the form takes the full width and scrolls vertically.
            Column(Modifier.weight(if (isWideScreen(isWideScreen)) 0.4f else 1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (isEdit(isEdit)) "Edit User" else "Tambah User Baru",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.weight(1f),
                    )
                    // The narrow layout has no side list, so this button opens the list sheet
                    // instead.
                    if (!isWideScreen(isWideScreen)) SearchButton(showListDialog)
                }
                Spacer(Modifier.height(16.dp))
                // Pressing Next here runs the code lookup and moves focus to Username.
                CustomInput(
                    value = userItem(userItem).userId,
                    onValueChange = { changeCode(userItem, it) },
                    label = "User ID",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusUserID),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { enterKodeUserAction(scope, enterKodeUser, focusUserName) }),
                )
                Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))
                CustomInput(
                    value = userItem(userItem).userName,
                    onValueChange = { changeName(userItem, it) },
                    label = "Username",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusUserName),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusPasswordField(focusPassword) }),
                )
                Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))
                CustomInput(
                    value = userItem(userItem).password,
                    onValueChange = { changePassword(userItem, it) },
                    label = "Password",
                    isPassword = true,
                    modifier = Modifier.fillMaxWidth().focusRequester(focusPassword),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { saveUserAction(scope, saveUser) }),
                )
                Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The options are the level names from listHakAkses, which loadData fills, so
                    // the dropdown is empty until levels load.
                    CustomExposedDropdown(
                        value = userItem(userItem).level,
                        label = "Level Akses",
                        options = listHakAkses(listHakAkses).map { it.level },
                        onValueChange = { changeRole(userItem, it) },
                        modifier = Modifier.weight(1f),
                    )
                    // Opens the access-level sheet, where levels can be managed without leaving
                    // this screen.
                    CustomIconButton(
                        icon = Icons.Default.Security,
                        onClick = { setShowHakAksesSheet(showHakAksesSheet, true) },
                        contentDescription = "Atur hak akses",
                        tooltip = "Atur level hak akses",
                    )
                }
                Spacer(Modifier.height(24.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label and icon follow isEdit. The same saveUser runs in both modes, and
                    // only the id handling differs.
                    CustomButton(
                        text = if (isEdit(isEdit)) "UPDATE" else "SIMPAN",
                        icon = if (isEdit(isEdit)) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        onClick = { scope.launch { saveUser() } },
                        isLoading = isProcessing(isProcessing),
                        modifier = Modifier.weight(1f),
                        tooltip = "Simpan data user ke database",
                    )
                    // Resets the form without touching the repository.
                    CustomButton(
                        text = "BATAL",
                        icon = Icons.Default.Cancel,
                        onClick = { resetUserForm(isEdit, idUserForm, userItem, focusUserID) },
                        modifier = Modifier.weight(1f),
                        variant = CustomButtonVariant.Neutral,
                        tooltip = "Batalkan dan reset form",
                    )
                }
                // The delete button only exists in edit mode, and it opens a confirmation first
                // instead of deleting.
                if (isEdit(isEdit)) {
                    Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))
                    CustomButton(
                        text = "HAPUS",
                        icon = Icons.Default.Delete,
                        onClick = { setShowDeleteConfirm(showDeleteConfirm, true) },
                        modifier = Modifier.fillMaxWidth(),
                        variant = CustomButtonVariant.Danger,
                        tooltip = "Hapus data user dari database",
                    )
                }
                // Confirming launches the delete and closes the dialog at once, without waiting
                // for the delete to finish.
                if (showDeleteConfirm(showDeleteConfirm)) {
                    CustomDialog(
                        title = "Hapus User?",
                        message = "Yakin ingin menghapus user ini?",
                        confirmText = "HAPUS",
                        onConfirm = {
                            scope.launch { deleteUserAction(deleteUser) }
                            setShowDeleteConfirm(showDeleteConfirm, false)
                        },
                        dismissText = "BATAL",
                        onDismiss = { setShowDeleteConfirm(showDeleteConfirm, false) },
                        type = DialogType.QUESTION,
                    )
                }
            }
            // The side list is added only on wide screens, taking the 0.6 share next to the form.
            if (isWideScreen(isWideScreen)) {
                Spacer(Modifier.width(32.dp))
                UserListSection(
                    isWideScreen, urutKey, urutNaik, searchText, filteredUsers, terapkanUserKeForm, showListDialog,
                    Modifier.weight(0.6f).fillMaxHeight(),
                )
            }
        }
        // Every snackbar from the actions above is drawn through ToastSnack using the current
        // toast level.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { ToastSnack(toastLevel, it) }
    }
}

/** Satu baris daftar user; klik memuat user itu ke form. */
@Composable
private fun UserListItemContent(
    user: UsersModel,
    isWideScreen: State<Boolean>,
    terapkanUserKeForm: (UsersModel) -> Unit,
    showListDialog: MutableState<Boolean>,
) {
    // A row click applies the user through ApplyUserAndCloseDialog, which receives the user, the
    // form callback, the width state and the sheet flag.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = ApplyUserAndCloseDialog(terapkanUserKeForm, user, isWideScreen, showListDialog))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(user.userId, Modifier.weight(1f))
        Text(user.userName, Modifier.weight(1.5f))
        Text(user.level, Modifier.weight(1f))
    }
}
