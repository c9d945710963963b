/*
 * Runs the given suspending delete action once; its exceptions reach the caller.
 */
package snr.keikopos.feature.produksi

private suspend fun deleteRekananFromDialog(deleteRekanan: suspend () -> Unit) {
    deleteRekanan()
}
