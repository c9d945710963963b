/*
 * Pushes a new PpnKeluaranScreenBinding onto the Voyager stack, then sets the given sub-screen
 * state to null, notifying composition readers.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.laporan.ppn.PpnKeluaranScreenBinding

private fun openPpnKeluaranScreen(
    navigator: Navigator,
    currentSubScreenDelegate: MutableState<String?>
) {
    navigator.push(PpnKeluaranScreenBinding())
    currentSubScreenDelegate.value = null
}
