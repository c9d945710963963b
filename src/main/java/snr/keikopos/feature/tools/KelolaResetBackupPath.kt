package snr.keikopos.feature.tools

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.maintenance.backupDatabaseFile

/** Auto-backup before reset — same helper the backup button uses. */
suspend fun kelolaResetBackupPath(): String? {
    // Shares the backup button's helper, so a null here means the reset runs without a backup.
    val database = DatabaseHelper.getDatabase()
    return backupDatabaseFile(database)
}
