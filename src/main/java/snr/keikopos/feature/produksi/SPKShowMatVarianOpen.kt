/*
 * Open action that sets the held showMatVarian state to true through setShowMatVarian.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

internal class SPKShowMatVarianOpen(
    private val showMatVarian: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowMatVarian(showMatVarian, true)
    }
}
