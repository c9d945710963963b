/*
 * Shows a permission-level master screen inside MasterCrudLayout. All screen state lives in
 * remembered Compose state. The form edits one level name and a set of permission keys, and the
 * list shows every saved level with its permission count. Choosing a row decodes its JSON
 * permission list into the set. Saving encodes the set back to JSON, refreshes the session data,
 * shows a snackbar, resets the form and reloads the list. Loading, saving and deleting go through
 * the repository in coroutines from the screen's scope.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.global.CommonFilterChip
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.HakAksesModel

/**
 * Master hak akses: satu level user dengan daftar izinnya (kunci [HakAksesKeys.allKeys]).
 * Level bersifat unik: menyimpan level yang sudah ada menimpa izinnya.
 * [onBackButton] = nama lain [onBack].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HakAksesScreen(onBack: () -> Unit = {}, onBackButton: (() -> Unit)? = null) {
    // A non-null onBackButton wins; otherwise onBack is used.
    val kembali = onBackButton ?: onBack
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val sessionManager = LocalSessionManager.current
    val repo = LocalRepositorySwitcher.current.hakAksesRepository
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    var daftar by remember { mutableStateOf<List<HakAksesModel>>(emptyList()) }
    var cari by remember { mutableStateOf("") }
    var item by remember { mutableStateOf(HakAksesModel()) }
    var izin by remember { mutableStateOf<Set<String>>(emptySet()) }
    var isEdit by remember { mutableStateOf(false) }

    // Replaces the list with everything the repository returns; it is called on first composition
    // and after each save or delete.
    val muat: suspend () -> Unit = { daftar = repo.getAllHakAkses() }
    // Back to a new, empty entry: a blank model, no permissions, and add mode.
    val reset = { item = HakAksesModel(); izin = emptySet(); isEdit = false }
    // Sets the toast level before showing the snackbar so the toast takes the matching style. The
    // snackbar runs in its own coroutine, so the caller does not wait for it to be dismissed.
    val pesan: (ToastLevel, String) -> Unit = { lv, teks -> toastLevel = lv; scope.launch { snackbarHostState.showSnackbar(teks) } }
    // If the stored text is not a JSON string list, the form opens with no permissions ticked
    // instead of failing.
    val pilih: (HakAksesModel) -> Unit = { h ->
        item = h; isEdit = true
        izin = runCatching { Json.decodeFromString<List<String>>(h.hakAkses) }.getOrDefault(emptyList()).toSet()
    }
    val saveHakAkses: suspend () -> Unit = simpan@{
        // A blank level stops the save with a warning and nothing is written.
        if (item.level.isBlank()) { pesan(ToastLevel.Warning, "Level tidak boleh kosong"); return@simpan }
        try {
            // Trims the level and sorts the keys before encoding, so {"b","a"} is always stored as
            // ["a","b"].
            repo.saveHakAkses(item.copy(level = item.level.trim(), hakAkses = Json.encodeToString(izin.sorted())))
            // Hak akses sesi ikut dimuat ulang agar menu mengikuti perubahan level yang sedang login.
            sessionManager.refreshLocalData()
            // The message is chosen before reset() turns isEdit back to false.
            pesan(ToastLevel.Success, if (isEdit) "Hak akses diperbarui" else "Hak akses tersimpan")
            // The form is reset first, then the list is reloaded, so the saved level appears in
            // the list and not in the form.
            reset(); muat()
        } catch (e: Exception) {
            // Any exception from the repository or the session refresh shows as a danger toast,
            // and the form keeps its contents.
            pesan(ToastLevel.Danger, "Error Save: ${e.message}")
        }
    }
    val deleteHakAkses: suspend () -> Unit = {
        try {
            // Deletes by the id of the entry currently in the form; the layout only shows the
            // delete button in edit mode.
            repo.deleteHakAkses(item.id)
            sessionManager.refreshLocalData()
            pesan(ToastLevel.Success, "Hak akses dihapus")
            reset(); muat()
        } catch (e: Exception) {
            pesan(ToastLevel.Danger, "Error Delete: ${e.message}")
        }
    }
    // Keyed on Unit, so the list loads once when the screen enters composition.
    LaunchedEffect(Unit) { muat() }

    // A blank search shows every level; otherwise the match is a case-insensitive substring of the
    // level.
    val tampil = daftar.filter { cari.isBlank() || it.level.contains(cari, ignoreCase = true) }
    MasterCrudLayout(
        title = "Hak Akses", subtitle = "Atur level dan izin pengguna", namaData = "Hak Akses", onBack = kembali,
        snackbarHostState = snackbarHostState, toastLevel = toastLevel, isEdit = isEdit,
        onSave = { scope.launch { invokeSaveHakAkses(saveHakAkses) } }, onReset = reset,
        onDelete = { scope.launch { invokeDeleteHakAkses(deleteHakAkses) } },
        searchText = cari, onSearch = { cari = it },
        form = {
            CustomInput(modifier = Modifier.fillMaxWidth(), value = item.level, onValueChange = { item = item.copy(level = it) }, label = "Level")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Replaces the set with every known key.
                CustomOutlinedButton("Pilih semua", { izin = HakAksesKeys.allKeys.toSet() }, compact = true)
                CustomOutlinedButton("Kosongkan", { izin = emptySet() }, compact = true)
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Each chip toggles its key: a ticked key is removed and an unticked one is added.
                HakAksesKeys.allKeys.forEach { k ->
                    CommonFilterChip(k, k in izin, { izin = if (k in izin) izin - k else izin + k })
                }
            }
        },
        listHeader = { MasterListRow(listOf("Level" to 1f, "Jumlah izin" to 1f), bold = true) },
    ) {
        items(tampil) { h ->
            val jumlah = runCatching { Json.decodeFromString<List<String>>(h.hakAkses).size }.getOrDefault(0)
            MasterListRow(listOf(h.level to 1f, jumlah.toString() to 1f)) { pilih(h) }
        }
        // Also shown when the search filters out every level.
        if (tampil.isEmpty()) item { Text("Belum ada hak akses.", Modifier) }
    }
}
