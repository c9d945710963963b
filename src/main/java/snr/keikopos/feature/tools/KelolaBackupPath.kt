package snr.keikopos.feature.tools

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.maintenance.backupDatabaseFile

/**
 * Backs up the local database file.
 *
 * @return the backup file path on success, `null` when the backup could not be made.
 */
suspend fun kelolaBackupPath(): String? {
    // Returns whatever backupDatabaseFile gives back, so a null from it passes straight through as
    // a failed backup.
    val database = DatabaseHelper.getDatabase()
    return backupDatabaseFile(database)
}
