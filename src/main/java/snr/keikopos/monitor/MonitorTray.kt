/*
 * Puts up a tray icon whose menu and click open the monitor window, bring back the main
 * application or exit, all through MonitorWindowManager.
 */
package snr.keikopos.monitor

import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/** Ikon systray mode monitor: buka monitor, tampilkan aplikasi, keluar. */
object MonitorTray {
    private var ikon: TrayIcon? = null

    /** Pasang ikon (sekali); gagal bila systray tidak didukung. */
    fun pasang() {
        // Repeat calls return here, so only one icon is ever added.
        if (ikon != null) return
        // Throws IllegalStateException when the platform has no system tray.
        check(SystemTray.isSupported()) { "systray tidak didukung" }
        // A missing app_icon.png falls back to a blank, transparent 16x16 image instead of
        // failing.
        val gambar = Thread.currentThread().contextClassLoader.getResourceAsStream("app_icon.png")?.use { ImageIO.read(it) }
            ?: BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
        val menu = PopupMenu().apply {
            add(MenuItem("Buka Monitor").apply { addActionListener { MonitorWindowManager.buka() } })
            add(MenuItem("Tampilkan Aplikasi").apply { addActionListener { MonitorWindowManager.tampilkanAplikasi() } })
            add(MenuItem("Keluar").apply { addActionListener { MonitorWindowManager.keluar() } })
        }
        ikon = TrayIcon(gambar, "Monitor Server Lokal", menu).apply {
            isImageAutoSize = true
            addActionListener { MonitorWindowManager.buka() }
        }.also { SystemTray.getSystemTray().add(it) }
    }
}
