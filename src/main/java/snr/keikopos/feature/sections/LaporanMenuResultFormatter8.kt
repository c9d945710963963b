/*
 * Exposes formatReportNumber through a (Double) -> String property for callers.
 */
package snr.keikopos.feature.sections

import snr.keikopos.feature.laporan.generator.formatReportNumber

val laporanMenuResultFormatter8: (Double) -> String = ::formatReportNumber
