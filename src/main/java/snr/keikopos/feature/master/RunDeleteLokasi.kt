/*
 * Runs the given delete action, suspending the caller until it finishes.
 */
package snr.keikopos.feature.master

internal suspend fun runDeleteLokasi(deleteLokasi: suspend () -> Unit) {
    deleteLokasi()
}
