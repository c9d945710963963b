/*
 * Asks PeripheralManager to show the welcome for this session; any Exception thrown is swallowed.
 */
package snr.keikopos.feature

import snr.keikopos.data.SessionManager
import snr.keikopos.hardware.PeripheralManager

private suspend fun showWelcomeTask(sessionManager: SessionManager) {
    try {
        PeripheralManager.showWelcome(sessionManager)
    } catch (_: Exception) { }
}
