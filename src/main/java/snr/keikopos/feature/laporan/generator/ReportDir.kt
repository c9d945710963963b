package snr.keikopos.feature.laporan.generator

import java.io.File

/** Folder berkas laporan HTML di bawah folder kerja program. */
val defaultReportDir: String
    get() = File(System.getProperty("user.dir"), "laporan").apply { mkdirs() }.path
