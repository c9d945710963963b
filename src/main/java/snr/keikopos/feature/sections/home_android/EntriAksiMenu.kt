package snr.keikopos.feature.sections.home_android

import snr.keikopos.feature.NavigationItem

/**
 * Menu yang dijalankan langsung tanpa membuka layarnya. Di build desktop tiap menu dibuka lewat
 * section tujuannya (MenuRequest), jadi belum ada entri beraksi langsung.
 */
object EntriAksiMenu {
    /** Jalankan aksi langsung menu [kunci] di [bagian]; false bila menu itu tak punya aksi langsung. */
    fun jalankan(bagian: NavigationItem, kunci: String): Boolean = false
}
