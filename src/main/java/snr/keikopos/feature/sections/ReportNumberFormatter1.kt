package snr.keikopos.feature.sections

import snr.keikopos.feature.laporan.generator.formatReportNumber

/** Teks angka laporan lewat [formatReportNumber]. */
private val Double.fmtNum: String get() = formatReportNumber(this)
