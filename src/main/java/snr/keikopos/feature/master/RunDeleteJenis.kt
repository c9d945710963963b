/*
 * Awaits the given delete action; any exception it throws reaches the caller.
 */
package snr.keikopos.feature.master

suspend fun runDeleteJenis(deleteJenis: suspend () -> Unit) {
    deleteJenis()
}
