package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.maintenance.resetTransaksiData
import snr.keikopos.global.ToastLevel
import snr.keikopos.services.BackgroundSyncManager

/**
 * Executes the data reset.
 *
 * 1. **Auto-backup** the local DB (same helper as the backup button).
 * 2. **Reset** the transaction data, marking rows deleted with the current
 *    epoch-millis timestamp.
 * 3. Report a summary toast. Any exception is caught and reported so the
 *    page doesn't stay busy.
 * 4. Trigger an immediate push of transactions.
 */
suspend fun resetDataJob(
    sibuk: MutableState<Boolean>,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState,
) {
    setSibuk(sibuk, true)
    try {
        // Step 1: auto-backup, off the UI thread (file IO).
        val backupPath = withContext(Dispatchers.IO) {
            // A failed backup does not stop the reset; it only turns the final toast into a
            // warning.
            kelolaResetBackupPath()
        }

        // Step 2: reset, with the timestamp from the cross-platform clock.
        val now = Clock.System.now().toEpochMilliseconds()
        val database = DatabaseHelper.getDatabase()
        val hasil = resetTransaksiData(database, now)

        // Busy is cleared before reporting and the push, so the page is usable even while the sync
        // runs.
        setSibuk(sibuk, false)

        // Step 3: summarise. If any table failed say so; otherwise name the
        // backup file.
        val ringkas = buildString {
            append("${hasil.barisDitandai} baris ditandai terhapus (${hasil.tabelDiproses} tabel)")
            if (hasil.stokDinolkan) append(" • stok dinolkan")
        }
        // Only the first failed table is named; the count shows how many more failed.
        if (hasil.gagal.isNotEmpty()) {
            lapor(
                scope,
                toastLevel,
                snackbarHostState,
                "$ringkas • ${hasil.gagal.size} tabel gagal: ${hasil.gagal.first()}",
                ToastLevel.Warning,
            )
        } else {
            // With no table failures, success still drops to a warning when the backup path is
            // null.
            lapor(
                scope,
                toastLevel,
                snackbarHostState,
                "$ringkas. Backup: ${backupPath ?: "(gagal dibuat)"}",
                if (backupPath != null) ToastLevel.Success else ToastLevel.Warning,
            )
        }

        // Step 4: push the reset state right away.
        BackgroundSyncManager.forcePushTransactions()
    } catch (e: Exception) {
        // Busy is cleared here as well, because an exception skips the earlier reset of the flag.
        setSibuk(sibuk, false)
        lapor(
            scope,
            toastLevel,
            snackbarHostState,
            "Reset gagal: ${e.message}",
            ToastLevel.Danger,
        )
    }
}
