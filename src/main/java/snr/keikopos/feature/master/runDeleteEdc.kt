/*
 * Suspends until the given deleteEDC action completes and adds nothing of its own.
 */
package snr.keikopos.feature.master

internal suspend fun runDeleteEdc(
    deleteEDC: suspend () -> Unit
) {
    deleteEDC()
}
