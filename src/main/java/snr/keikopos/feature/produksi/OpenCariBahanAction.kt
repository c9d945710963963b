/*
 * Sets showCariBahan to true through setShowCariBahan and never sets it back to false.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

internal class OpenCariBahanAction(private val showCariBahan: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { setShowCariBahan(showCariBahan, true) }
}
