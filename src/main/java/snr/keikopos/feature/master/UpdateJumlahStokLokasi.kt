/*
 * Counts a location's stock, then raises the delete-confirmation flag.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState

internal suspend fun updateJumlahStokLokasi(
    hitungStokLokasi: suspend () -> Int,
    jumlahStokLokasi: MutableState<Int>,
    showDeleteConfirm: MutableState<Boolean>
) {
    // The count is stored before the flag is set, so the confirmation already shows it.
    jumlahStokLokasi.value = hitungStokLokasi()
    showDeleteConfirm.value = true
}
