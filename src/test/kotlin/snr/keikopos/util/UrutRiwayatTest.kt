/*
 * Sorts history notes through urutkanRiwayat, which takes the comparator named by the sort key
 * from a map, here one built on bandingNomorTransaksi. It checks the order that results: a null
 * number first, then the given terminal's numbers, then the rest, each group in the order of its
 * numeric part. Passing naik = false reverses that order.
 */
package snr.keikopos.util

import kotlin.test.Test
import kotlin.test.assertEquals

class UrutRiwayatTest {
    private data class Nota(val noTrx: String?, val total: Double?)

    /**
     * Each number becomes a Nota with no total, and the key noTrx selects its comparator from the
     * map.
     */
    private fun urut(nomor: List<String?>, terminal: String, naik: Boolean = true) =
        urutkanRiwayat(
            nomor.map { Nota(it, null) }, "noTrx", naik,
            mapOf("noTrx" to Comparator<Nota> { a, b -> bandingNomorTransaksi(a.noTrx, b.noTrx, terminal) }),
        ).map { it.noTrx }

    @Test
    fun nomorTerminalIniDuluLaluUrutanAngka() {
        val nomor = listOf("FJ-K2-2403140001", "FJ-K1-2403140010", null, "FJ-K1-2403140002", "FJ-K1-2403130099")
        assertEquals(
            listOf(null, "FJ-K1-2403130099", "FJ-K1-2403140002", "FJ-K1-2403140010", "FJ-K2-2403140001"),
            urut(nomor, "K1"),
        )
        // The lower-case k2 still picks out the K2 number, so the terminal is matched regardless
        // of case.
        assertEquals(
            listOf(null, "FJ-K2-2403140001", "FJ-K1-2403130099", "FJ-K1-2403140002", "FJ-K1-2403140010"),
            urut(nomor, "k2"),
        )
        // Potongan angka dibandingkan sebagai bilangan, bukan teks.
        assertEquals(listOf("SO-9", "SO-10", "so-11"), urut(listOf("SO-10", "so-11", "SO-9"), ""))
        // Descending reverses the numeric order, giving 11, 10, 9.
        assertEquals(listOf("SO-11", "SO-10", "SO-9"), urut(listOf("SO-10", "SO-11", "SO-9"), "", naik = false))
    }
}
