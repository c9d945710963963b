/*
 * Opens the resto order in its own desktop window; isSupported is false when no display exists,
 * and openWindow hands off to the desktop window manager.
 */
package snr.keikopos.feature.transaksi.resto

import java.awt.GraphicsEnvironment
import snr.keikopos.desktop.RestoOrderWindowManager

/** Membuka order resto di jendelanya sendiri (desktop). */
object RestoOrderWindowLauncher {
    /** Jendela terpisah butuh layar; tanpa layar order resto dibuka sebagai layar biasa. */
    fun isSupported(): Boolean = !GraphicsEnvironment.isHeadless()

    fun openWindow() = RestoOrderWindowManager.openWindow()
}
