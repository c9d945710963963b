/*
 * Suspends until the given saveEDC action completes, exactly as runSaveEdcFirst does.
 */
package snr.keikopos.feature.master

internal suspend fun runSaveEdcSecond(
    saveEDC: suspend () -> Unit
) {
    saveEDC()
}
