package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.global.ToastLevel

/**
 * Runs the local backup off the UI thread and reports the result via the
 * page toast.
 */
suspend fun backupSaveJob(
    sibuk: MutableState<Boolean>,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState,
) {
    // Busy is raised before the IO switch so the page shows busy for the whole copy.
    setSibuk(sibuk, true)
    // Run the file copy off the UI thread so a large .db doesn't freeze the
    // composer. Do the path lookup + copy entirely inside Dispatchers.IO.
    val backupPath = withContext(Dispatchers.IO) {
        kelolaBackupPath()
    }
    // Cleared after withContext returns, whatever the path, so the page never stays busy on a
    // failed backup.
    setSibuk(sibuk, false)
    if (backupPath != null) {
        lapor(
            scope,
            toastLevel,
            snackbarHostState,
            "Backup tersimpan: $backupPath",
            ToastLevel.Success,
        )
    } else {
        // A null path is the only failure signal here; the message asks the user to open the
        // database and retry.
        lapor(
            scope,
            toastLevel,
            snackbarHostState,
            "Backup gagal — pastikan database sudah terbuka lalu coba lagi.",
            ToastLevel.Danger,
        )
    }
}
