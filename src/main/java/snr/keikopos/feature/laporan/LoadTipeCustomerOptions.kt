/*
 * Loads the active customer types into the state as pairs whose first and second are both the
 * type's nama.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper

internal suspend fun loadTipeCustomerOptions(tipeCustomerOptions: MutableState<List<Pair<String, String>>>) {
    try {
        val types = DatabaseHelper.getDatabase().customerTypeDao().selectAllActive()
        val options = types.map { it.nama to it.nama }
        tipeCustomerOptions.value = options
    } catch (e: Exception) {
        // Any exception falls back to a single Standard option.
        tipeCustomerOptions.value = listOf("Standard" to "Standard")
    }
}
