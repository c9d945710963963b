/*
 * Maps history filter labels to a period, then turns that period into an inclusive pair of text
 * bounds relative to a given day. The bounds are meant for text comparison against `yyyy-MM-dd
 * HH:mm:ss` values. The overload without a day only supplies today from the system clock and time
 * zone.
 */
package snr.keikopos.util

import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn

/** Pilihan periode pada filter riwayat. */
enum class FilterTanggal { HARI_INI, KEMARIN, TUJUH_HARI, MINGGU_INI, BULAN_INI, BULAN_LALU, TAHUN_INI, SEMUA, CUSTOM }

/** Rentang riwayat: [from] `yyyy-MM-dd`, [to] `yyyy-MM-dd 23:59:59` (akhir hari, inklusif). */
data class RentangTanggal(val from: String, val to: String)

/** Label filter di layar (besar/kecil huruf diabaikan) ke [FilterTanggal]; label tak dikenal = hari ini. */
fun mapLabelToDateFilter(label: String?): FilterTanggal = when (label?.trim()?.lowercase()) {
    "kemarin" -> FilterTanggal.KEMARIN
    "7 hari" -> FilterTanggal.TUJUH_HARI
    "minggu ini" -> FilterTanggal.MINGGU_INI
    "bulan ini" -> FilterTanggal.BULAN_INI
    "bulan lalu" -> FilterTanggal.BULAN_LALU
    "tahun ini" -> FilterTanggal.TAHUN_INI
    "semua" -> FilterTanggal.SEMUA
    "custom", "kustom" -> FilterTanggal.CUSTOM
    else -> FilterTanggal.HARI_INI
}

/**
 * Rentang tanggal untuk [historyDateFilter] relatif ke [today]. Periode berjalan (minggu mulai
 * Senin, bulan, tahun) berakhir hari ini. CUSTOM memakai [historyStartDate]..[historyEndDate]
 * (10 karakter pertama); tanggal kosong diganti hari ini.
 */
fun resolveDateRange(
    historyDateFilter: FilterTanggal,
    today: LocalDate,
    historyStartDate: String?,
    historyEndDate: String?,
): RentangTanggal {
    val (dari, sampai) = when (historyDateFilter) {
        FilterTanggal.HARI_INI -> today to today
        FilterTanggal.KEMARIN -> today.minus(DatePeriod(days = 1)).let { it to it }
        FilterTanggal.TUJUH_HARI -> today.minus(DatePeriod(days = 6)) to today
        // kotlinx DayOfWeek ordinals start at MONDAY = 0, so a Wednesday (2) steps back two days
        // and a Sunday (6) steps back six days to reach the Monday.
        FilterTanggal.MINGGU_INI -> today.minus(DatePeriod(days = today.dayOfWeek.ordinal - DayOfWeek.MONDAY.ordinal)) to today
        FilterTanggal.BULAN_INI -> LocalDate(today.year, today.month, 1) to today
        // From the first of this month, one month back is the first of the previous month and one
        // day back is its last day, whatever that month's length.
        FilterTanggal.BULAN_LALU -> LocalDate(today.year, today.month, 1).let { awal ->
            awal.minus(DatePeriod(months = 1)) to awal.minus(DatePeriod(days = 1))
        }
        FilterTanggal.TAHUN_INI -> LocalDate(today.year, 1, 1) to today
        // SEMUA and CUSTOM return here and skip the shared suffix step at the end.
        FilterTanggal.SEMUA -> return RentangTanggal("0000-01-01", "9999-12-31 23:59:59")
        // Only the first ten characters are kept, so a value that has a time part is cut to its
        // date.
        FilterTanggal.CUSTOM -> return RentangTanggal(
            historyStartDate?.take(10)?.takeIf { it.isNotBlank() } ?: today.toString(),
            "${historyEndDate?.take(10)?.takeIf { it.isNotBlank() } ?: today} 23:59:59",
        )
    }
    // Only the end gets 23:59:59. A bare date sorts as text before any time on that day, so both
    // ends cover whole days.
    return RentangTanggal(dari.toString(), "$sampai 23:59:59")
}

/** Seperti [resolveDateRange] dengan hari ini dari jam sistem; [dari]/[sampai] untuk CUSTOM. */
fun resolveDateRange(dateFilter: FilterTanggal, dari: String? = null, sampai: String? = null): RentangTanggal =
    resolveDateRange(dateFilter, Clock.System.todayIn(TimeZone.currentSystemDefault()), dari, sampai)
