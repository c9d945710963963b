/*
 * Recomputes the dashboard summary from the selected period's start date to today, then forces
 * screens observing the period to reload by switching it away briefly and back. Start and end
 * dates are ISO strings from kotlinx-datetime in the system time zone. Any exception is logged and
 * swallowed, and isRefreshing is cleared afterwards in both cases.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState

import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.delay
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime

import snr.keikopos.db.DashboardSummaryHelper
import snr.keikopos.feature.sections.dashboard.DashboardPeriod
import snr.keikopos.shared.repository.AppErrorLog

/**
 * Menghitung ulang ringkasan dashboard untuk periode terpilih,
 * lalu memicu pemuatan ulang UI dengan mengganti periode sesaat.
 */
private class RefreshDashboardTask(
    private val selectedPeriod : MutableState<DashboardPeriod>,
    private val customFromDate : MutableState<String?>,
    private val isRefreshing   : MutableState<Boolean>
) {

    suspend fun run() {

        try {
            /** MODEL TANGGAL */
            val now = Clock.System.now()
            val tz = TimeZone.currentSystemDefault()
            val today = now.toLocalDateTime(tz).date
            val todayStr = today.toString()

            /* ===============================
               HITUNG TANGGAL PERIOD SAAT INI
               =============================== */

            val chartFrom = when (selectedPeriod.value) {

                DashboardPeriod.TODAY ->
                    todayStr

                // Six days back plus today covers seven days; for example, on the 10th the range
                // starts on the 4th.
                DashboardPeriod.THIS_WEEK ->
                    today.minus(6, DateTimeUnit.DAY).toString()

                DashboardPeriod.THIS_MONTH ->
                    LocalDate(today.year, today.month, 1).toString()

                DashboardPeriod.THIS_YEAR ->
                    LocalDate(today.year, 1, 1).toString()

                // A custom range with no chosen start falls back to today alone.
                DashboardPeriod.CUSTOM ->
                    customFromDate.value ?: todayStr
            }

            /* ===============================
               FORCE RECOMPUTE (TANPA CEK)
               =============================== */

            DashboardSummaryHelper.forceRecompute(
                chartFrom,
                todayStr
            )

            /* ===============================
               FORCE UI REFRESH (RELOAD DATA)
               =============================== */

            val currentPeriod = selectedPeriod.value

            // Under the default equality policy, reassigning the same period would not notify
            // observers, so a different entry is set first.
            selectedPeriod.value = DashboardPeriod.entries.first { it != currentPeriod }

            // The short pause lets observers see the interim period before it is restored.
            delay(50.milliseconds)

            selectedPeriod.value = currentPeriod

        } catch (e: Exception) {
            println("[DEBUG] Refresh failed: ${e.message}")
            AppErrorLog.lapor("LAPORAN", "?", "[DEBUG] Refresh failed: ${e.message}", e::class.simpleName)
        }
        // Runs after both success and a caught exception, so the refresh indicator always clears.
        isRefreshing.value = false
    }
}
