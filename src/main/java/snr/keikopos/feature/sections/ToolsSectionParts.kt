/*
 * Supplies the effect helpers and content wrappers of the Tools section. `currentToolScreen` holds
 * the key of the tool shown in place. `syncEffect` fills it from a `MenuRequest` aimed at Tools,
 * and `toolScreenEffect` resets it to null when the key has no in-place view. The `*Content`
 * functions render a tool with an `onBack` that returns to the grid, while the versions without a
 * parameter close the active document tab. `snackbarSyncEffect` compares the current sync state
 * with `wasSyncing`, which it updates itself, so it must be called on each change of the sync
 * state to catch the start and end.
 */
package snr.keikopos.feature.sections

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.feature.tools.AboutScreen
import snr.keikopos.feature.tools.ForceSyncChoicesFullScreenBinding
import snr.keikopos.feature.tools.ForceSyncChoicesScreen
import snr.keikopos.feature.tools.KelolaDatabaseScreen
import snr.keikopos.feature.tools.PrinterTestScreen
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.services.SyncResult

/** Kunci alat Tools yang punya tampilan di tempat (cabang isi ToolsSection). */
private val KUNCI_ALAT = setOf(
    "Settings", "KelolaDB", "ExportImport", "About", "CetakBarcode", "CetakLabelHarga", "PrinterTest",
    "TutupBuku", "JurnalPenutup", "CekJurnal", "CrossCheck", "SelisihStok",
)

/** Kunci alat yang tak punya tampilan di tempat dikembalikan ke grid, agar tombol kembali tak tertahan. */
internal fun toolScreenEffect(currentToolScreen: MutableState<String?>) {
    // Only keys in `KUNCI_ALAT` survive. For example, "Sync Data" left here becomes null while
    // "About" stays, and a null key is left as it is.
    if (currentToolScreen.value != null && currentToolScreen.value !in KUNCI_ALAT) currentToolScreen.value = null
}

/**
 * Menjalankan permintaan menu ([MenuRequest]) untuk bagian Tools: "Sync Data" memicu sinkron lewat
 * [triggerSync], "ForceSyncChoices" membuka pilihan sinkron paksa, kunci lain membuka alatnya.
 */
internal fun syncEffect(triggerSync: () -> Unit, currentToolScreen: MutableState<String?>) {
    // `ambil` both reads and clears the request, so each request is handled once. With nothing
    // pending for Tools, the function returns without changing anything.
    when (val kunci = MenuRequest.ambil(NavigationItem.Tools) ?: return) {
        "Sync Data" -> triggerSync()
        "ForceSyncChoices" -> bukaPilihanForceSync()
        else -> currentToolScreen.value = kunci
    }
}

/**
 * Pesan awal dan hasil sinkron: [lastSnackbarLevel] menyimpan warna pesan terakhir. Hasil baru yang
 * belum ditampilkan ([hasilTampil]) muncul sesudah sinkron berhenti, juga hasil sinkron yang gagal
 * atau dilewati sebelum sempat berjalan.
 */
internal fun snackbarSyncEffect(
    scope: CoroutineScope,
    wasSyncing: MutableState<Boolean>,
    isSyncing: Boolean,
    snackbarHostState: SnackbarHostState,
    lastSnackbarLevel: MutableState<ToastLevel>,
    hasilTampil: MutableState<SyncResult?>,
) {
    // Read once up front, so both branches compare against the same result object.
    val hasil = BackgroundSyncManager.lastSyncResult.value
    // Start edge: the sync has begun since the previous call.
    if (isSyncing && !wasSyncing.value) {
        // The level is stored together with the message, so the two stay paired for the snackbar
        // about to show.
        lastSnackbarLevel.value = ToastLevel.Info
        scope.launch { snackbarHostState.showSnackbar("Sinkronisasi berjalan…") }
    } else if (!isSyncing && hasil !== hasilTampil.value) {
        // Compared by identity, so a new result object counts as new even if its content is equal.
        // Storing it here stops the same result from showing again on later calls. This branch
        // also fires when a sync failed or was skipped without `isSyncing` ever turning true,
        // because only the result changed.
        hasilTampil.value = hasil
        // Only an explicit `success == false` gives Danger. A successful result, or no result at
        // all, gives Success with the fallback text "Sinkronisasi selesai".
        lastSnackbarLevel.value = if (hasil?.success == false) ToastLevel.Danger else ToastLevel.Success
        scope.launch { snackbarHostState.showSnackbar(hasil?.message ?: "Sinkronisasi selesai") }
    }
    // Updated on every call after the checks, so the next call can detect the start edge.
    wasSyncing.value = isSyncing
}

/**
 * Opens as a document tab keyed "ForceSyncChoices". The screen closes its own tab through the id
 * it is given.
 */
private fun bukaPilihanForceSync() =
    DocTabs.openScreen("ForceSyncChoices", "Force Sync") { id -> ForceSyncChoicesScreen { DocTabs.closeScreen(id) } }

/**
 * Buka pilihan sinkron paksa, kecuali saat sinkron berjalan: sebagai tab bila tab dokumen dipakai,
 * selain itu layar penuh. Pilihan ini tak punya tampilan di tempat, jadi [currentToolScreen] tetap.
 */
internal fun forceSync(navigator: Navigator, isSyncing: Boolean, @Suppress("UNUSED_PARAMETER") currentToolScreen: MutableState<String?>) {
    // Nothing opens while a sync is running.
    if (isSyncing) return
    // `DocTabs.pakaiTab` chooses between a document tab and a full-screen push on the navigator.
    if (DocTabs.pakaiTab) bukaPilihanForceSync() else navigator.push(ForceSyncChoicesFullScreenBinding())
}

// Isi alat di tempat (layar lebar tanpa tab); [onBack] kembali ke grid.
@Composable
internal fun SettingScreenContent(isWideScreen: Boolean, onBack: () -> Unit) = SettingScreen().ContentWithBack(onBack)

/**
 * In-place content for the database tool; `onBack` returns to the Tools grid instead of closing a
 * tab.
 */
@Composable
internal fun KelolaDatabaseScreenContent(isWideScreen: Boolean, onBack: () -> Unit) = KelolaDatabaseScreen(onBack)

@Composable
internal fun ExportImportScreenContent(onBack: () -> Unit) = snr.keikopos.feature.tools.ExportImportScreen(onBack)

@Composable
internal fun AboutContent(onBack: () -> Unit) = AboutScreen(onBack)

@Composable
internal fun BarcodePrintScreenContent(onBack: () -> Unit) = snr.keikopos.feature.tools.BarcodePrintScreen().ContentBody(onBack)

@Composable
internal fun LabelHargaPrintScreenContent(onBack: () -> Unit) = snr.keikopos.feature.tools.LabelHargaPrintScreen().ContentBody(onBack)

@Composable
internal fun PrinterTestScreenContent(onBack: () -> Unit) = PrinterTestScreen().ContentBody(onBack)

@Composable
internal fun TutupBukuScreenContent(onBack: () -> Unit) = snr.keikopos.feature.tools.TutupBukuScreen(onBack)

@Composable
internal fun JurnalPenutupScreenContent(onBack: () -> Unit) = snr.keikopos.feature.tools.JurnalPenutupScreen(onBack)

@Composable
internal fun CekJurnalScreenContent(onBack: () -> Unit) = snr.keikopos.feature.tools.CekJurnalScreen(onBack)

@Composable
internal fun CrossCheckScreenContent(onBack: () -> Unit) = snr.keikopos.feature.akuntansi.CrossCheckScreen(onBack)

@Composable
internal fun SelisihStokScreenContent(onBack: () -> Unit) = snr.keikopos.feature.tools.SelisihStokScreen(onBack)

// Isi tab dokumen alat Tools; tombol kembali menutup tabnya.
@Composable
internal fun BackupRestoreScreen() = KelolaDatabaseScreen { DocTabs.closeActive() }

@Composable
internal fun ExportImportScreen() = snr.keikopos.feature.tools.ExportImportScreen { DocTabs.closeActive() }

@Composable
internal fun BarcodePrintScreen() = snr.keikopos.feature.tools.BarcodePrintScreen().ContentBody { DocTabs.closeActive() }

@Composable
internal fun LabelHargaPrintScreen() = snr.keikopos.feature.tools.LabelHargaPrintScreen().ContentBody { DocTabs.closeActive() }

@Composable
internal fun TutupBukuScreen() = snr.keikopos.feature.tools.TutupBukuScreen { DocTabs.closeActive() }

@Composable
internal fun JurnalPenutupScreen() = snr.keikopos.feature.tools.JurnalPenutupScreen { DocTabs.closeActive() }

@Composable
internal fun CekJurnalScreen() = snr.keikopos.feature.tools.CekJurnalScreen { DocTabs.closeActive() }

@Composable
internal fun CrossCheckScreen() = snr.keikopos.feature.akuntansi.CrossCheckScreen { DocTabs.closeActive() }

@Composable
internal fun SelisihStokScreen() = snr.keikopos.feature.tools.SelisihStokScreen { DocTabs.closeActive() }
