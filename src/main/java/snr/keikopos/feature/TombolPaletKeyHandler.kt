/*
 * Exposes tanganiTombolPalet as a single (KeyEvent) -> Boolean object that passes each event
 * through and returns its result unchanged.
 */
package snr.keikopos.feature

import androidx.compose.ui.input.key.KeyEvent
import snr.keikopos.feature.sections.home_desktop.tanganiTombolPalet

internal object TombolPaletKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = tanganiTombolPalet(event)
}
