/*
 * Plain data types for the desktop Home: search-palette rows, daily chart points as read from the
 * database and as drawn, today's best sellers, per-cashier totals and recent receipts. None of
 * them holds logic beyond the derived getters.
 */
package snr.keikopos.feature.sections.home_desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.datetime.LocalDate
import snr.keikopos.feature.NavigationItem

/** Section tujuan pintasan Home desktop. */
typealias HomeDesktopBagian = NavigationItem

/** Satu baris hasil palet pencarian dalam [grup]; [onKlik] membukanya. */
data class HasilCari(
    val grup: String,
    val judul: String,
    val keterangan: String,
    val ikon: ImageVector,
    val warna: Color,
    val onKlik: () -> Unit,
)

/** Satu batang grafik penjualan harian; [tanggal] ISO yyyy-MM-dd. */
data class TitikHari(
    val label: String,
    val nilai: Double,
    val hariIni: Boolean,
    val tanggal: String,
    val labaKotor: Double,
)

/** Penjualan dan laba kotor satu tanggal, dari agregat database. */
data class TitikGrafikDB(val tanggal: LocalDate, val penjualan: Double, val labaKotor: Double)

/** Barang terlaris hari ini: jumlah terjual dan nilainya. */
data class BarangLaris(val nama: String, val qty: Double, val total: Double) {
    /**
     * Always returns total, so both names read the same amount.
     */
    val nilai: Double get() = total
}

/** Penjualan hari ini satu kasir. */
data class KasirRingkas(val userId: String, val jumlahNota: Int, val total: Double, val tunai: Double) {
    /**
     * Same value as userId, not a separate display name.
     */
    val nama: String get() = userId
    /**
     * Same value as jumlahNota.
     */
    val nota: Int get() = jumlahNota
}

/** Nota terbaru untuk kartu "Nota terakhir"; [jam] HH:mm, kosong bila tak diketahui. */
data class NotaRingkas(val noTrx: String, val customer: String, val jam: String, val total: Double, val lunas: Boolean)
