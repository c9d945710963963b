/*
 * Builds a Compose screen that adds, edits and deletes EDC records through EDCManager. It shows a
 * form on the left and, on wide layouts, a list section on the right. Form values live in
 * remembered state: edcItem holds the record being edited, suffixKodeEdc mirrors its kode, and
 * isEdit together with idEdcForm decide whether saving updates or inserts. A record enters the
 * form either from initialEdc through a LaunchedEffect or through terapkanEdcKeForm; both reduce
 * sdSuffix to at most four trailing digits and stamp the fixed header and target ID. saveEDC and
 * deleteEDC set isProcessing, run their EDCManager call in a coroutine, report through
 * showMessageEDC, call resetFormEDC after success and clear isProcessing at the end.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType

/**
 * initialEdc seeds edcItem only on first composition, because that remember has no key. Afterwards
 * a different initialEdc reaches the form only through the LaunchedEffect keyed on it.
 * layoutState.isWide is re-read on each recomposition to choose the one-pane or two-pane layout.
 */
@Composable
fun EDCScreen(
    navController: NavController,
    layoutState: LayoutState,
    initialEdc: EdcItem? = null,
    modifier: Modifier = Modifier
) {
    // Scope tied to this composable's lifetime. Save, delete, focus moves and keyboard actions all
    // launch on it, so leaving the screen cancels coroutines that are still running.
    val scope = rememberCoroutineScope()

    // Base states
    val allAkun = remember { mutableStateOf(listOf<Map<String, String>>()) }

    // Header akun dari Settings (HDR EDC / BANK)
    val headerAkunEdc = remember { mutableStateOf("111102 - BANK") }

    // ID target (angka)
    val idTarget = remember { mutableStateOf("1111") }

    // EDC Item (kode = suffix saja, 4 digit)
    val edcItem = remember {
        // With no initialEdc the form starts from an empty record whose status is "aktif". A new
        // EDC is therefore saved with that status, since no field on this form changes it.
        mutableStateOf(
            initialEdc ?: EdcItem(
                kode = "",
                bank = "",
                headerAkun = "",
                targetId = "",
                status = "aktif",
                deskripsi = ""
            )
        )
    }

    // State untuk manage form
    val isEdit = remember { mutableStateOf(false) }
    // Null means no stored record is selected. In that case saveEDC inserts even when isEdit is
    // true, and deleteEDC reports an error and returns.
    val idEdcForm = remember { mutableStateOf<Int?>(null) }
    // Kept equal to edcItem.kode by the suffix field's onValueChange and by both fill paths. The
    // update branch of saveEDC takes its kode from here rather than from edcItem.
    val suffixKodeEdc = remember { mutableStateOf("") } // 4 digit suffix (kode EDC)

    // Shows the delete confirmation dialog. It is set by the HAPUS button and cleared by either
    // dialog button, and cleared again when deleteEDC finishes.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // True while a save or delete coroutine runs. It drives the loading state of SIMPAN/UPDATE and
    // HAPUS and disables BATAL.
    val isProcessing = remember { mutableStateOf(false) }

    // Dropdown list EDC untuk form
    val showListDialog = remember { mutableStateOf(false) }

    // State untuk list EDC
    val urutKey = remember { mutableStateOf("kode") }
    val urutNaik = remember { mutableStateOf(true) }
    val searchText = remember { mutableStateOf("") }

    // Responsive check
    val isWideScreen = remember { mutableStateOf(false) }
    // Copied from layoutState on every recomposition, so a rotation or window resize switches
    // layouts without a separate effect.
    isWideScreen.value = layoutState.isWide

    // Dummy cache
    val DUMMY_HEADER = "111102 - BANK"
    // saveEDC, terapkanEdcKeForm, applyHeaderAndIdTarget and the blank fallbacks in the initialEdc
    // effect all write these two constants into headerAkun and targetId.
    val DUMMY_ID = "1111"

    // Load settings EDC (async) - template aja
    suspend fun loadSettingsEdcAsync() {
        // Skip Keychain lookup on startup: struktur rekening sekarang hardcoded
    }

    // AUTO-FILL HELPERS (digunakan by onEnableEdit & manual fill)
    // Kode EDC = sdSuffix (angka pure, tanpa prefix)
    // Header dan idTarget sekarang hardcoded, tidak perlu dimuat dari Keychain
    fun applyHeaderAndIdTarget() {
        // Replaces only headerAkun and targetId through copy and leaves kode, bank, status and
        // deskripsi as typed. It is handed to onEnableEdit as a function reference.
        edcItem.value = edcItem.value.copy(
            headerAkun = DUMMY_HEADER,
            targetId = DUMMY_ID
        )
    }

    // Load settings async
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition. loadSettingsEdcAsync
        // has an empty body.
        loadSettingsEdcAsync()
    }

    // Auto-fill dari crossroad (iPad double-tap) ketika initialEdc berubah
    // State untuk track apakah form edit sudah diinisialisasi
    var isEditInitialized by remember { mutableStateOf(false) }
    // The effect restarts whenever a different initialEdc is passed, cancelling the previous run.
    LaunchedEffect(initialEdc) {
        // A null initialEdc or one with id 0 leaves the form untouched. Otherwise onEnableEdit
        // runs first, and the assignments below then overwrite edcItem, suffixKodeEdc and isEdit
        // with the normalized values.
        if (initialEdc != null && initialEdc.id != 0) {
            // Auto-enable edit mode jika ada initialEdc (iPad double-tap)
            onEnableEdit(
                initialEdc,
                idEdcForm,
                suffixKodeEdc,
                edcItem,
                isEdit,
                ::applyHeaderAndIdTarget
            )
            // Fill form secara instant dengan data dari initialEdc
            // Kode EDC = sdSuffix (angka pure, bukan dengan prefix)
            // Hapus semua non-numeric chars dan ambil 4 digit terakhir jika perlu
            val normalizedSuffix = initialEdc.sdSuffix.filter { it.isDigit() }
            // Jika sudah 4 digit, gunakan langsung; jika lebih dari 4, ambil 4 terakhir; jika kurang, gunakan semua
            val kodeEdc = when {
                // Example: sdSuffix "12-3456" filters to "123456", which has six digits, so the
                // next branch keeps the last four, "3456". "1234" already has four digits and is
                // used as is.
                normalizedSuffix.length == 4 -> normalizedSuffix
                normalizedSuffix.length > 4 -> normalizedSuffix.takeLast(4)
                else -> normalizedSuffix
            }
            // Fewer than four digits are kept without padding: "A7-9" gives kode "79". An sdSuffix
            // with no digits gives an empty kode, which saveEDC later rejects. A blank headerAkun
            // or targetId falls back to the constants.
            val edcFilled = EdcItem(
                id = initialEdc.id,
                kode = kodeEdc, // kode = suffix 4 digit
                bank = initialEdc.bank,
                headerAkun = initialEdc.headerAkun.ifBlank { DUMMY_HEADER },
                targetId = initialEdc.targetId.ifBlank { DUMMY_ID },
                status = initialEdc.status,
                deskripsi = initialEdc.deskripsi
            )
            // Only from here does the form show the record's bank and normalized kode, and edit
            // mode is confirmed just below.
            edcItem.value = edcFilled
            // Update suffix dari kode untuk konsistensi
            suffixKodeEdc.value = edcFilled.kode
            isEdit.value = true
            isEditInitialized = true
        }
    }

    // SAVE/UPDATE FUNCTION
    fun saveEDC() {
        // A snapshot is taken before launching, so bank and the other copied fields reflect the
        // moment of the call. In the update branch, kode is read from suffixKodeEdc inside the
        // coroutine instead.
        val item = edcItem.value
        // Checks run in order and stop at the first failure. A blank kode reports the kode message
        // even when bank is also blank, and nothing reaches EDCManager.
        if (item.kode.isBlank()) {
            showMessageEDC("Nomor rekening (kode) harus diisi!", "ERROR")
            return
        }
        // isNullOrBlank rejects a null bank as well as an empty or whitespace-only one.
        if (item.bank.isNullOrBlank()) {
            showMessageEDC("Nama bank harus diisi!", "ERROR")
            return
        }

        // Set before launching so the buttons show loading at once. It is cleared by the last
        // withContext block, which runs after both the success path and the caught-exception path.
        isProcessing.value = true

        // Jalankan operasi database di coroutine
        scope.launch {
            try {
                // Both conditions are needed for an update. If isEdit is true but idEdcForm is
                // still null, the save falls through to insert.
                if (isEdit.value && idEdcForm.value != null) {
                    // UPDATE - pastikan header dan target ID dari template
                    val updated = item.copy(
                        id = idEdcForm.value!!,
                        kode = suffixKodeEdc.value, // Pastikan suffix terupdate
                        headerAkun = DUMMY_HEADER, // Header dari template
                        targetId = DUMMY_ID // Target ID dari template
                    )
                    // The form's id replaces whatever id item carried, and the success message
                    // shows the kode that was actually sent.
                    EDCManager.getInstance().updateEdc(updated)
                    showMessageEDC("✏️ EDC ${updated.kode} berhasil di-update!", "SUCCESS")
                } else {
                    // INSERT baru dengan header dan target ID dari template
                    val newItem = item.copy(
                        headerAkun = DUMMY_HEADER, // Header dari template
                        targetId = DUMMY_ID // Target ID dari template
                    )
                    // An insert keeps item's own id and kode from the form; only the header and
                    // target are replaced.
                    EDCManager.getInstance().insertEdc(newItem)
                    showMessageEDC("💳 EDC ${newItem.kode} berhasil ditambahkan!", "SUCCESS")
                }

                // Kembali ke main thread untuk update UI
                withContext(Dispatchers.Main) {
                    // Reached only when the manager call returned without throwing. On an
                    // exception the form keeps its values, so the user can correct them and retry.
                    resetFormEDC(
                        focusNoAccount,
                        isEdit,
                        idEdcForm,
                        edcItem,
                        allAkun,
                        suffixKodeEdc
                    )
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // When e.message is null, Kotlin string templating prints "Error: null".
                    showMessageEDC("Error: ${e.message}", "ERROR")
                }
            }

            withContext(Dispatchers.Main) {
                isProcessing.value = false
            }
        }
    }

    // DELETE FUNCTION
    fun deleteEDC() {
        // Without a selected id there is nothing to delete, so this reports and returns before
        // isProcessing is touched.
        if (idEdcForm.value == null) {
            showMessageEDC("Data ID tidak valid!", "ERROR")
            return
        }

        isProcessing.value = true

        // Jalankan operasi database di coroutine
        scope.launch {
            try {
                val id = idEdcForm.value!!
                EDCManager.getInstance().deleteEdc(id)

                // Kembali ke main thread untuk update UI
                withContext(Dispatchers.Main) {
                    // The success message is shown before the form reset, and both run on Main.
                    showMessageEDC("🗑️ EDC berhasil dihapus!", "SUCCESS")

                    resetFormEDC(
                        focusNoAccount,
                        isEdit,
                        idEdcForm,
                        edcItem,
                        allAkun,
                        suffixKodeEdc
                    )
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showMessageEDC("Error: ${e.message}", "ERROR")
                }
            }

            withContext(Dispatchers.Main) {
                isProcessing.value = false
                // The dialog's HAPUS button already cleared this flag. Clearing it here as well
                // keeps the dialog closed whether the delete succeeded or threw.
                showDeleteConfirm.value = false
            }
        }
    }

    // ENTER KEY HANDLER untuk kode EDC (suffix)
    fun enterKodeEdc() {
        // A blank suffix leaves focus on the suffix field, so Next does nothing until something is
        // typed.
        if (suffixKodeEdc.value.isNotBlank()) {
            scope.launch {
                // The request targets focusBank, which the Nama Bank field attaches through its
                // focusRequester modifier.
                focusBank.requestFocus()
            }
        }
    }

    // Terapkan EDC terpilih ke form
    fun terapkanEdcKeForm(item: EdcItem) {
        // Header dan Target ID sekarang dummy/template
        // Kode EDC = sdSuffix (angka pure, tanpa prefix)
        // Hapus semua non-numeric chars dan ambil 4 digit terakhir jika perlu
        val normalizedSuffix = item.sdSuffix.filter { it.isDigit() }
        // Jika sudah 4 digit, gunakan langsung; jika lebih dari 4, ambil 4 terakhir; jika kurang, gunakan semua
        val kodeEdc = when {
            // This is the same normalization as in the initialEdc effect. Example: "0012345" keeps
            // its seven digits, then takeLast gives "2345".
            normalizedSuffix.length == 4 -> normalizedSuffix
            normalizedSuffix.length > 4 -> normalizedSuffix.takeLast(4)
            else -> normalizedSuffix
        }
        // Unlike the initialEdc path, header and target are always the constants here, even when
        // item carries its own values.
        val edcFilled = EdcItem(
            id = item.id,
            kode = kodeEdc, // kode = suffix 4 digit
            bank = item.bank,
            headerAkun = DUMMY_HEADER, // Dummy
            targetId = DUMMY_ID, // Dummy
            status = item.status,
            deskripsi = item.deskripsi
        )

        edcItem.value = edcFilled
        suffixKodeEdc.value = edcFilled.kode
        // The raw item.id is stored, so the next save takes the update branch for this record
        // instead of inserting a new one.
        idEdcForm.value = item.id
        isEdit.value = true

        // Closes the list dialog and moves focus to Nama Bank, so the bank name can be edited
        // straight away.
        showListDialog.value = false
        focusBank.requestFocus()
        showMessageEDC("✅ Data EDC diterapkan ke form", "SUCCESS")
    }

    // MAIN SCREEN
    Surface(
        shape = MaterialTheme.shapes.large,
        tonalElevation = CommonUiDimens.shellSurfaceTonalElevation,
        shadowElevation = CommonUiDimens.shellSurfaceTonalElevation,
        color = MaterialTheme.colorScheme.outlineVariant,
        modifier = Modifier.fillMaxSize()
    ) {
        // Toast state untuk EDC
        val toastLevel = rememberToastLevelEDC()

        // The Box lets the SnackbarHost sit over the bottom of the content while the Row fills the
        // whole area.
        Box(modifier = Modifier.fillMaxSize()) {
            // On wide screens the form takes weight 0.4 and the list takes 0.6, with a 32dp spacer
            // between them. On narrow screens the form's weight 1 fills the width and no list is
            // composed.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
            // Remembered here, so the form column keeps its scroll position across recompositions.
            val scrollState = rememberScrollState()

            // FORM SECTION (KIRI)
            Column(
                modifier = Modifier
                    .weight(if (isWideScreen.value) 0.4f else 1f)
                    .fillMaxHeight()
                    .verticalScroll(scrollState)
                    .imePadding()
            ) {
                // Title
                Text(
                    text = if (isEdit.value) "Edit EDC" else "Tambah EDC Baru",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 16.dp)
                )

                // Header Akun display (read-only)
                Text(
                    text = "Header Akun",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(4.dp))
                // Both header fields show literal strings with readOnly and an empty
                // onValueChange. They always display the fixed header, whatever edcItem.headerAkun
                // holds.
                CustomInput(
                    value = "111102 - BANK",
                    onValueChange = { },
                    label = "Header",
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = true,
                    tooltipText = "Header akun CoA untuk EDC"
                )

                Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))

                // Suffix input (4 digit) + tombol list
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Kode Header Akun (read-only, 6 digit)
                    CustomInput(
                        value = "111102",
                        onValueChange = { },
                        label = "Header",
                        modifier = Modifier.width(100.dp),
                        readOnly = true,
                        tooltipText = "Kode header akun"
                    )

                    // Suffix input
                    CustomInput(
                        value = suffixKodeEdc.value,
                        onValueChange = { suffix ->
                            suffixKodeEdc.value = suffix
                            edcItem.value = edcItem.value.copy(kode = suffix)
                        },
                        label = "Suffix (4 digit)",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusNoAccount)
                            .onKeyEvent { event ->
                                // Panah bawah membuka daftar EDC
                                if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                                    // The down-arrow key opens the EDC list on any width, even
                                    // though the dropdown icon appears only on narrow screens.
                                    // Returning true consumes the key event.
                                    showListDialog.value = true
                                    true
                                } else {
                                    // Other keys return false, so typing and other navigation
                                    // still reach the text field.
                                    false
                                }
                            },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Next
                        ),
                        keyboardActions = KeyboardActions(
                            onNext = {
                                scope.launch {
                                    // enterKodeEdc launches its own coroutine for the focus
                                    // request, so this outer launch only defers the call.
                                    enterKodeEdc()
                                }
                            }
                        ),
                        trailingIcon = {
                            // Tombol daftar EDC hanya untuk layar sempit
                            if (!isWideScreen.value) {
                                // On wide screens EDCListSection is already visible, so the icon
                                // is left out.
                                IconButton(onClick = { showListDialog.value = true }) {
                                    Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                                }
                            }
                        },
                        tooltipText = "Masukkan suffix 4 digit nomor rekening EDC"
                    )
                }

                Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))

                // Nama Bank
                CustomInput(
                    value = edcItem.value.bank ?: "",
                    onValueChange = { bank ->
                        edcItem.value = edcItem.value.copy(bank = bank)
                    },
                    label = "Nama Bank",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusBank),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        scope.launch {
                            // Pressing Done on the bank field saves directly and goes through the
                            // same validation as the SIMPAN button.
                            saveEDC()
                        }
                    }),
                    tooltipText = "Nama bank yang mengeluarkan EDC"
                )

                Spacer(Modifier.height(24.dp))

                // Action buttons - responsif, text bisa wrap
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // TOMBOL SIMPAN (Primary)
                    CustomButton(
                        label = if (isEdit.value) "UPDATE" else "SIMPAN",
                        onClick = {
                            scope.launch {
                                // The label and icon switch to UPDATE/Edit while isEdit is true.
                                // Whether saveEDC actually updates also depends on idEdcForm being
                                // non-null.
                                saveEDC()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        isLoading = isProcessing.value,
                        tooltipText = "Simpan data EDC ke database"
                    )

                    // TOMBOL BATAL (Neutral - abu-abu/kuning)
                    CustomButton(
                        label = "BATAL",
                        onClick = {
                            resetFormEDC(
                                focusNoAccount,
                                isEdit,
                                idEdcForm,
                                edcItem,
                                allAkun,
                                suffixKodeEdc
                            )
                        },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        enabled = !(isProcessing.value),
                        contentColor = MaterialTheme.colorScheme.error,
                        variant = CustomButtonVariant.Neutral,
                        tooltipText = "Batalkan dan reset form"
                    )
                }

                // HAPUS appears only in edit mode. It only opens the confirmation dialog; the
                // delete runs from the dialog's first button.
                if (isEdit.value) {
                    Spacer(Modifier.height(CommonUiDimens.fieldVerticalSpacing))

                    // TOMBOL HAPUS (Danger - merah)
                    CustomButton(
                        label = "HAPUS",
                        onClick = { showDeleteConfirm.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Delete,
                        isLoading = isProcessing.value,
                        contentColor = MaterialTheme.colorScheme.error,
                        variant = CustomButtonVariant.Danger,
                        tooltipText = "Hapus data EDC dari database"
                    )
                }

                // CUSTOM DIALOG CONFIRM DELETE (QUESTION)
                if (showDeleteConfirm.value) {
                    CustomDialog(
                        title = "Hapus EDC?",
                        message = "Yakin ingin menghapus EDC ini?",
                        onBtn1 = {
                            scope.launch {
                                // The dialog closes immediately without waiting for the delete.
                                // Progress then shows through isProcessing on the buttons.
                                deleteEDC()
                            }
                            showDeleteConfirm.value = false
                        },
                        onBtn2 = {
                            showDeleteConfirm.value = false
                        },
                        btn1Text = "HAPUS",
                        btn2Text = "BATAL",
                        buttonCount = 2,
                        dialogType = DialogType.QUESTION
                    )
                }
            }

            // LIST EDC (KANAN) - hanya untuk iPad/wide
            if (isWideScreen.value) {
                Spacer(Modifier.width(32.dp))
                // Composed only on wide screens, and it takes the 0.6 share of the Row next to the
                // form.
                EDCListSection(
                    modifier = Modifier
                        .weight(0.6f)
                        .fillMaxHeight()
                )
            }
        }

            // Snackbar untuk EDC Screen
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp)
            ) { data ->
                // Warna snackbar mengikuti level toast
                Snackbar(
                    snackbarData = data,
                    containerColor = when (toastLevel.value) {
                        "ERROR" -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.inverseSurface
                    }
                )
            }
        }
    }
}
