/*
 * Awaits the given save action, like runSaveJenis; exceptions reach the caller.
 */
package snr.keikopos.feature.master

suspend fun runSaveJenisAlt(saveJenis: suspend () -> Unit) {
    saveJenis()
}
