/*
 * Calls the save action and returns once that suspending call completes.
 */
package snr.keikopos.feature.master

internal suspend fun runSaveLokasi2(saveLokasi: suspend () -> Unit) {
    saveLokasi()
}
