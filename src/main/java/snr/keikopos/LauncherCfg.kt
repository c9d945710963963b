/*
 * Decides which jars in app/ are missing or stale and builds the user messages for missing files.
 * It also restores a cfg from its .bak copy and locates the native launcher for a restart. The cfg
 * text passes through entriClasspathCfg and namaBerkasDariEntri to become a set of bare jar names,
 * and the missing and stale checks compare that set against the files in app/. The update download
 * wraps update4j's handler so progress reaches StateUnduhanUpdate before the caller's handler sees
 * the outcome.
 */
package snr.keikopos

import java.io.File
import java.nio.file.Path
import org.update4j.Configuration
import org.update4j.FileMetadata
import org.update4j.service.UpdateHandler

/** Penanda kelas peluncur; lokasi kodenya ([Launcher]::class) menentukan folder instalasi. */
class Launcher

/** Berkas yang disebut cfg atau config update tetapi belum ada di folder app/. */
data class BerkasHilang(val nama: String, val lokasi: File)

/** Isi `app.classpath=` dari cfg peluncur, satu entri per jar (pemisah `;` atau `:`). */
private fun entriClasspathCfg(cfgTeks: String): List<String> =
    cfgTeks.lines()
        .map { it.trim() }
        .filter { it.startsWith("app.classpath=") }
        .flatMap { it.removePrefix("app.classpath=").split(';', File.pathSeparatorChar) }
        .map { it.trim() }
        .filter { it.isNotEmpty() }

/** Nama berkas terakhir dari entri classpath (`$APPDIR\x.jar` atau `$APPDIR/x.jar`). */
private fun namaBerkasDariEntri(entri: String): String = entri.substringAfterLast('/').substringAfterLast('\\')

/** Nama jar yang disebut cfg terpasang; kosong bila cfg tidak terbaca. */
fun berkasAktifDariCfg(cfgTeks: String?): Set<String> =
    if (cfgTeks.isNullOrBlank()) emptySet()
    else entriClasspathCfg(cfgTeks).map(::namaBerkasDariEntri).filter { it.isNotEmpty() }.toSet()

/** Nama jar (tanpa folder) dari daftar path berkas config update. */
fun namaJarDariDaftar(daftar: List<String>): Set<String> =
    daftar.map(::namaBerkasDariEntri).filter { it.endsWith(".jar", ignoreCase = true) }.toSet()

/** Berkas config update ([namaConfig], path lengkap atau relatif) yang belum ada di [appDir]. */
fun berkasConfigHilang(namaConfig: List<String>, appDir: File): List<BerkasHilang> =
    namaConfig.map(::namaBerkasDariEntri)
        .filter { it.isNotEmpty() }
        .distinct()
        .map { BerkasHilang(it, File(appDir, it)) }
        .filter { !it.lokasi.isFile }

/** Jar yang disebut cfg terpasang tetapi berkasnya tidak ada di [appDir]. */
fun jarHilangDariCfg(cfgTeks: String, appDir: File): List<BerkasHilang> =
    berkasConfigHilang(berkasAktifDariCfg(cfgTeks).toList(), appDir)

/**
 * Jar di app/ yang tidak disebut cfg terpasang. Bila cfg tidak terbaca atau tidak menyebut
 * satu jar pun, tidak ada yang dianggap basi.
 */
fun jarBasiMenurutCfgTerpasang(cfgTeks: String?, adaDiApp: List<String>): List<String> {
    // Example: app.classpath=$APPDIR\a.jar;$APPDIR\b.jar gives {a.jar, b.jar}; with adaDiApp
    // [a.jar, c.jar], only c.jar is returned.
    val aktif = berkasAktifDariCfg(cfgTeks)
    // An unreadable cfg, or one with no classpath entries, returns nothing. This way a bad read
    // never marks every jar in app/ as stale.
    if (aktif.isEmpty()) return emptyList()
    return adaDiApp.filter { it !in aktif }
}

/** Apakah di antara jar yang hilang ada jar inti, tanpa jar itu aplikasi tidak bisa jalan. */
fun jarKunciHilang(namaJar: List<String>): Boolean = namaJar.any { jarInti(it) }

fun pesanJarHilang(hilang: List<BerkasHilang>): String = buildString {
    // The count and each missing file go into one multi-line text, with one "- name (path)" line
    // per file.
    append("Instalasi tidak lengkap: ${hilang.size} berkas yang disebut konfigurasi tidak ada di folder app:")
    hilang.forEach { append("\n - ").append(it.nama).append(" (").append(it.lokasi.path).append(')') }
}

/**
 * Lists each bare jar name on its own indented line, followed by the reinstall instruction.
 */
fun pesanInstalasiTidakLengkap(namaJarHilang: List<String>): String =
    "Aplikasi tidak bisa dibuka karena berkas intinya hilang:\n" +
        namaJarHilang.joinToString("\n") { " - $it" } +
        "\n\nPasang ulang aplikasi dari installer terbaru, lalu buka lagi."

/**
 * Mengembalikan cfg terpasang dari cadangannya (`*.cfg.bak`), hanya bila semua jar yang
 * disebut cadangan itu ada di [appDir]. true bila cfg dipulihkan.
 */
fun pulihkanCfgCadangan(appDir: File): Boolean {
    // Takes the first *.cfg.bak found. listFiles returns null for a missing or unreadable folder,
    // which also ends in false.
    val cadangan = appDir.listFiles()?.firstOrNull { it.isFile && it.name.endsWith(".cfg.bak") } ?: return false
    return try {
        val isi = cadangan.readText()
        // Refuses a backup that lists no jars or names a jar not present in appDir, so the
        // restored cfg never points at missing files.
        if (berkasAktifDariCfg(isi).isEmpty() || jarHilangDariCfg(isi, appDir).isNotEmpty()) return false
        // Writes over <name>.cfg by dropping only the .bak suffix. Any read or write error goes to
        // the catch and returns false.
        File(appDir, cadangan.name.removeSuffix(".bak")).writeText(isi)
        true
    } catch (_: Exception) {
        false
    }
}

/** [daftar] tanpa berkas yang namanya ada di [aktif]. */
fun saringBerkasAktif(daftar: List<File>, aktif: Set<String>): List<File> =
    daftar.filter { it.name !in aktif }

/**
 * Exe peluncur native di folder instalasi, bernama sama dengan cfg di app/
 * (`<nama>.exe` di Windows, `bin/<nama>` di Linux); null bila tidak ada.
 */
fun pathExeLauncher(installDir: Path): Path? {
    // The first .cfg in app/ gives the launcher name: app/X.cfg leads to X.exe on Windows or bin/X
    // elsewhere. Without a cfg, or if that file is absent, the result is null.
    val cfg = installDir.resolve("app").toFile().listFiles()
        ?.firstOrNull { it.isFile && it.extension == "cfg" } ?: return null
    val nama = cfg.nameWithoutExtension
    // A missing os.name counts as non-Windows.
    val windows = (System.getProperty("os.name") ?: "").lowercase().contains("win")
    val calon = if (windows) installDir.resolve("$nama.exe") else installDir.resolve("bin").resolve(nama)
    return calon.takeIf { it.toFile().isFile }
}

/** Luncur ulang hanya bila update baru terpasang, exe ada, dan proses ini bukan hasil luncur ulang. */
fun perluLuncurUlangSetelahPasang(updateDiterapkan: Boolean, adaExe: Boolean, penandaLuncurUlang: String?): Boolean =
    updateDiterapkan && adaExe && penandaLuncurUlang != "1"

/**
 * Mengunduh update ke [tempDir] lewat update4j; kemajuan unduhan dilaporkan ke
 * [StateUnduhanUpdate], hasil akhir diteruskan ke [handler].
 */
fun updateTempDenganHandler(config: Configuration, tempDir: Path, handler: UpdateHandler): Boolean =
    config.updateTemp(tempDir, object : UpdateHandler {
        // Passes only the last path segment as the file name; each call also counts one more file
        // in StateUnduhanUpdate.
        override fun startDownloadFile(file: FileMetadata) {
            StateUnduhanUpdate.berkas(file.path.fileName.toString())
        }

        // frac is a 0..1 fraction; StateUnduhanUpdate turns it into a clamped percentage.
        override fun updateDownloadProgress(frac: Float) {
            StateUnduhanUpdate.kemajuan(frac)
        }

        // Failure goes straight to the caller's handler, and the download state is left unchanged
        // here.
        override fun failed(t: Throwable) = handler.failed(t)

        // The state is marked SIAP at 100 percent before the caller's handler runs, so anything
        // that handler triggers already sees the finished download.
        override fun succeeded() {
            StateUnduhanUpdate.selesai()
            handler.succeeded()
        }
    })
