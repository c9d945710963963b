/*
 * Opens the cashier in its own window through PenjualanWindowManager, and only when AWT reports a
 * display.
 */
package snr.keikopos.feature.transaksi.penjualan

import java.awt.GraphicsEnvironment
import snr.keikopos.desktop.PenjualanWindowManager

/** Membuka kasir di jendelanya sendiri (desktop). */
object PenjualanWindowLauncher {
    /** Jendela terpisah butuh layar; tanpa layar kasir dibuka sebagai layar biasa. */
    fun isSupported(): Boolean = !GraphicsEnvironment.isHeadless()

    fun openWindow() = PenjualanWindowManager.openWindow()
}
