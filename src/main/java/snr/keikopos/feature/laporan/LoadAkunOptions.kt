/*
 * Reads every akun row from the database and publishes each one as a kodeAkun-to-nama pair into
 * akunOptions.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper

internal suspend fun loadAkunOptions(akunOptions: MutableState<List<Pair<String, String>>>) {
    val db = DatabaseHelper.getDatabase()
    akunOptions.value = db.akunDao().selectAllList().map { it.kodeAkun to it.nama }
}
