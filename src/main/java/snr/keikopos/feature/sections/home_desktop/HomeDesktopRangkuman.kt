package snr.keikopos.feature.sections.home_desktop

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

// ============================================================================
// KOMPONEN GRAFIK BERSAMA + FORMAT.
// Mengubah nilai per-hari jadi urutan titik untuk grafik.
// ============================================================================

/** Nama hari ringkas, indeks 0 = Senin (urutan LocalDate.dayOfWeek.ordinal). */
private val LABEL_HARI = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")

/** Nama bulan ringkas (Jan-Des), indeks 0 = Januari. */
private val LABEL_BULAN = listOf(
    "Jan", "Feb", "Mar", "Apr", "Mei", "Jun",
    "Jul", "Agu", "Sep", "Okt", "Nov", "Des",
)

/** Lebar jendela grafik bergulir dashboard (~sebulan). */
const val JUMLAH_HARI_DASHBOARD = 30

/** % perubahan [sekarang] vs [sebelumnya]; 0 saat pembanding nol. */
fun persenPerubahan(sekarang: Double, sebelumnya: Double): Double =
    if (sebelumnya > 0) (sekarang - sebelumnya) / sebelumnya * 100.0 else 0.0

/**
 * Tinggi batang grafik = porsi [nilai] thd [puncak] (0..1).
 * Floor kecil agar hari tanpa penjualan tetap tampak, bukan hilang.
 */
fun tinggiBatangPersen(nilai: Double, puncak: Double): Float {
    // With no positive peak, every bar gets the floor height.
    if (puncak <= 0.0) return 0.06f
    // A small value is raised to the floor, so 30 against a peak of 1000 becomes 0.06. Values
    // above the peak are capped at 1.
    return (nilai / puncak).coerceIn(0.06, 1.0).toFloat()
}

/** Posisi garis rata-rata (0..1 dari bawah) thd skala [puncak]; 0 bila tak berarti. */
fun rasioGarisRata(rata: Double, puncak: Double): Float =
    if (puncak <= 0.0) 0f else (rata / puncak).coerceIn(0.0, 1.0).toFloat()

/**
 * Membangun urutan [jumlahHari] titik (lama→baru, [hariIni] terakhir) untuk grafik
 * bergulir. Label adaptif: ≤14 hari pakai nama hari ("Sen"…); panjang
 * (>14) pakai angka tanggal — index terakhir tetap "Hari ini".
 * [labaKotor] diisi per hari + tanggal ISO.
 */
fun bangunTitikGrafik(
    hariIni: LocalDate,
    jumlahHari: Int = 7,
    labaKotor: (LocalDate) -> Double = { 0.0 },
    nilai: (LocalDate) -> Double,
): List<TitikHari> {
    // Counting down puts the oldest day first and today last. A jumlahHari of 0 or less gives an
    // empty list.
    return (jumlahHari - 1 downTo 0).map { mundur ->
        val tanggal = hariIni.minus(mundur, DateTimeUnit.DAY)
        val label = when {
            // Checked first so today keeps its label even on long charts.
            mundur == 0 -> "Hari ini"
            jumlahHari > 14 -> tanggal.day.toString()
            else -> LABEL_HARI[tanggal.dayOfWeek.ordinal]
        }
        TitikHari(
            label = label,
            nilai = nilai(tanggal),
            hariIni = mundur == 0,
            tanggalIso = tanggal.toString(),
            labaKotor = labaKotor(tanggal),
        )
    }
}

/** Label sumbu X renggang: pojok kiri-kanan + selang-5 saat padat (>14 titik). */
fun tampilkanLabelGrafik(i: Int, jumlah: Int): Boolean {
    if (jumlah <= 14) return true
    if (i == jumlah - 1 || i == 0) return true
    // Counts back from the last index, so the labels line up with today. With 30 points, indexes
    // 29, 24, 19, 14, 9, 4 and 0 are shown.
    return (jumlah - 1 - i) % 5 == 0
}

/** Rata-rata nilai titik; 0 bila kosong. */
fun rataRataGrafik(grafik: List<TitikHari>): Double =
    if (grafik.isEmpty()) 0.0 else grafik.sumOf { it.nilai } / grafik.size

/** Persen margin kotor dari penjualan bruto; 0 saat penjualan nol. */
fun marginPersen(labaKotor: Double, penjualan: Double): Double =
    if (penjualan > 0.0) labaKotor / penjualan * 100.0 else 0.0

/** Tanggal panjang, mis. "Sen, 3 Mar 2025". */
fun labelTanggalPanjang(hari: LocalDate): String =
    "${LABEL_HARI[hari.dayOfWeek.ordinal]}, ${hari.day} ${LABEL_BULAN[hari.month.ordinal]} ${hari.year}"

/** Tanggal ISO (yyyy-mm-dd) jadi label panjang; [iso] apa adanya bila tak valid. */
fun labelTanggalDetail(iso: String): String {
    val p = iso.split("-")
    if (p.size < 3) return iso
    val thn = p[0].toIntOrNull() ?: return iso
    val bln = p[1].toIntOrNull() ?: return iso
    val tgl = p[2].toIntOrNull() ?: return iso
    return try {
        // The constructor rejects impossible dates such as month 13 or 30 February, and the catch
        // returns the raw text. That check also keeps bln - 1 a valid month index.
        val hari = LocalDate(thn, bln, tgl)
        "${LABEL_HARI[hari.dayOfWeek.ordinal]}, $tgl ${LABEL_BULAN[bln - 1]} $thn"
    } catch (_: Throwable) {
        iso
    }
}
