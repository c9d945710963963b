/*
 * Groups a sales invoice's payment methods into print categories, one label each, and holds one
 * invoice's money split by payment type. The extension form forwards to the plain `pisahAkunBank`
 * call. `YearMonth.of` throws a `DateTimeException` when `bulan` is outside 1–12.
 */
package snr.keikopos.feature.laporan.penjualan

/** Kelompok cara bayar nota pada laporan penjualan cara bayar, dalam urutan cetak. */
enum class KategoriCaraBayar(val label: String) {
    TUNAI("Tunai"),
    DEBET_QRIS("Debet/QRIS"),
    KARTU_KREDIT("Kartu Kredit"),
    BG("BG"),
    POINT("Tukar Point"),
    MIX("Campuran"),
    PIUTANG("Piutang"),
}

/** Rincian uang satu nota: tunai masuk laci, Debet/QRIS, kartu kredit dan charge MDR kartu kredit. */
data class RincianBayar(val tunai: Double, val debetQris: Double, val kartuKredit: Double, val chargeKartuKredit: Double)

/** Bentuk ekstensi [pisahAkunBank]: (kode akun, nama) dari teks bank "KODE - Nama". */
fun String?.pisahAkunBank(): Pair<String, String> = pisahAkunBank(this)

/** Jumlah hari bulan [bulan] (1-12) tahun [tahun]. */
fun jumlahHariBulan(tahun: Int, bulan: Int): Int = java.time.YearMonth.of(tahun, bulan).lengthOfMonth()
