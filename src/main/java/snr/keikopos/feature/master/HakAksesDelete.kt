/*
 * Calls the supplied suspending delete action once, suspending until it completes.
 */
package snr.keikopos.feature.master

suspend fun invokeDeleteHakAkses(deleteHakAkses: suspend () -> Unit) = deleteHakAkses()
