/*
 * Detects the monitor-mode command-line flag, ignoring whitespace around each argument.
 */
package snr.keikopos.monitor

/** Argumen baris perintah yang membuka aplikasi langsung ke Monitor Server Lokal. */
const val ARGUMEN_MONITOR = "--monitor"

fun apakahArgumenMonitor(args: Array<String>): Boolean = args.any { it.trim() == ARGUMEN_MONITOR }
