/*
 * Filters a PPOB history list of any row type by a named period and a search word, using accessor
 * functions for each row's date and searchable columns. The period names in PERIODE_RIIWAYAT_PPOB
 * map to start and end date strings. Each row is then kept or dropped by comparing the first ten
 * characters of its date.
 */
package snr.keikopos.feature.transaksi.penjualan

import java.time.LocalDate

/** Pilihan periode riwayat PPOB; "Custom" memakai rentang tanggal pilihan kasir. */
val PERIODE_RIIWAYAT_PPOB = listOf("Hari Ini", "Kemarin", "7 Hari Terakhir", "Bulan Ini", "Semua", "Custom")

/**
 * Saring riwayat PPOB menurut [periode] (tanggal baris dari [tanggal]/[tanggalEfektif], teks
 * "yyyy-MM-dd ...") dan kata [cari] pada kolom dari [fields]/[fieldPencarian], tanpa membedakan
 * huruf besar/kecil. Periode "Custom" memakai [tglMulai]..[tglAkhir] (batas kosong = terbuka);
 * baris tanpa tanggal hanya tampil pada "Semua".
 */
fun <T> filterRiwayatPpob(
    daftar: List<T>,
    periode: String,
    tglMulai: String,
    tglAkhir: String,
    cari: String,
    tanggal: ((T) -> String?)? = null,
    fields: ((T) -> List<String?>)? = null,
    tanggalEfektif: (T) -> String? = tanggal ?: { null },
    fieldPencarian: (T) -> List<String?> = fields ?: { emptyList() },
): List<T> {
    // Today comes from the system clock in the default time zone.
    val hariIni = LocalDate.now()
    // Bounds are ISO yyyy-MM-dd strings, and both ends count. "7 Hari Terakhir" runs from six days
    // ago to today, which is seven days. "Semua" and unknown names give empty bounds.
    val (mulai, akhir) = when (periode) {
        "Hari Ini" -> hariIni.toString() to hariIni.toString()
        "Kemarin" -> hariIni.minusDays(1).toString() to hariIni.minusDays(1).toString()
        "7 Hari Terakhir" -> hariIni.minusDays(6).toString() to hariIni.toString()
        "Bulan Ini" -> hariIni.withDayOfMonth(1).toString() to hariIni.toString()
        "Custom" -> tglMulai.take(10) to tglAkhir.take(10)
        else -> "" to ""
    }
    val kata = cari.trim()
    return daftar.filter { item ->
        val tgl = tanggalEfektif(item)?.take(10).orEmpty()
        // Comparing strings works because yyyy-MM-dd sorts in date order. With empty bounds, any
        // row that has a date passes, but rows without a date pass only under "Semua".
        val masukPeriode = periode == "Semua" || (tgl.isNotEmpty() && (mulai.isEmpty() || tgl >= mulai) && (akhir.isEmpty() || tgl <= akhir))
        // A blank search keeps every row in the period. Null columns never match.
        masukPeriode && (kata.isEmpty() || fieldPencarian(item).any { it?.contains(kata, ignoreCase = true) == true })
    }
}
