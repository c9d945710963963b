/*
 * Keeps two settings entries as JSON: an open count per title, and a list of at most eight titles
 * with the most recent first. catat rewrites both entries, while hitungan and terakhir only read
 * them.
 */
package snr.keikopos.feature.sections.home_android

import kotlinx.serialization.json.Json
import snr.keikopos.data.PenyimpanPengaturan

/**
 * Catatan menu yang dibuka dari pencarian/grid: berapa kali tiap judul dibuka dan urutan yang
 * terakhir dibuka. Disimpan di berkas pengaturan agar bertahan antar-jalan.
 */
object RecentMenuStore {
    private const val K_HITUNGAN = "menu_hitungan"
    private const val K_TERAKHIR = "menu_terakhir"
    private const val MAKS_TERAKHIR = 8

    /** Catat [judul] baru dibuka: hitungannya naik dan ia menjadi yang paling akhir. */
    @Synchronized
    fun catat(judul: String) {
        // Missing or unreadable stored JSON reads as empty, so a damaged entry makes counting
        // restart at zero.
        val hitung = hitungan().toMutableMap()
        hitung[judul] = (hitung[judul] ?: 0) + 1
        // Moves judul to the front without a duplicate, then trims the list to MAKS_TERAKHIR; with
        // [A, B, C], recording B gives [B, A, C].
        val akhir = (listOf(judul) + terakhir().filter { it != judul }).take(MAKS_TERAKHIR)
        PenyimpanPengaturan.simpan(K_HITUNGAN, Json.encodeToString(hitung))
        PenyimpanPengaturan.simpan(K_TERAKHIR, Json.encodeToString(akhir))
    }

    /** Judul -> berapa kali dibuka. */
    fun hitungan(): Map<String, Int> =
        PenyimpanPengaturan.ambil(K_HITUNGAN)?.let { runCatching { Json.decodeFromString<Map<String, Int>>(it) }.getOrNull() }.orEmpty()

    /** Judul yang terakhir dibuka, terbaru dulu. */
    fun terakhir(): List<String> =
        PenyimpanPengaturan.ambil(K_TERAKHIR)?.let { runCatching { Json.decodeFromString<List<String>>(it) }.getOrNull() }.orEmpty()
}
