/*
 * Computes where work windows go when the main window's area, or the screen, is split into equal
 * side-by-side columns. Also holds the small rule the window managers use to choose between
 * raising an existing window and opening a new one.
 */
package snr.keikopos.desktop

import java.awt.Rectangle
import java.awt.Window

/** Letak jendela kerja dalam piksel layar. */
data class TileJendela(val x: Int, val y: Int, val lebar: Int, val tinggi: Int)

/**
 * Letak jendela kerja ke-[urutan] dari [jumlah]: bidang jendela utama ([utama], bila diketahui)
 * atau [layar] dibagi rata ke samping.
 */
fun hitungTileJendelaKerja(urutan: Int, jumlah: Int, utama: Rectangle?, layar: Rectangle): TileJendela {
    /**
     * A main rectangle with zero width or height falls back to the screen.
     */
    val bidang = utama?.takeIf { it.width > 0 && it.height > 0 } ?: layar
    val n = jumlah.coerceAtLeast(1)
    /**
     * Integer division: 3 windows over 1000 px get 333 px each, at x offsets 0, 333 and 666,
     * leaving 1 px unused. An urutan outside 0..n-1 is clamped to the nearest column.
     */
    val lebar = bidang.width / n
    return TileJendela(bidang.x + lebar * urutan.coerceIn(0, n - 1), bidang.y, lebar, bidang.height)
}

/** Jendela kerja yang sudah ada (masih tampil) cukup dinaikkan, bukan dibuat lagi. */
fun harusFokuskanJendelaKerja(jumlahTerbuka: Int, jendelaTampil: Boolean): Boolean = jumlahTerbuka > 0 && jendelaTampil

/** Jendela kasir ditutup: manajer melupakannya. */
fun PenjualanWindowManager.lepaskanJendela(window: Window?) = lupakanJendela(window)
