/*
 * Launches the given suspending step on the receiver scope without awaiting it.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.enterKodeJenisAction(
    enterKodeJenis: suspend () -> Unit
) {
    launch {
        enterKodeJenis()
    }
}
