/*
 * Suspends until the given enterKodeEdc action completes and adds nothing of its own.
 */
package snr.keikopos.feature.master

internal suspend fun runEnterKodeEdc(
    enterKodeEdc: suspend () -> Unit
) {
    enterKodeEdc()
}
