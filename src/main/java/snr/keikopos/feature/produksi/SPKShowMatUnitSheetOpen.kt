/*
 * Open action that sets the held showMatUnitSheet state to true via setShowMatUnitSheet.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

internal class SPKShowMatUnitSheetOpen(
    private val showMatUnitSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowMatUnitSheet(showMatUnitSheet, true)
    }
}
