/*
 * Provides ordering helpers for history lists: a natural-order comparison for transaction numbers,
 * a sort driven by a key-to-comparator map, comparators that put null or blank values first, and a
 * LIKE pattern builder. Callers build the map from the comparator helpers and pass the chosen key
 * and direction to urutkanRiwayat.
 */
package snr.keikopos.util

/**
 * Membandingkan dua nomor transaksi. Nomor terminal ini ([terminalId] sebagai salah satu bagian
 * nomor, dipisah `-`, `/`, `.` atau `_`) lebih dulu daripada nomor terminal lain; sesudah itu
 * urutan alami: potongan angka dibandingkan sebagai bilangan ("FJ-9" sebelum "FJ-10"), potongan
 * teks tanpa beda huruf besar/kecil. Nomor kosong atau null paling awal.
 */
fun bandingNomorTransaksi(a: String?, b: String?, terminalId: String): Int {
    // compareValues on the "has text" flags puts the blank side first (false < true). Two blanks
    // compare equal.
    if (a.isNullOrBlank() || b.isNullOrBlank()) return compareValues(!a.isNullOrBlank(), !b.isNullOrBlank())
    val milikA = milikTerminal(a, terminalId)
    val milikB = milikTerminal(b, terminalId)
    if (milikA != milikB) return if (milikA) -1 else 1
    // The regex splits a number into alternating digit and non-digit runs: "FJ-K1-0012" gives
    // "FJ-K", "1", "-", "0012".
    val potA = POTONGAN.findAll(a).map { it.value }.toList()
    val potB = POTONGAN.findAll(b).map { it.value }.toList()
    for (i in 0 until minOf(potA.size, potB.size)) {
        val x = potA[i]
        val y = potB[i]
        val hasil = if (x[0].isDigit() && y[0].isDigit()) {
            val nx = x.trimStart('0')
            val ny = y.trimStart('0')
            // After leading zeros are dropped, a longer run is a larger number, so runs of any
            // length compare without parsing: "9" < "10", and "007" equals "7".
            if (nx.length != ny.length) nx.length.compareTo(ny.length) else nx.compareTo(ny)
        } else {
            x.compareTo(y, ignoreCase = true)
        }
        if (hasil != 0) return hasil
    }
    // When all pieces are equal, the number with fewer pieces comes first. The plain text compare
    // still separates "FJ-007" from "FJ-7".
    return potA.size.compareTo(potB.size).takeIf { it != 0 } ?: a.compareTo(b)
}

private val POTONGAN = Regex("\\d+|\\D+")

/**
 * A blank terminalId matches nothing, so every number then counts as another terminal's and only
 * natural order applies.
 */
private fun milikTerminal(nomor: String, terminalId: String): Boolean =
    terminalId.isNotBlank() && nomor.split('-', '/', '.', '_').any { it.trim().equals(terminalId.trim(), ignoreCase = true) }

/**
 * Mengurutkan riwayat menurut kunci [urut] dengan pembanding dari [pembanding]; [naik] false
 * membalik urutan. Kunci tanpa pembanding membiarkan urutan apa adanya.
 */
fun <T> urutkanRiwayat(list: List<T>, urut: String, naik: Boolean, pembanding: Map<String, Comparator<T>>): List<T> {
    val c = pembanding[urut] ?: return list
    return list.sortedWith(if (naik) c else c.reversed())
}

/** Tanggal berformat `yyyy-MM-dd[ HH:mm:ss]` dibandingkan sebagai teks; kosong/null paling awal. */
fun <T> pembandingTanggalRiwayat(ambil: (T) -> String?): Comparator<T> =
    compareBy(nullsFirst()) { ambil(it)?.takeIf { s -> s.isNotBlank() } }

/** Teks tanpa beda huruf besar/kecil; kosong/null paling awal. */
fun <T> pembandingTeksRiwayat(ambil: (T) -> String?): Comparator<T> =
    compareBy(nullsFirst(String.CASE_INSENSITIVE_ORDER)) { ambil(it) }

/** Angka (Int, Long, Double, ...); null paling awal. */
fun <T> pembandingAngkaRiwayat(ambil: (T) -> Number?): Comparator<T> =
    compareBy(nullsFirst()) { ambil(it)?.toDouble() }

/** Kata pencarian menjadi pola LIKE: tiap kata dicari berurutan, `"kain batik"` → `%kain%batik%`. */
fun polaLikeKata(kata: String): String =
    kata.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString("%", prefix = "%", postfix = "%")
