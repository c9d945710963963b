/*
 * Sends a whole-year date range through the two callbacks.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState

internal fun updateYearRange(currentYear: Int, onDariChange: (String) -> Unit, onSampaiChange: (String) -> Unit, selectedYear: MutableState<String>) {
    // A non-numeric selection falls back to currentYear; "2023" yields 2023-01-01 to 2023-12-31
    // 23:59:59.
    val yr = selectedYear.value.toIntOrNull() ?: currentYear
    onDariChange("$yr-01-01")
    onSampaiChange("$yr-12-31 23:59:59")
}
