package snr.keikopos.shared.repository

/**
 * True bila layar menulis langsung ke server. Di semua mode layar bekerja pada database lokal
 * dan lapisan sinkron yang bertukar baris dengan server, jadi selalu false.
 */
fun tulisLangsungKeServer(): Boolean = false
