/*
 * Suspends until the given saveEDC action completes and adds nothing of its own.
 */
package snr.keikopos.feature.master

internal suspend fun runSaveEdcFirst(
    saveEDC: suspend () -> Unit
) {
    saveEDC()
}
