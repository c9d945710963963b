/*
 * Awaits the given save action; any exception it throws reaches the caller.
 */
package snr.keikopos.feature.master

suspend fun runSaveJenis(saveJenis: suspend () -> Unit) {
    saveJenis()
}
