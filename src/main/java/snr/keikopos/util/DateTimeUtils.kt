/*
 * Formats the current local time as text in three fixed patterns, gives epoch milliseconds, and
 * turns a stored date-time string into its age in minutes. Each call reads the clock on its own,
 * so nothing is shared between calls.
 */
package snr.keikopos.util

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Tanggal dan jam lokal dalam format yang disimpan database (`yyyy-MM-dd HH:mm:ss`). */
object DateTimeUtils {
    private val FORMAT_TANGGAL_JAM = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val FORMAT_TANGGAL = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val FORMAT_JAM = DateTimeFormatter.ofPattern("HH:mm:ss")

    fun getCurrentDateTimeString(): String = LocalDateTime.now().format(FORMAT_TANGGAL_JAM)
    /**
     * Without another JVM name, this getter would compile to getCurrentDateTimeString() and clash
     * with the function above.
     */
    @get:JvmName("currentDateTimeStringValue")
    val currentDateTimeString: String get() = getCurrentDateTimeString()
    fun getCurrentDateString(): String = LocalDateTime.now().format(FORMAT_TANGGAL)
    fun getCurrentTimeString(): String = LocalDateTime.now().format(FORMAT_JAM)

    /** Waktu sekarang dalam milidetik sejak epoch. */
    fun getCurrentUnixTimestamp(): Long = System.currentTimeMillis()

    /**
     * Umur [tanggalJam] (`yyyy-MM-dd HH:mm[:ss]`, atau dengan `T`) dalam menit penuh pada
     * [sekarangMillis]; null bila kosong atau tidak terbaca.
     */
    fun umurMenit(tanggalJam: String?, sekarangMillis: Long): Long? {
        val teks = tanggalJam?.trim()?.replace(' ', 'T')?.takeIf { it.isNotEmpty() } ?: return null
        val waktu = runCatching { LocalDateTime.parse(teks) }.getOrNull() ?: return null
        val millis = waktu.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Integer division truncates toward zero: 119,999 ms gives 1, a time up to 59,999 ms ahead
        // gives 0, and a time further ahead gives a negative result.
        return (sekarangMillis - millis) / 60_000
    }
}
