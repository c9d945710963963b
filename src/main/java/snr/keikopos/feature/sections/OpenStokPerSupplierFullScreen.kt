/*
 * Pushes a fresh StokPerSupplierFullScreenBinding onto the Voyager navigator, then sets the passed
 * sub-screen state to null, notifying any composition that reads it.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.laporan.stock.ui.StokPerSupplierFullScreenBinding

private fun openStokPerSupplierFullScreen(
    navigator: Navigator,
    currentSubScreenDelegate: MutableState<String?>
) {
    navigator.push(StokPerSupplierFullScreenBinding())
    currentSubScreenDelegate.value = null
}
