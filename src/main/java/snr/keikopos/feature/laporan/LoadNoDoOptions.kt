/*
 * Publishes every head's noDo values into the state for a selection list, keeping only non-blank
 * ones, without duplicates, sorted ascending.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.RepositoryHelper

internal suspend fun loadNoDoOptions(noDoOptions: MutableState<List<String>>) {
    val options = try {
        RepositoryHelper.sumberDataLaporan.beliSemuaHeads()
            .mapNotNull { it.noDo }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
    } catch (e: Exception) {
        // Any failure leaves an empty option list instead of propagating.
        emptyList()
    }
    noDoOptions.value = options
}
