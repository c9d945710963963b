/*
 * Puts the database's active users into the state; unlike the other loaders here, query exceptions
 * are not caught.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.UserEntity

internal suspend fun loadUserOptions(db: KeikoDatabase, userOptions: MutableState<List<UserEntity>>) {
    val options = db.userDao().getActiveUsers()
    userOptions.value = options
}
