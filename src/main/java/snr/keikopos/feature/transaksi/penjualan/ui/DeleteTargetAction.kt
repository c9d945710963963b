/*
 * Zero-argument callback that, when run, stores its bound order in the shared Compose state,
 * replacing any earlier value.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.JualOrderHeadEntity

internal class DeleteTargetAction(
    private val order: JualOrderHeadEntity,
    private val deleteTargetDelegate: MutableState<JualOrderHeadEntity?>,
) : () -> Unit {
    override fun invoke() { deleteTargetDelegate.value = order }
}
