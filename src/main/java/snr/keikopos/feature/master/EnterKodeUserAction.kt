/*
 * Suspends while running the supplied callback once, returning when it completes.
 */
package snr.keikopos.feature.master

suspend fun enterKodeUserAction(
    enterKodeUser: suspend () -> Unit
) {
    enterKodeUser()
}
