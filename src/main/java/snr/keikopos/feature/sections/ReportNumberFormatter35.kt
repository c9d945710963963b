/*
 * Singleton function object that passes a Double to formatReportNumber and returns its String.
 */
package snr.keikopos.feature.sections

import snr.keikopos.feature.laporan.generator.formatReportNumber

internal object ReportNumberFormatter35 : (Double) -> String {
    override fun invoke(value: Double): String = formatReportNumber(value)
}
