/*
 * Renders the user master screen: a form for id, name, password and access level, plus a user list
 * that sits beside the form on wide screens or opens as a dialog on narrow ones. Entering or
 * picking an id looks the user up and switches to edit mode. Save creates or updates through
 * userRepo, and delete goes through a confirmation dialog. Each outcome patches data and
 * filteredUsers in place and posts a message through toastMessage and toastLevel. On entry the
 * screen fills shared data and access levels if they are empty, then loads the list.
 */
package snr.keikopos.feature.master

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.DialogType
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.UserModel

/**
 * FlowPreview is the kotlinx.coroutines opt-in marker, so callers are flagged for opt-in as well.
 */
@FlowPreview
@Composable
fun UserScreen(onBack: () -> Unit, drawerState: DrawerState) {
    // Coroutines started on this scope are cancelled when UserScreen leaves the composition,
    // including pending lookups, saves and list loads.
    val scope = rememberCoroutineScope()
    // The three focus requesters form the keyboard path id → name → password, driven by each
    // field's onNext.
    val focusUserID = remember { FocusRequester() }
    val focusUserName = remember { FocusRequester() }
    val focusPassword = remember { FocusRequester() }

    // isEdit decides the save branch and makes the id field read-only. It also switches the title,
    // the save button's label and icon, and whether HAPUS is shown.
    val isEdit = remember { mutableStateOf(false) }
    // The whole form is one immutable UserModel. Each keystroke replaces it with a copy, so every
    // field change is a single state write.
    val userItem = remember { mutableStateOf(UserModel()) }

    // The down arrow or the trailing icon opens it, and its value keys the effect that installs
    // the Enter handler.
    val showListDialog = remember { mutableStateOf(false) }
    // Only a successful create sets it, and loadListUser clears it after copying the list's last
    // row into the form.
    val saveSuccess = remember { mutableStateOf(false) }
    // ── State ──────────────────────────────────────
    val listHakAkses = remember { mutableStateOf<List<HakAksesModel>>(emptyList()) }
    // Opens HakAksesBottomSheet. The Lihat Data Hak Akses row or its icon sets it, and the sheet's
    // dismiss clears it.
    val showHakAksesSheet = remember { mutableStateOf(false) }

    // The buttons read isProcessing to show loading and to disable BATAL.
    val isProcessing = remember { mutableStateOf(false) }

    val snackbarHostState = remember { SnackbarHostState() }
    // Paired with toastMessage: each outcome writes both, and the level is handed to
    // ToastSnackbar.
    val toastLevel = remember { mutableStateOf(DialogType.INFO) }

    // Simpan user id saat edit
    val idUserForm = remember { mutableStateOf("") }

    // Shows the delete dialog. HAPUS sets it, and either dialog button or a successful delete
    // clears it.
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // State untuk fitur cari
    val searchText = remember { mutableStateOf("") }

    // filteredUsers is what UserListSection receives. Save, delete and load keep it in step with
    // data, so the list updates without a refetch.
    val filteredUsers = remember { mutableStateOf<List<UserModel>>(emptyList()) }

    // listState holds the full loaded list. The Enter handler searches it, and the post-create
    // step takes its last row.
    val listState = remember { mutableStateOf<List<UserModel>>(emptyList()) }
    // Read through .value, so the layout below recomposes when the breakpoint changes. Wide shows
    // form and list side by side; narrow shows the form alone at full weight with the list behind
    // the trailing icon.
    val isWideScreenState = BreakpointUtil.isWideScreen()

    // The starting sort key and direction are passed as states so that UserListSection can change
    // them.
    val urutKey = remember { mutableStateOf("Level") }
    val urutNaik = remember { mutableStateOf(true) }

    // Looks up the typed userId. On a hit it fills the form and switches to edit mode. On a miss
    // it resets the form and shows a warning.
    val enterKodeUser: suspend () -> Unit = {
        scope.launch {
            val isSuccess = withContext(Dispatchers.IO) {
                // Only the first emission of the flow is used. An empty flow or a null result
                // counts as "not found".
                val response = userRepo.getById(userItem.value.userId).firstOrNull() ?: return@withContext false
                if (response != null) {
                    idUserForm.value = response.userId
                    userItem.value = response
                    true
                } else {
                    false
                }
            }

            // The lookup result is reduced to a Boolean so that the focus and toast handling here
            // runs after leaving the IO context.
            if (isSuccess) {
                isEdit.value = true
                // Penting: gunakan requestFocus + pendekatan sederhana untuk pindah fokus antar input
                focusUserName.requestFocus()
            } else {
                // The miss path passes the same four states to resetForm as the BATAL button does.
                resetForm(focusUserID, isEdit, idUserForm, userItem)
                // The toast fields are set from a second coroutine on the same scope, after
                // resetForm has run.
                scope.launch {
                    toastMessage.value = "User tidak ditemukan"
                    toastLevel.value = DialogType.WARNING
                }
            }
        }
    }

    // FUNGSI SIMPAN
    val saveUser: suspend () -> Unit = {
        val saveResult = withContext(Dispatchers.IO) {
            // All text fields are trimmed before saving, so " adm " and "adm" are stored the same.
            // A null level stays null.
            val cleanUserItem = userItem.value.copy(
                userId = userItem.value.userId.trim(),
                userName = userItem.value.userName.trim(),
                password = userItem.value.password.trim(),
                level = userItem.value.level?.trim()
            )
            // isEdit chooses between update and create. After a successful update, the row with
            // the same userId is replaced in both lists, so the list reflects the change without a
            // reload.
            if (isEdit.value) {
                // The Boolean from update becomes the result of withContext. also adds the list
                // patch only when that Boolean is true, without changing the result.
                userRepo.update(cleanUserItem).also {
                    if(it) {
                        // Matching by userId works because the id cannot change in edit mode.
                        // Every other row is kept as the same object.
                        data.value = data.value.map { dti -> if (dti.userId == cleanUserItem.userId) cleanUserItem else dti }
                        // The filtered list gets the same replacement, so an edited row keeps its
                        // place in the visible list.
                        filteredUsers.value = filteredUsers.value.map { dti -> if (dti.userId == cleanUserItem.userId) cleanUserItem else dti }
                    }
                }
            } else {
                // Only the create path sets saveSuccess. A new row is appended to the end of both
                // lists.
                userRepo.create(cleanUserItem).also {
                    if(it) {
                        saveSuccess.value = true
                        // += on the state builds a new list and assigns it, and that assignment is
                        // what notifies readers. Adding to the old list in place would not.
                        data.value += cleanUserItem
                        // A created user is appended to the filtered list even if it does not
                        // match the current search text.
                        filteredUsers.value += cleanUserItem
                    }
                }
            }
        }

        when(saveResult) {
            // The form is reset only on success. On failure the typed values stay so the save can
            // be retried.
            true -> {
                toastMessage.value = "Data user berhasil disimpan"
                toastLevel.value = DialogType.INFO
                resetForm(focusUserID, isEdit, idUserForm, userItem)
            }
            false -> {
                toastMessage.value = "Gagal menyimpan data user"
                toastLevel.value = DialogType.WARNING
            }
        }
    }


    // FUNGSI DELETE (Hanya dipanggil dari dalam Dialog)
    val deleteUser: suspend () -> Unit = {
        val isSuccess = withContext(PlatformUtil.getPlatformIODispatcher()) {
            // Deletes by the id in the form. That field is read-only in edit mode, so it still
            // matches the record that was loaded.
            userRepo.deleteById(userItem.value.userId)
        }

        if (isSuccess) {
            // Rows are removed from the local lists only after the repository reports success.
            data.value = data.value.filter { it.userId != userItem.value.userId }
            // Both filters read userItem.value.userId after the delete has returned, so they must
            // run before resetForm receives userItem.
            filteredUsers.value = filteredUsers.value.filter { it.userId != userItem.value.userId }
            toastMessage.value = "User berhasil dihapus"
            toastLevel.value = DialogType.INFO
            resetForm(focusUserID, isEdit, idUserForm, userItem)
            showDeleteConfirm.value = false
        } else {
            toastMessage.value = "Gagal menghapus user"
            toastLevel.value = DialogType.WARNING
        }
    }

    // LOAD DATA LIST USER
    fun loadListUser() {
        // Shows the cached data first, then refetches from userRepo only when the stored count
        // differs from the cached size. For example, 5 cached and a count of 6 triggers getAll,
        // while 5 and 5 keeps the cache even if records were edited elsewhere.
        scope.launch {
            // data is read once here, and the later steps compare its size with the stored count.
            val result = data.value
            // An empty cache leaves the current lists as they are until the count check below
            // decides.
            if (result.isNotEmpty()) {
                // Showing the cached rows first means the list is not empty while count runs.
                listState.value = result
                filteredUsers.value = result // Set juga ke filteredUsers
            }
            try {
                // count and getAll may throw. Any exception goes to the catch below and leaves the
                // lists as they were set above.
                val quantity = userRepo.count()
                // A count of zero clears the cache, the full list and the filtered list together,
                // so none of them keeps stale rows.
                if(quantity != 0L) {
                    // A refetch replaces all three lists together with the same result.
                    if (quantity != result.size.toLong()) {
                        val updatedData = userRepo.getAll()
                        listState.value = updatedData
                        filteredUsers.value = updatedData // Set juga ke filteredUsers
                        data.value = updatedData
                    }
                } else {
                    listState.value = listOf()
                    filteredUsers.value = listOf() // Set juga ke filteredUsers
                    data.value = listOf()
                }

                // Efek terapkan ke form
                if(saveSuccess.value) {
                    // Runs only after a successful create has set saveSuccess. The last row of the
                    // list is loaded into the form, and an empty list leaves the form unchanged.
                    listState.value.lastOrNull()?.let {
                        // When listState came from data, its last row is the user that saveUser
                        // just appended. After a refetch, it is whatever getAll put last.
                        userItem.value = it
                    }
                    // It is cleared after one use so that a later load does not overwrite the form
                    // again.
                    saveSuccess.value = false
                }
            } catch (e: Exception) {
                // The exception message is shown as it is, and a null message appears as the text
                // null.
                toastMessage.value = "Gagal memuat data: ${e.message}"
                toastLevel.value = DialogType.WARNING
            }
        }
    }

    // Efek pemuatan awal daftar user
    LaunchedEffect(Unit) {
        // This effect and the second LaunchedEffect(Unit) below both start on first composition.
        // The list therefore loads at once and again after the 250 ms pause.
        loadListUser()
    }

    // Efek navigasi saat back
    SideEffect {
        // SideEffect runs after every successful composition, so the back action is reassigned
        // each time and always calls the latest onBack.
        onHardwareBackAction = { onBack() }
    }

    // Re-runs whenever userId changes. Blank or whitespace-only ids are skipped, so clearing the
    // field never triggers a lookup.
    LaunchedEffect(userId.value) {
        // Typing changes userItem.value.userId, not userId. userId is set by terapkanUserKeForm,
        // so this runs after a list pick and looks up the id that the pick just put in userItem.
        if(userId.value.trim().isNotEmpty()) {
            enterKodeUser()
        }
    }

    // Loads a chosen list row into the form in edit mode. Because it also writes userId, the
    // effect keyed on userId fetches the same user again.
    val terapkanUserKeForm: (UserModel) -> Unit = { user ->
        userId.value = user.userId
        idUserForm.value = user.userId
        userItem.value = user

        isEdit.value = true
        showListDialog.value = false
        focusUserName.requestFocus()
    }

    // Muat data saat layar dimuat pertama kali
    LaunchedEffect(Unit) {
        // Shared data and access levels are fetched only when still empty. The user list is loaded
        // after a 250 ms pause.
        if(data.value.isEmpty()) {
            getAllData()
        }
        if(dataHakAkses.value.isEmpty()) {
            getAllHakAkses()
        }
        // listHakAkses gets a one-time copy of dataHakAkses.value. Later changes to dataHakAkses
        // do not reach the dropdown or the sheet.
        listHakAkses.value = dataHakAkses.value
        // The pause keeps this load from starting together with the one started by the first
        // effect.
        delay(250)
        loadListUser()
    }

    // Daftarkan handler Enter untuk screen ini saja
    LaunchedEffect(showListDialog.value) {
        // The global Enter handler exists only while the user list dialog is open and is cleared
        // to null when it closes. The match on userId is exact, with no trimming.
        onGlobalEnter = if(showListDialog.value) {
            {
                // The search uses listState, the full list, not the filtered one. A row hidden by
                // the search text can still be picked with Enter.
                val daftarDitemukan = listState.value.find { it.userId == userId.value }

                if (daftarDitemukan != null) {
                    // A match goes through the same path as a row pick. That path sets userId, so
                    // the lookup effect runs as well.
                    terapkanUserKeForm(daftarDitemukan)
                } else {
                    toastMessage.value = "User tidak ditemukan"
                    toastLevel.value = DialogType.WARNING
                    // A miss also closes the dialog, and the effect keyed on showListDialog then
                    // clears this handler.
                    showListDialog.value = false
                }
            }
        } else {
            null
        }
    }
    // The outer Box lets the SnackbarHost be aligned to the bottom, over the row.
    Box(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // scrollState is remembered inside the Row, so the form's scroll position survives
            // recompositions of this row.
            val scrollState = rememberScrollState()
            // FORM SECTION
            Column(
                modifier = Modifier
                    .weight(if (isWideScreenState.value) 0.45f else 1f)
                    .fillMaxHeight()
                    // 1. Scroll vertikal agar panel form tetap aman di window sempit/landscape.
                    .verticalScroll(scrollState)
                    // 2. Tambahkan padding sebesar tinggi keyboard agar input tidak tertutup keyboard
                    .imePadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title follows isEdit, as the save button's label and icon do.
                Text(
                    text = if (isEdit.value) "Edit User" else "Tambah User Baru",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 16.dp)
                )

                // The id field is the entry point: Next runs the lookup, the down arrow opens the
                // list, and edit mode makes it read-only. Its change handler is remembered without
                // keys but reads userItem.value when called, so it always copies the current form.
                CustomInput(
                    value = userItem.value.userId,
                    onValueChange = remember { { userItem.value = userItem.value.copy(userId = it) } },
                    label = "User id",
                    description = "ID unik user untuk login",
                    readOnly = isEdit.value,
                    modifier = Modifier.fillMaxWidth().focusRequester(focusUserID).onKeyEvent(remember {
                        { event: KeyEvent ->
                            // Panah bawah membuka daftar user
                            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && !showListDialog.value) {
                                // The guard on showListDialog lets a second down arrow pass
                                // through while the dialog is open.
                                showListDialog.value = true
                                // Returning true consumes the event, so it is not passed on to
                                // other key handlers.
                                true
                            } else false
                        }
                    }),
                    trailingIcon = if(!isWideScreenState.value) {
                        {
                            // This toggle appears on narrow screens only. On wide screens the list
                            // is already beside the form.
                            ShowListDialogContent(showListDialog)
                        }
                    } else null,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(
                        onNext = remember(scope, enterKodeUser) { {
                            scope.launch {
                                enterKodeUser()
                                // enterKodeUser launches its lookup as a separate coroutine and
                                // returns at once, so this focus request runs before the lookup
                                // finishes.
                                focusUserName.requestFocus()
                            }
                        } }
                    )
                )

                Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))
                CustomInput(
                    value = userItem.value.userName,
                    onValueChange = remember { { userItem.value = userItem.value.copy(userName = it) } },
                    label = "Username",
                    description = "Nama tampilan user",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusUserName),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(
                        onNext = remember { {
                            // Next on the name field only moves focus. No lookup or save happens
                            // here.
                            focusPassword.requestFocus()
                        } }
                    )
                )

                Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))
                // PasswordVisualTransformation masks only what is drawn, and userItem holds the
                // password as typed.
                CustomInput(
                    value = userItem.value.password,
                    onValueChange = remember { { userItem.value = userItem.value.copy(password = it) } },
                    label = "Password",
                    description = "Password untuk login user",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusPassword),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = remember(scope, saveUser) { {
                            // Pressing Done on the password field saves, using the same path as
                            // the SIMPAN/UPDATE button.
                            scope.launch { saveUser() }
                        } }
                    ),
                    visualTransformation = PasswordVisualTransformation()
                )

                Spacer(Modifier.height(16.dp))
                // A null level shows as empty. The choices are the level names from listHakAkses,
                // and a pick stores that name as the user's level.
                CustomExposedDropdown(
                    value = userItem.value.level ?: "",
                    label = "Level Akses",
                    items = listHakAkses.value.map { it.level },
                    onItemSelected = remember { { userItem.value = userItem.value.copy(level = it) } },
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                )

                Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))
                // LIHAT DATA HAK AKSES
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { showHakAksesSheet.value = true }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The whole row, including this text, and the icon button both open the same
                    // sheet.
                    Text(
                        text = "Lihat Data Hak Akses",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                    CustomIconButton(
                        onClick = { showHakAksesSheet.value = true },
                        icon = Icons.Default.Security,
                        description = "Buka data hak akses untuk melihat detail permission",
                        contentDescription = "Lihat Hak Akses",
                        tint = MaterialTheme.colorScheme.primary,
                        size = 32.dp
                    )
                }

                Spacer(Modifier.height(24.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One button serves both create and update, and saveUser chooses by isEdit
                    // when it runs. saveUser is a new lambda on each composition, so the keyed
                    // remember rebuilds the click handler then too, and a click runs the current
                    // saveUser.
                    CustomButton(
                        text = if (isEdit.value) "UPDATE" else "SIMPAN",
                        onClick = remember(scope, saveUser) { {
                            scope.launch { saveUser() }
                        } },
                        icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        description = "Simpan data user ke database",
                        isLoading = isProcessing.value,
                        modifier = Modifier.weight(1f)
                    )

                    // BATAL only resets the form. It does not touch data or the lists.
                    CustomButton(
                        text = "BATAL",
                        onClick = remember { { resetForm(focusUserID, isEdit, idUserForm, userItem) } },
                        icon = Icons.Default.Cancel,
                        description = "Batalkan dan reset form",
                        variant = CustomButtonVariant.Neutral,
                        enabled = !isProcessing.value,
                        containerColor = MaterialTheme.colorScheme.error,
                        modifier = Modifier.weight(1f)
                    )
                }

                // Delete is offered only in edit mode and always goes through the confirmation
                // dialog.
                if(isEdit.value) {
                    Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))
                    CustomButton(
                        text = "HAPUS",
                        onClick = remember { { showDeleteConfirm.value = true } },
                        icon = Icons.Default.Delete,
                        description = "Hapus data user dari database",
                        variant = CustomButtonVariant.Danger,
                        isLoading = isProcessing.value,
                        containerColor = MaterialTheme.colorScheme.error,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                if (showDeleteConfirm.value) {
                    CustomDialog(
                        title = "Hapus User?",
                        message = "Yakin ingin menghapus user ini?",
                        type = DialogType.QUESTION,
                        confirmText = "HAPUS",
                        dismissText = "BATAL",
                        buttonCount = 2,
                        onConfirm = remember(scope, deleteUser) {
                            {
                                // The dialog closes at once without waiting for the delete.
                                // deleteUser reports the outcome through the toast.
                                scope.launch {
                                    deleteUser()
                                }
                                showDeleteConfirm.value = false
                            }
                        },
                        onDismiss = remember { { showDeleteConfirm.value = false } },
                    )
                }
            }
            // SECTION DAFTAR USER (Wide Screen)
            if (isWideScreenState.value) {
                // The 32 dp gap and the 0.55 weight exist only in the wide layout. Together with
                // the form's 0.45, the weights add up to 1.
                Spacer(modifier = Modifier.width(32.dp))
                // The list section shares urutKey, urutNaik, searchText and filteredUsers as
                // states. It receives terapkanUserKeForm to load a row into the form.
                UserListSection(
                    isWideScreenState = isWideScreenState,
                    urutKey = urutKey,
                    urutNaik = urutNaik,
                    searchText = searchText,
                    filteredUsers = filteredUsers,
                    terapkanUserKeForm = terapkanUserKeForm,
                    showListDialog = showListDialog,
                    modifier = Modifier.weight(0.55f)
                        .fillMaxHeight()
                )
            }
        }

        // Shown while showHakAksesSheet is true. The sheet's dismiss sets it to false, which
        // removes the sheet on the next composition.
        if (showHakAksesSheet.value) {
            HakAksesBottomSheet(
                list = listHakAkses.value,
                showSheet = showHakAksesSheet,
                modifier = Modifier
            )
        }

        // === SNACKBAR ===
        // SnackbarHost harus berada di paling bawah agar ngambang di atas semua elemen.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
        ) { data ->
            ToastSnackbar(toastLevel, data)
        }
    }
}

/**
 * Toggles the user list dialog. The arrow rotates to 180 degrees over 300 ms while the dialog is
 * open and back to 0 when closed.
 */
@Composable
fun BoxScope.ShowListDialogContent(
    showListDialog: MutableState<Boolean>
) {
    val isVisible = showListDialog.value
    // animateFloatAsState animates from the current angle, so a quick toggle reverses smoothly
    // instead of jumping.
    val rotation by animateFloatAsState(
        targetValue = if (isVisible) 180f else 0f,
        animationSpec = tween(300)
    )

    // The BoxScope receiver is what makes align available. This composable can therefore be called
    // only from a Box-scoped slot such as CustomInput's trailingIcon.
    CustomIconButton(
        onClick = { showListDialog.value = !showListDialog.value },
        icon = Icons.Default.ArrowDropDown,
        description = "Buka daftar user yang tersedia",
        contentDescription = "Dropdown",
        modifier = Modifier.rotate(rotation).align(Alignment.CenterEnd)
    )
}

/**
 * Dismissing only sets showSheet to false. The caller decides whether the sheet is shown.
 */
@Composable
fun HakAksesBottomSheet(
    list: List<HakAksesModel>,
    showSheet: MutableState<Boolean>,
    modifier: Modifier,
) {
    // HakAksesCard draws each list entry inside the sheet's item slot.
    CustomBottomSheet(
        modifier = modifier,
        title = "Data Hak Akses",
        items = list,
        onDismiss = { showSheet.value = false }
    ) { acces ->
        HakAksesCard(acces)
    }
}

/**
 * mapOf keeps insertion order, so the rows appear in the order listed. Each flag is shown as "Ya"
 * or "Tidak".
 */
@Composable
fun HakAksesCard(
    hakAkses: HakAksesModel,
) {
    // The level name is the card's title, and the map entries become its label and value lines.
    CustomList(
        title = hakAkses.level,
        data = mapOf(
            "Akses Data User" to if(hakAkses.aksesDataUser) "✅ Ya" else "❌ Tidak",
            "Akses Level Akses" to if(hakAkses.aksesDataHakAkses) "✅ Ya" else "❌ Tidak",
            "Akses Data SKU" to if(hakAkses.aksesDataSku) "✅ Ya" else "❌ Tidak",
            "Akses Data Kategori" to if(hakAkses.aksesDataKategori) "✅ Ya" else "❌ Tidak",
            "Akses Data Satuan" to if(hakAkses.aksesDataSatuan) "✅ Ya" else "❌ Tidak",
            "Akses Data Holder" to if(hakAkses.aksesDataHolder) "✅ Ya" else "❌ Tidak",
            "Akses Data Hak Akses" to if(hakAkses.aksesDataHakAkses) "✅ Ya" else "❌ Tidak",
            "Akses Data Gudang" to if(hakAkses.aksesDataGudang) "✅ Ya" else "❌ Tidak",
            "Akses Data Outlet" to if(hakAkses.aksesDataOutlet) "✅ Ya" else "❌ Tidak",
            "Akses Procurement" to if(hakAkses.aksesProcurement) "✅ Ya" else "❌ Tidak",
            "Akses Payment" to if(hakAkses.aksesPayment) "✅ Ya" else "❌ Tidak",
            "Akses Stock" to if(hakAkses.aksesStock) "✅ Ya" else "❌ Tidak",
            "Akses Kas" to if(hakAkses.aksesKas) "✅ Ya" else "❌ Tidak",
            "Akses Settings" to if(hakAkses.aksesSettings) "✅ Ya" else "❌ Tidak",
            "Akses Penjualan" to if(hakAkses.aksesJual) "✅ Ya" else "❌ Tidak",
            "Akses Retur Penjualan" to if(hakAkses.aksesReturnJual) "✅ Ya" else "❌ Tidak",
            "Akses Pesanan Penjualan" to if(hakAkses.aksesPesananJual) "✅ Ya" else "❌ Tidak",
            "Akses Pembelian" to if(hakAkses.aksesBeli) "✅ Ya" else "❌ Tidak",
            "Akses Retur Pembelian" to if(hakAkses.aksesReturnBeli) "✅ Ya" else "❌ Tidak",
            "Akses Pesanan Pembelian" to if(hakAkses.aksesPesananBeli) "✅ Ya" else "❌ Tidak",
            "Akses Hutang" to if(hakAkses.aksesHutang) "✅ Ya" else "❌ Tidak",
            "Akses Piutang" to if(hakAkses.aksesPiutang) "✅ Ya" else "❌ Tidak",
            "Akses Laporan" to if(hakAkses.aksesLaporan) "✅ Ya" else "❌ Tidak",
        ),
        modifier = Modifier.fillMaxWidth(),
        elevation = 8.dp,
        showCardBackground = false
    )
}
