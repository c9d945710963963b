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

/**
 * Teks hasil [formatReportNumber] ("1,250,000.5", "12", "-3.25"): dipakai untuk rata kanan dan sel
 * angka Excel. Angka berawalan nol ("007") adalah kode, bukan angka laporan.
 */
internal val ANGKA_LAPORAN = Regex("-?(0|[1-9]\\d{0,2}(,\\d{3})*)(\\.\\d+)?")
