package snr.keikopos.feature.laporan.helper

import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime

/** Awal hari tanggal "yyyy-MM-dd..." (10 huruf pertama) di zona waktu sistem, dalam milidetik; 0 bila tak terbaca. */
fun toEpochMillis(tanggal: String): Long =
    runCatching { LocalDate.parse(tanggal.take(10)).atStartOfDayIn(TimeZone.currentSystemDefault()).toEpochMilliseconds() }
        .getOrDefault(0L)

/** Tanggal hari ini "yyyy-MM-dd" di zona waktu sistem. */
fun todayStr(): String = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
