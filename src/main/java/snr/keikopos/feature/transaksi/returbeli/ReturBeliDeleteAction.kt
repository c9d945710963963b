/*
 * Binds one ReturBeliHeadModel to a nullable delete callback as a no-argument action. Invoking it
 * does nothing when the callback is null.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

private class ReturBeliDeleteAction(private val onDelete: ((ReturBeliHeadModel) -> Unit)?, private val item: ReturBeliHeadModel) :
        Function0<Unit> {
    override fun invoke() {
        onDelete?.invoke(item)
    }
}
