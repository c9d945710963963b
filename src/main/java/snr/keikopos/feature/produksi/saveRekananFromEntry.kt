/*
 * Awaits the supplied save action once; any exception it throws propagates.
 */
package snr.keikopos.feature.produksi

private suspend fun saveRekananFromEntry(saveRekanan: suspend () -> Unit) {
    saveRekanan()
}
