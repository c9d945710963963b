/*
 * Helpers for the printer tests. One points the working directory at a fresh temp folder. The
 * other reads back what was printed to a named printer, strips the control sequences and splits
 * the text into lines.
 */
package snr.keikopos.hardware

import snr.keikopos.stubs.PerangkatStandIn
import java.nio.file.Files

/** Folder kerja sementara untuk uji; berkas stand-in perangkat ditulis di bawahnya. */
internal fun folderKerjaUji() {
    // Each call makes a new folder, so printed output from an earlier test or loop is never read
    // back.
    System.setProperty("user.dir", Files.createTempDirectory("perangkat-uji").toString())
}

/** Isi berkas stand-in printer [nama] tanpa kode ESC/GS, per baris. */
internal fun barisTercetak(nama: String): List<String> =
    PerangkatStandIn.berkas(nama).readText(Charsets.ISO_8859_1)
        .replace(Regex("\u001Bp..."), "").replace(Regex("\u001B[E!a].|\u001DV.|\u001B@"), "")
        .trimEnd('\n').split("\n")
