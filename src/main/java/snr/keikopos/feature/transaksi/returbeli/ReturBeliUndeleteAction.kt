/*
 * Binds one ReturBeliHeadModel to a nullable undelete callback as a no-argument action. Invoking
 * it is a no-op when the callback is null.
 */
package snr.keikopos.feature.transaksi.returbeli

import snr.keikopos.models.ReturBeliHeadModel

private class ReturBeliUndeleteAction(private val onUndelete: ((ReturBeliHeadModel) -> Unit)?, private val item: ReturBeliHeadModel) :
        Function0<Unit> {
    override fun invoke() {
        onUndelete?.invoke(item)
    }
}
