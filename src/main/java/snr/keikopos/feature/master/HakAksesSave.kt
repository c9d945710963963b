/*
 * Calls the supplied suspending save action once, suspending until it completes.
 */
package snr.keikopos.feature.master

suspend fun invokeSaveHakAkses(saveHakAkses: suspend () -> Unit) = saveHakAkses()
