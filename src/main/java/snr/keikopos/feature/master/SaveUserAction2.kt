/*
 * Suspends until the given save callback finishes, calling it exactly once.
 */
package snr.keikopos.feature.master

suspend fun saveUserAction2(
    saveUser: suspend () -> Unit
) {
    saveUser()
}
