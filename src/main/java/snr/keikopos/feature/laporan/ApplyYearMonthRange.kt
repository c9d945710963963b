/*
 * Turns the selected year, and the month unless perTahun is set, into from/until date strings
 * passed to the two callbacks; text that does not parse falls back to currentYear or to today's
 * month.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import kotlinx.datetime.LocalDate
import snr.keikopos.feature.laporan.penjualan.jumlahHariBulan

internal fun applyYearMonthRange(
    currentYear: Int,
    perTahun: Boolean,
    onDariChange: (String) -> Unit,
    onSampaiChange: (String) -> Unit,
    today: LocalDate,
    selectedYear: MutableState<String>,
    selectedBulan: MutableState<String>,
) {
    val yr = selectedYear.value.toIntOrNull() ?: currentYear
    if (perTahun) {
        // Laporan satu tahun penuh: 1 Jan – 31 Des.
        onDariChange("${yr}-01-01")
        onSampaiChange("${yr}-12-31")
    } else {
        val bl = selectedBulan.value.toIntOrNull() ?: (today.monthNumber)
        val hari = jumlahHariBulan(yr, bl)
        // The month is zero-padded, so year 2024 and month 3 give 2024-03-01; the end day comes
        // from jumlahHariBulan.
        onDariChange("${yr}-${bl.toString().padStart(2, '0')}-01")
        onSampaiChange("${yr}-${bl.toString().padStart(2, '0')}-${hari.toString().padStart(2, '0')}")
    }
}
