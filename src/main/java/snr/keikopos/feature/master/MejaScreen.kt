/*
 * Shows restaurant tables in an adaptive grid and lets the user search, sort, add, edit and delete
 * them. The rows come from the DAO through `loadData` into `listMeja`, and `filtered` derives the
 * visible, sorted list from that state. The add/edit sheet and the delete sheet both write through
 * the DAO on `Dispatchers.Default` and then call `loadData` again, so the grid shows the database
 * state after each change. These sheets share remembered state: the form fields and `editItem`
 * must be set before `showForm` becomes true, and `deleteTarget` must be set for the delete sheet
 * to appear.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.CommonFormSheet
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.LaunchedEffectIsyarat
import snr.keikopos.global.ToastLevel
import snr.keikopos.util.BackHandler

/**
 * Layar manajemen data meja restoran.
 *
 * Menyediakan antarmuka untuk menambah, mengubah, menghapus, mencari, dan mengurutkan data meja
 * yang ditampilkan dalam grid.
 *
 * @param onBack Aksi navigasi kembali.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MejaScreen(
    onBack: () -> Unit
) {
    // This scope belongs to the composition, so any save or delete coroutine launched from a
    // button is cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // The wide-screen flag sets the sheet widths, the 60% column width and the minimum grid cell
    // size below.
    val isWideScreen by AppViewportState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    // There is one shared level for every snackbar. Each save path assigns it just before calling
    // `showSnackbar`, and `CustomToastSnackbar` reads it when it draws the toast.
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }

    // The system back action calls the same `onBack` as the top bar's back button.
    BackHandler { onBack() }

    // The DAO is fetched once for the composition, and `loadData` is remembered against this
    // instance.
    val mejaDao = remember { DatabaseHelper.getDatabase().mejaDao() }

    // This is kept as a `MutableState` rather than a delegate, so the `loadData` lambda can assign
    // `.value` and `filtered` can use `listMeja.value` as a remember key.
    val listMeja = remember { mutableStateOf<List<MejaEntity>>(emptyList()) }
    var searchText by remember { mutableStateOf("") }
    // The sort key must match one of the keys given to `BarisCariUrut`. Any other value falls
    // through to sorting by nomor.
    var urutKey by remember { mutableStateOf("nomor") }
    var urutNaik by remember { mutableStateOf(true) }
    // `editItem` decides whether Simpan updates that row or inserts a new one. When it is null,
    // the form runs in add mode.
    var showForm by remember { mutableStateOf(false) }
    var editItem by remember { mutableStateOf<MejaEntity?>(null) }
    // The confirmation sheet opens only while both `showDeleteConfirm` and `deleteTarget` are set.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<MejaEntity?>(null) }

    // Form state
    var formNomor by remember { mutableStateOf("") }
    var formNama by remember { mutableStateOf("") }
    // Capacity is held as text. Its default "4" matches the fallback used when the text can't be
    // parsed on save.
    var formKapasitas by remember { mutableStateOf("4") }
    // The default location is the first entry of `lokasiOptions` in the form.
    var formLokasi by remember { mutableStateOf("INDOOR") }

    val focusNomor = remember { FocusRequester() }
    val focusNama = remember { FocusRequester() }

    /** Muat semua data meja ke state. */
    val loadData: suspend () -> Unit = remember(mejaDao) {
        // `getAll` runs on `Dispatchers.Default`. The assignment to state happens back on the
        // caller's context after `withContext` returns.
        suspend {
            // The whole list is replaced. This recomposes the screen and recomputes `filtered`,
            // because `listMeja.value` is one of its keys.
            listMeja.value = withContext(Dispatchers.Default) { mejaDao.getAll() }
        }
    }

    // With the constant key `Unit`, this effect runs once when the screen first enters
    // composition.
    LaunchedEffect(Unit) { loadData() }
    // `LaunchedEffectIsyarat` also runs `loadData`, so the list is fetched again whenever that
    // block fires, not only on the first composition.
    LaunchedEffectIsyarat { loadData() }

    // The list is recomputed only when the search text, loaded rows, sort key or direction change.
    // Matching is a case-insensitive substring test on nomor or nama, so "a1" finds nomor "A1".
    // Blank text such as "  " keeps every row.
    val filtered = remember(searchText, listMeja.value, urutKey, urutNaik) {
        val tersaring = if (searchText.isBlank()) listMeja.value
        else listMeja.value.filter { it.nomor.contains(searchText, ignoreCase = true) || it.nama.contains(searchText, ignoreCase = true) }
        // `sortedBy` is stable, and string keys compare character by character. For example, nomor
        // "10" sorts before "2", and status groups sort alphabetically.
        val hasil = when (urutKey) {
            "nama" -> tersaring.sortedBy { it.nama }
            "kapasitas" -> tersaring.sortedBy { it.kapasitas }
            "lokasi" -> tersaring.sortedBy { it.lokasi }
            "status" -> tersaring.sortedBy { it.status }
            else -> tersaring.sortedBy { it.nomor }
        }
        // Descending order reverses the ascending result, so rows with equal keys also come out in
        // reversed order.
        if (urutNaik) hasil else hasil.reversed()
    }

    // ===== KONFIRMASI HAPUS =====
    if (showDeleteConfirm && deleteTarget != null) {
        // Dismissing the sheet by gesture clears both the flag and the target, just like Batal
        // does.
        CommonResponsiveSheet(
            show = true,
            onDismiss = { showDeleteConfirm = false; deleteTarget = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            isWideScreen = isWideScreen,
            widthFraction = if (isWideScreen) 0.35f else 0.85f
        ) {
            Column(modifier = Modifier.padding(CommonUiDimens.spacingLg)) {
                Text("Hapus Meja?", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                // `deleteTarget` is a delegated `var`, so it can't be smart-cast and needs the
                // safe call even inside the non-null check above.
                Text("Meja nomor ${deleteTarget?.nomor} akan dihapus.")
                Spacer(Modifier.height(CommonUiDimens.spacingMd))
                Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    // `deleteTarget` is read again inside the coroutine, at the moment Hapus runs.
                    // The sheet stays open until the delete and the reload have both finished, and
                    // only then are the flags cleared.
                    CustomButton(text = "Hapus", backgroundColor = MaterialTheme.colorScheme.error, variant = CustomButtonVariant.Danger, onClick = {
                        scope.launch {
                            // If the target became null in the meantime, nothing is deleted, but
                            // the sheet still closes.
                            deleteTarget?.let {
                                withContext(Dispatchers.Default) { mejaDao.delete(it) }
                                loadData()
                            }
                            showDeleteConfirm = false
                            deleteTarget = null
                        }
                    })
                    // Cancelling makes no database call and only closes the sheet.
                    CustomOutlinedButton(text = "Batal", onClick = { showDeleteConfirm = false; deleteTarget = null })
                }
            }
        }
    }

    // ===== FORM TAMBAH / EDIT =====
    if (showForm) {
        // The title follows `editItem`. Dismissing clears `showForm` and `editItem` but leaves the
        // field values, which the add and edit buttons overwrite before the form opens again.
        CommonFormSheet(
            show = true,
            onDismiss = { showForm = false; editItem = null },
            title = if (editItem != null) "Edit Meja" else "Tambah Meja",
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            isWideScreen = isWideScreen
        ) {
            // Nomor is the only required field. Simpan rejects it if it is blank.
            CustomInput(
                value = formNomor,
                onValueChange = { formNomor = it },
                label = "Nomor Meja",
                contentDescription = "Nomor/ID meja",
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            CustomInput(
                value = formNama,
                onValueChange = { formNama = it },
                label = "Nama (opsional)",
                contentDescription = "Nama meja",
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            // Non-digits are removed as the user types, so "1a2" becomes "12". An empty field is
            // allowed and is saved as 4.
            CustomInput(
                value = formKapasitas,
                onValueChange = { formKapasitas = it.filter { it.isDigit() } },
                label = "Kapasitas",
                contentDescription = "Jumlah kursi",
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            // An edited row may carry a location outside this list. It is shown as-is and only
            // replaced if the user picks an option.
            val lokasiOptions = listOf("INDOOR", "OUTDOOR", "TERAS", "VIP", "PRIVATE")
            // This expanded state is remembered inside the sheet content, so it starts closed each
            // time the form opens.
            var lokasiExpanded by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(
                expanded = lokasiExpanded,
                onExpandedChange = { lokasiExpanded = it }
            ) {
                // The field is read-only and its change callback does nothing. `formLokasi`
                // changes only through the menu items, and the `menuAnchor` modifier ties the
                // menu's position and toggle to this field.
                CustomInput(
                    value = formLokasi,
                    onValueChange = {},
                    label = "Lokasi",
                    modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
                    readOnly = true,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = lokasiExpanded) }
                )
                // This menu is the member function of the `ExposedDropdownMenuBox` scope and opens
                // anchored to the field above.
                ExposedDropdownMenu(
                    expanded = lokasiExpanded,
                    onDismissRequest = { lokasiExpanded = false }
                ) {
                    lokasiOptions.forEach { opt ->
                        DropdownMenuItem(
                            text = { Text(opt) },
                            onClick = { formLokasi = opt; lokasiExpanded = false }
                        )
                    }
                }
            }
            Spacer(Modifier.height(CommonUiDimens.spacingMd))
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                // Validation happens before any coroutine starts, so a blank nomor never reaches
                // the DAO.
                CustomButton(text = "Simpan", onClick = {
                    if (formNomor.isBlank()) {
                        // The warning toast is shown in its own coroutine. The form stays open
                        // with its values intact.
                        scope.launch {
                            toastLevel = ToastLevel.Warning
                            snackbarHostState.showSnackbar(
                                message = "Nomor meja tidak boleh kosong",
                                duration = SnackbarDuration.Short
                            )
                        }
                        // This exits only the `onClick` lambda, which skips the save below.
                        return@CustomButton
                    }
                    scope.launch {
                        // `editItem` is copied into a local at launch. This lets the compiler
                        // smart-cast it, and it keeps the choice between update and insert fixed
                        // even if `editItem` changes while the coroutine is suspended.
                        val item = editItem
                        // If parsing fails, capacity falls back to 4. For example, "" gives null
                        // and then 4, "007" gives 7, and a digit string too large for `Int` gives
                        // null and then 4.
                        val kap = formKapasitas.toIntOrNull() ?: 4
                        // An update copies the existing entity, so properties not on the form
                        // (such as id and status) keep their stored values. The message uses the
                        // old nomor, so renaming "A1" to "B1" shows "A1 diperbarui".
                        val msg = if (item != null) {
                            withContext(Dispatchers.Default) {
                                mejaDao.update(
                                    item.copy(
                                        nomor = formNomor,
                                        nama = formNama,
                                        kapasitas = kap,
                                        lokasi = formLokasi
                                    )
                                )
                            }
                            "${item.nomor} diperbarui"
                        } else {
                            // A new row is built from the four form fields only. Every other
                            // constructor parameter of `MejaEntity` takes its declared default.
                            withContext(Dispatchers.Default) {
                                mejaDao.insert(
                                    MejaEntity(
                                        nomor = formNomor,
                                        nama = formNama,
                                        kapasitas = kap,
                                        lokasi = formLokasi
                                    )
                                )
                            }
                            "Meja ditambahkan"
                        }
                        // The list reloads before the sheet closes, so the grid already shows the
                        // saved row. The form fields are left as they are, because the add and
                        // edit buttons set them before the next open.
                        loadData()
                        showForm = false
                        // The level is set before `showSnackbar`, because the host reads the
                        // shared `toastLevel` when it draws the toast.
                        toastLevel = ToastLevel.Success
                        // `showSnackbar` suspends until the toast is dismissed, which is why it is
                        // the last step of the coroutine.
                        snackbarHostState.showSnackbar(
                            message = msg,
                            duration = SnackbarDuration.Short
                        )
                    }
                })
                // Cancelling resets every field to the same defaults the add button uses and
                // leaves add mode selected.
                CustomOutlinedButton(
                    text = "Batal",
                    onClick = { showForm = false; editItem = null; formNomor = ""; formNama = ""; formKapasitas = "4"; formLokasi = "INDOOR" }
                )
            }
        }
    }

    // ===== UI UTAMA =====
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // On wide screens the content column takes 60% of the width and is centred at the top.
        // Otherwise it fills the width.
        Column(
            modifier = Modifier
                .then(if (isWideScreen) Modifier.fillMaxWidth(0.6f) else Modifier.fillMaxWidth())
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The Info icon has no click handler or description, so it serves only as decoration.
            CommonTopAppBar(
                title = "Meja",
                subtitle = "Manajemen meja restoran",
                onBackClick = onBack,
                actions = { Icon(Icons.Default.Info, contentDescription = null) }
            )

            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Clearing `editItem` and resetting the fields before opening the sheet makes the
                // next Simpan insert a new row.
                CustomButton(text = "+ Tambah Meja", onClick = {
                    editItem = null; formNomor = ""; formNama = ""; formKapasitas = "4"; formLokasi = "INDOOR"; showForm = true
                }, modifier = Modifier.weight(1f))
            }

            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The sort options are passed as key-label pairs, together with the current key,
                // direction and their setters. The trailing lambda receives a `Modifier` from
                // `BarisCariUrut` and uses it to place the search field.
                BarisCariUrut(
                    isWideScreen,
                    listOf(
                        "nomor" to "Nomor",
                        "nama" to "Nama",
                        "kapasitas" to "Kapasitas",
                        "lokasi" to "Lokasi",
                        "status" to "Status"
                    ),
                    urutKey,
                    { urutKey = it },
                    urutNaik,
                    { urutNaik = it }
                ) { mod ->
                    CustomInput(
                        value = searchText,
                        onValueChange = { searchText = it },
                        label = "Cari Meja",
                        placeholder = "Nomor, nama...",
                        modifier = mod,
                        trailingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        contentDescription = "Cari meja berdasarkan nomor atau nama"
                    )
                }
            }

            // This gap separates the search and sort row from the grid.
            Spacer(Modifier.height(CommonUiDimens.spacingSm))

            // Grid cards
            val minSize = if (isWideScreen) 220.dp else 200.dp
            // Adaptive columns fit as many cells of at least minSize as the width allows. A cell
            // must hold the name beside the status badge and the two icon buttons.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize),
                contentPadding = PaddingValues(horizontal = CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
            ) {
                // No item key is given, so grid cells are tracked by position within `filtered`.
                items(filtered) { meja ->
                    ElevatedCard(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.large
                    ) {
                        Row(
                            modifier = Modifier.padding(CommonUiDimens.spacingMd),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Kiri: Informasi Meja
                            Column(modifier = Modifier.weight(1f)) {
                                // The card shows nomor alone when nama is empty or equal to nomor.
                                // For example, nomor "A1" with nama "Sudut" shows "A1 - Sudut",
                                // while nama "A1" shows just "A1".
                                Text(
                                    text = if (meja.nama.isNotEmpty() && meja.nama != meja.nomor)
                                        "${meja.nomor} - ${meja.nama}" else meja.nomor,
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onSurface
                                )

                                // The location is upper-cased only for display, for example
                                // "INDOOR · 4 kursi".
                                Text(
                                    text = "${meja.lokasi.uppercase()} · ${meja.kapasitas} kursi",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.secondary
                                )
                            }

                            // Tengah: Status Meja
                            Surface(
                                color = when (meja.status) {
                                    "TERISI" -> MaterialTheme.colorScheme.errorContainer
                                    "RESERVED" -> MaterialTheme.colorScheme.tertiaryContainer
                                    else -> MaterialTheme.colorScheme.primaryContainer
                                },
                                shape = MaterialTheme.shapes.small
                            ) {
                                // The badge uses the error colour pair for "TERISI", the tertiary
                                // pair for "RESERVED" and the primary pair for any other status.
                                // The text colour always matches its container colour.
                                Text(
                                    text = meja.status,
                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 3.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.Bold,
                                    color = when (meja.status) {
                                        "TERISI" -> MaterialTheme.colorScheme.onErrorContainer
                                        "RESERVED" -> MaterialTheme.colorScheme.onTertiaryContainer
                                        else -> MaterialTheme.colorScheme.onPrimaryContainer
                                    }
                                )
                            }

                            // This gap keeps the status badge apart from the action buttons.
                            Spacer(modifier = Modifier.width(CommonUiDimens.spacingSm))

                            // Kanan: Aksi edit & hapus
                            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // The edit button shows only an icon. It copies the card's values
                                // into the form state and sets `editItem` before opening the
                                // sheet, so Simpan updates this row.
                                CustomButton(
                                    text = "",
                                    leadingIcon = {
                                        Icon(Icons.Default.Edit, contentDescription = "Edit", modifier = Modifier.size(16.dp))
                                    },
                                    onClick = {
                                        editItem = meja
                                        formNomor = meja.nomor
                                        formNama = meja.nama
                                        formKapasitas = meja.kapasitas.toString()
                                        formLokasi = meja.lokasi
                                        showForm = true
                                    },
                                    modifier = Modifier.height(32.dp),
                                    variant = CustomButtonVariant.Secondary
                                )
                                // The delete button sets the target before raising the flag, and
                                // the confirmation sheet needs both to appear.
                                CustomButton(
                                    text = "",
                                    leadingIcon = {
                                        Icon(Icons.Default.Delete, contentDescription = "Hapus", modifier = Modifier.size(16.dp))
                                    },
                                    onClick = { deleteTarget = meja; showDeleteConfirm = true },
                                    modifier = Modifier.height(32.dp),
                                    variant = CustomButtonVariant.Danger
                                )
                            }
                        }
                    }
                }
            }
        }

        // Toast Snackbar
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(CommonUiDimens.spacingMd)) { data ->
            CustomToastSnackbar(data = data, toastLevel = toastLevel)
        }
    }
}
