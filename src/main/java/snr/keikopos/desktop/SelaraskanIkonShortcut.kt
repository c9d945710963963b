/*
 * Copies every .ico file in installDir/app over the same-named file in installDir when the target
 * is missing or its bytes differ, and returns a one-line summary. It does nothing on systems that
 * are not Windows.
 */
package snr.keikopos.desktop

import java.io.File
import java.nio.file.Path

/**
 * Ikon shortcut Windows menunjuk berkas .ico di folder instalasi. Setelah update, ikon baru
 * yang ikut di folder app/ disalin ke folder instalasi bila isinya berbeda.
 * Mengembalikan satu baris catatan untuk log peluncur.
 */
fun selaraskanIkonShortcut(installDir: Path): String {
    // os.name is checked case-insensitively for "win"; a missing property counts as not Windows.
    if (!(System.getProperty("os.name") ?: "").lowercase().contains("win")) {
        return "ikon shortcut: dilewati (bukan Windows)"
    }
    // A missing app folder makes listFiles return null, which ends as an empty list and a summary
    // of 0 out of 0.
    val ikonApp = installDir.resolve("app").toFile().listFiles()
        ?.filter { it.isFile && it.extension.equals("ico", ignoreCase = true) }
        .orEmpty()
    var disalin = 0
    for (ikon in ikonApp) {
        val tujuan = File(installDir.toFile(), ikon.name)
        // The whole contents are compared, so unchanged icons are not rewritten. A failing copy
        // throws out of this function.
        if (!tujuan.isFile || !tujuan.readBytes().contentEquals(ikon.readBytes())) {
            ikon.copyTo(tujuan, overwrite = true)
            disalin++
        }
    }
    return "ikon shortcut: $disalin dari ${ikonApp.size} ikon diselaraskan"
}
