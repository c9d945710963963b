/*
 * Sets showHelp to true when mintaBantuan is true; a false mintaBantuan leaves showHelp as it was
 * and never clears it.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Shows help when [mintaBantuan] is true.
 */
internal fun bantuanHelpEffect(
    mintaBantuan: State<Boolean>,
    showHelp: MutableState<Boolean>,
) {
    if (mintaBantuan.value) {
        showHelp.value = true
    }
}
