package snr.keikopos.feature.sections.dashboard

/** Periode ringkasan dashboard: hari ini, 7 hari, bulan ini, tahun ini, atau mulai tanggal pilihan. */
enum class DashboardPeriod { TODAY, THIS_WEEK, THIS_MONTH, THIS_YEAR, CUSTOM }
