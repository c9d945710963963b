/*
 * Exposes DocTabs.handleKeyEvent as a single reusable (KeyEvent) -> Boolean object that returns
 * its result unchanged.
 */
package snr.keikopos.feature

import androidx.compose.ui.input.key.KeyEvent
import snr.keikopos.feature.tabs.DocTabs

internal object DocTabsKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = DocTabs.handleKeyEvent(event)
}
