package snr.keikopos.feature.laporan.generator

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Angka laporan: pemisah ribuan koma, paling banyak dua desimal, mis. 1250000.5 → "1,250,000.5".
 * Pembuat laporan membaca balik teks ini dengan membuang koma.
 */
fun formatReportNumber(value: Double): String =
    DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US)).format(value)

/** Teks hasil [formatReportNumber] ("1,250,000.5", "12", "-3.25"): dipakai untuk rata kanan dan sel angka Excel. */
internal val ANGKA_LAPORAN = Regex("-?\\d{1,3}(,\\d{3})*(\\.\\d+)?")
