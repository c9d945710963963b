/*
 * Starts the point-of-sale application when it runs from a packaged jar. It finds the install
 * root, points user.dir at it and opens the launcher log. It then fetches an update4j
 * Configuration with a short timeout and a longer retry, checks the installed cfg against the jars
 * in app/, and finalizes any update already staged in update-sementara under a file lock.
 * Afterwards it verifies that the release files arrived, regenerates the cfg, prunes stale jars
 * and may relaunch through the launcher exe. Otherwise it starts a background download and loads
 * MainKt reflectively on its own thread. logFilePath must be set by initLogger before log can
 * write, and threadUnduhanLatar links unduhUpdateLatar to batalkanUnduhanLatar.
 */
package snr.keikopos

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.Method
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.CodeSource
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import org.update4j.Configuration
import org.update4j.OS
import org.update4j.Update
import org.update4j.service.UpdateHandler
import snr.keikopos.desktop.selaraskanIkonShortcut
import snr.keikopos.monitor.apakahArgumenMonitor
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.util.pasangPenangkapCrash

/**
 * Used as both the connect and the read timeout of the first config fetch.
 */
const val TIMEOUT_UNDUH_CFG_MS = 5_000

/**
 * Connect timeout for the single retry, which runs only after the first fetch throws.
 */
const val TIMEOUT_UNDUH_CFG_LONGGAR_MS = 20_000

/**
 * Read timeout for the retry. A slow config that needed more than 5 s on the first try gets up to
 * 45 s here.
 */
const val TIMEOUT_BACA_CFG_LONGGAR_MS = 45_000
// Simple File Logger Global
private lateinit var logFilePath: java.nio.file.Path

/**
 * Berkas kunci pemasangan update, di folder `app/`. Kunci ini memastikan
 * hanya satu proses launcher yang memanggil [Update.finalizeUpdate] pada satu
 * waktu; peluncur kedua menunggu peluncur pertama selesai memasang.
 */
private const val NAMA_BERKAS_KUNCI_UPDATE = "update.lock"

/**
 * Berapa lama peluncur menunggu kunci pemasangan. Setelah batas ini lewat,
 * pemasangan diteruskan tanpa kunci agar launcher tidak macet selamanya.
 */
const val BATAS_TUNGGU_KUNCI_UPDATE_MS = 20_000L

/**
 * Pause between tryLock attempts. With the 20 000 ms limit that allows about 80 attempts, and the
 * waiting message is printed every 8 attempts, roughly every 2 seconds.
 */
const val JEDA_POLL_KUNCI_UPDATE_MS = 250L

val OPTI_SKIKO_LIBRARY_PATH = "-Dskiko.library.path"

/**
 * Berkas native yang bisa terkunci OS saat update bila proses KeikoPOS lain
 * masih hidup. Diperiksa lewat [berkasNativeTerkunci].
 */
val BERKAS_NATIVE_UPDATE = listOf(
    "skiko-windows-x64.dll",
    "skiko-windows-x64.dll.sha256",
    "icudtl.dat",
)
/**
 * Folders searched relative to the install root, where "." means the root itself. A hit is
 * reported as "app/icudtl.dat" or "./icudtl.dat".
 */
val FOLDER_NATIVE = listOf("app", ".")

/**
 * Written by unduhUpdateLatar and read and cleared by batalkanUnduhanLatar, which may run on
 * another thread, so the field is volatile to keep the reference visible.
 */
@Volatile
private var threadUnduhanLatar: Thread? = null

/** Awalan jar inti yang tidak pernah dihapus oleh pembersihan jar usang. */
val AWALAN_JAR_INTI = listOf(
    "composeApp-jvm-",
    "shared-jvm-",
    "server-ktor-jvm-",
    "skiko-awt-runtime-",
)

/**
 * Rounds of the helper script's retry loop. Each round waits about one second with ping, so locked
 * files are retried for roughly 30 seconds.
 */
const val RONDE_HAPUS_USANG = 30

/**
 * How long jadwalkanHapus waits before it checks whether the helper process is still alive.
 */
const val JEDA_TUNGGU_SKRIP_HAPUS_MS = 200L

/**
 * bersihkanBerkasBasiSaatMulai also uses this prefix to find helper scripts left behind in app/.
 */
const val PREFIX_SKRIP_HAPUS = "prune-old-jars-"

/**
 * One hour. A helper script needs about 30 seconds for its loop, so a script this old is taken as
 * leftover and deleted.
 */
const val UMUR_SKRIP_BASI_MS = 3_600_000L

/**
 * Creates logs/ and launcher.log under the install root. If anything fails, logFilePath stays
 * uninitialized, and every later log call then throws inside its own try and only prints a failure
 * line.
 */
private fun initLogger(installDir: Path) {
    try {
        val logsDir = installDir.resolve("logs")
        if (!Files.exists(logsDir)) {
            Files.createDirectories(logsDir)
        }
        logFilePath = logsDir.resolve("launcher.log")
        if (!Files.exists(logFilePath)) {
            Files.createFile(logFilePath)
        }
        // The file is opened in append mode and never truncated, so this marker separates one run
        // from the next.
        log("=== Launcher started: ${java.time.Instant.now()} ===")
    } catch (e: Exception) {
        println("Failed init logger: ${e.message}")
    }
}

/**
 * Opens, appends one line and closes on each call. No writer is held between calls, so every line
 * reaches the file at once, and a failure, including an uninitialized logFilePath, is only
 * printed.
 */
internal fun log(msg: String) {
    try {
        val timestamp = java.time.Instant.now()
        val line = "[$timestamp] $msg${java.lang.System.lineSeparator()}"
        Files.newBufferedWriter(
            logFilePath,
            java.nio.file.StandardOpenOption.CREATE,
            java.nio.file.StandardOpenOption.APPEND
        ).use { w -> w.write(line) }
    } catch (e: Exception) {
        println("Failed write log: ${e.message}")
    }
}

/**
 * Runs the full update flow only for a packaged, non-debug start. Failures along the way are
 * logged and the launcher moves on to starting the app; it returns early only to relaunch or when
 * a required jar is missing.
 */
fun main(args: Array<String>) {
    // Stored as a system property so code started later in this JVM can read it.
    if (apakahArgumenMonitor(args)) {
        System.setProperty("keikopos.monitor", "1")
        println("[Launcher] argumen --monitor: aplikasi dibuka langsung ke Monitor Server Lokal")
    }
    // A location ending in ".jar" marks a packaged run. A class-directory location counts as
    // development and skips the whole update flow.
    val codeSourceLocation = Launcher::class.java.protectionDomain.codeSource.location.toURI().toString()
    val isDevelopment = !codeSourceLocation.endsWith(".jar")
    // Any one of these four signals is enough to take the debug branch at the end of main.
    val isDebugArg = args.contains("debug") ||
            System.getProperty("debug") == "true" ||
            System.getProperty("idea.debugger.active") == "true" ||
            System.getProperty("visualvm.id") != null

    if (!isDevelopment && !isDebugArg) {
        val jarPath = Path.of(Launcher::class.java.protectionDomain.codeSource.location.toURI())
        // Default install root: assume layout <installDir>/app/launcher.jar -> parent.parent = installDir
        val defaultInstallDir = jarPath.parent.parent

        // Try to find an ancestor directory that contains an `app` subfolder (robust to different install layouts)
        var installDir: Path = defaultInstallDir
        try {
            // The search starts at the jar's own folder. For <root>/app/launcher.jar it tests
            // <root>/app/app first, then <root>/app, and stops with installDir = <root>.
            var candidate: Path? = jarPath.parent
            var found: Path? = null
            while (candidate != null) {
                val appCandidate = candidate.resolve("app")
                if (Files.exists(appCandidate) && Files.isDirectory(appCandidate)) {
                    found = candidate
                    break
                }
                candidate = candidate.parent
            }
            // If we didn't find an `app` dir, fallback to the parent.parent but emit a warning to help diagnose packaging
            if (found != null) {
                installDir = found
            } else {
                println("Warning: tidak menemukan folder 'app' di ancestor jar; menggunakan parent.parent: $installDir")
            }
        } catch (e: Exception) {
            println("Warning: gagal mencari install dir secara rekursif: ${e.message}")
        }

        // Set user.dir so the app's persistent data lives under the installer folder
        System.setProperty("user.dir", installDir.toAbsolutePath().toString())

        // Init logger
        try {
            initLogger(installDir)
        } catch (e: Exception) {
            println("Logger init failed: ${e.message}")
        }

        try {
            pasangPenangkapCrash()
        } catch (e: Exception) {
            println("CrashReporter init failed: ${e.message}")
        }

        val workingDirMsg = "Working Directory set ke: ${System.getProperty("user.dir")}"
        println(workingDirMsg)
        try { log(workingDirMsg) } catch (_: Exception) {}

        // Siapkan pengaturan render sebelum Compose dimulai.
        RenderGuard.siapkanSebelumCompose(installDir)

        val updateUrlBase = "https://updater.example/share/updater/keikopos/"

        val configUrl = "${updateUrlBase}config.xml"

        // Stays null when both fetch attempts fail. Null skips cfg regeneration, pruning and the
        // background download, but the staged update is still finalized.
        var updateConfig: Configuration? = null
        // Instalasi rusak yang terdeteksi SEBELUM update dipasang: bersih-basi
        // dilewati dan pemasangan update sementara boleh memperbaikinya.
        var instalasiRusakAwal = false

        // Percobaan pertama dengan batas waktu singkat; bila gagal, ulangi
        // sekali dengan batas waktu lebih longgar.
        try {
            val checkMsg = "Memeriksa update dari $configUrl..."
            println(checkMsg)
            try { log(checkMsg) } catch (_: Exception) {}

            val cfgUri = URI.create(configUrl)
            // The first attempt uses 5 s for both connect and read. Any exception triggers one
            // retry at 20 s connect and 45 s read. If the retry also throws, the outer catch logs
            // it and updateConfig stays null.
            val config = try {
                ambilConfig(cfgUri, TIMEOUT_UNDUH_CFG_MS, TIMEOUT_UNDUH_CFG_MS)
            } catch (eCepat: Exception) {
                val ulang = "Percobaan pertama gagal (${eCepat.message}); ulangi dengan batas waktu longgar..."
                println(ulang)
                try { log(ulang) } catch (_: Exception) {}
                ambilConfig(cfgUri, TIMEOUT_UNDUH_CFG_LONGGAR_MS, TIMEOUT_BACA_CFG_LONGGAR_MS)
            }
            updateConfig = config

            val cfgMsg = "Config berhasil diunduh."
            println(cfgMsg)
            try { log(cfgMsg) } catch (_: Exception) {}

            // Jika KeikoPOS.cfg terpasang menunjuk jar yang berkasnya tidak ada
            // di app/, instalasi sudah rusak: coba pulihkan cfg dari cadangan.
            val appDirPenjaga = java.nio.file.Paths.get(System.getProperty("user.dir"))
                .resolve("app").toFile()
            val isiCfgTerpasang = java.io.File(appDirPenjaga, "KeikoPOS.cfg")
                .takeIf { it.isFile }?.readText()
            // With no installed cfg the missing-jar check is skipped and instalasiRusakAwal stays
            // false.
            if (isiCfgTerpasang != null) {
                val jarHilang = jarHilangDariCfg(isiCfgTerpasang, appDirPenjaga)
                if (jarHilang.isNotEmpty()) {
                    val pesan = pesanJarHilang(jarHilang)
                    println(pesan)
                    try { log(pesan) } catch (_: Exception) {}
                    // A true result counts as a successful restore. False sets instalasiRusakAwal,
                    // which makes the cleanup below stand aside.
                    if (pulihkanCfgCadangan(appDirPenjaga)) {
                        val pulih = "cfg dipulihkan dari cadangan — menjalankan versi sebelumnya."
                        println(pulih)
                        try { log(pulih) } catch (_: Exception) {}
                    } else {
                        // Tidak ada cadangan: andalkan pemasangan update
                        // sementara di bawah untuk memperbaiki berkas.
                        instalasiRusakAwal = true
                        val tunggu = "Menunggu pemasangan update sementara untuk memperbaiki berkas."
                        println(tunggu)
                        try { log(tunggu) } catch (_: Exception) {}
                    }
                }
            }

            // This branch sits inside the config-fetch try, so an offline start runs neither the
            // broken-install check nor the startup cleanup.
            if (instalasiRusakAwal) {
                // Cfg terpasang menunjuk jar yang belum ada — bersih-basi tidak
                // boleh menentukan mana yang "basi".
                val lewati = "bersih-basi: dilewati karena cfg terpasang menunjuk berkas hilang."
                println(lewati)
                try { log(lewati) } catch (_: Exception) {}
            } else {
                // Bersih-basi saat mulai, berdasarkan cfg yang terpasang.
                try {
                    val installDir = java.nio.file.Paths.get(System.getProperty("user.dir"))
                    // The freshly fetched config is passed in so that names the new release needs
                    // are protected as well.
                    bersihkanBerkasBasiSaatMulai(config, installDir)
                } catch (e: Exception) {
                    // This failure is only printed, not written to the launcher log.
                    val pesan = "bersih-basi: gagal (${e.message})"
                    println(pesan)
                }
            }
        } catch (e: Exception) {
            val infoMsg = "Info: Gagal mengecek update (${e.message}). Menjalankan versi lokal..."
            println(infoMsg)
            try { log(infoMsg) } catch (_: Exception) {}
        }

        // Selalu coba pasang update sementara, dengan atau tanpa config.
        var updateDiterapkan = false
        try {
            val tempDir = installDir.resolve("update-sementara")

            // Runs even when the config fetch failed, so an update downloaded in an earlier
            // session can still be installed offline.
            if (Update.containsUpdate(tempDir)) {
                val pesanPasang = "Memasang update yang sudah diunduh..."
                println(pesanPasang)
                try { log(pesanPasang) } catch (_: Exception) {}

                // Serialkan pemasangan lintas peluncur lewat kunci di app/.
                // Jika kunci tidak bisa diambil, pemasangan tetap diteruskan.
                val kunci = ambilKunciUpdate(installDir)
                try {
                    updateDiterapkan = Update.finalizeUpdate(tempDir)
                } finally {
                    lepasKunciUpdate(kunci)
                }

                // Update yang barusan dipasang tidak dianggap jadi sebelum SEMUA
                // berkas rilisnya ada di app/; jika belum, regenerateCfg dan
                // perapian berkas juga ditahan.
                val cfgSesudahPasang = updateConfig
                val appDirSesudahPasang = installDir.resolve("app").toFile()
                // The check needs both a finalized update and a known config. With a null config
                // the list is empty and the else-if below also skips regeneration and pruning.
                val belumMendarat = if (updateDiterapkan && cfgSesudahPasang != null)
                    berkasConfigHilang(namaBerkasConfigUntukOsIni(cfgSesudahPasang), appDirSesudahPasang)
                else
                    emptyList()
                if (belumMendarat.isNotEmpty()) {
                    val pesan = buildString {
                        appendLine("Pemasangan update TIDAK dilanjutkan: ${belumMendarat.size} berkas rilis belum mendarat.")
                        appendLine(pesanJarHilang(belumMendarat))
                        appendLine("Versi sebelumnya tetap dipakai; unduhan akan dicoba lagi saat aplikasi dibuka.")
                    }
                    println(pesan)
                    try { log(pesan) } catch (_: Exception) {}
                    // Reset so that neither the post-install cfg check nor the relaunch runs.
                    updateDiterapkan = false
                } else if (updateDiterapkan && cfgSesudahPasang != null) {
                    try {
                        // Regeneration comes first because pruneAppDirectory reads the rewritten
                        // cfg to decide which jars are active.
                        regenerateCfg(cfgSesudahPasang)
                        pruneAppDirectory(cfgSesudahPasang)
                    } catch (e: Exception) {
                        val pesan = "Info: perapian berkas setelah update dilewati (${e.message})."
                        println(pesan)
                        try { log(pesan) } catch (_: Exception) {}
                    }
                }
                // Jangan jalankan aplikasi dengan KeikoPOS.cfg yang menunjuk
                // berkas hilang: pulihkan dari cadangan atau hentikan start.
                if (updateDiterapkan) {
                    val cfgTerpasangSesudah = java.io.File(
                        installDir.resolve("app").resolve("KeikoPOS.cfg").toString()
                    )
                    val cfgBaru = if (cfgTerpasangSesudah.isFile) {
                        try { cfgTerpasangSesudah.readText() } catch (_: Exception) { null }
                    } else null
                    if (cfgBaru != null) {
                        val jarHilang = jarHilangDariCfg(cfgBaru, appDirSesudahPasang)
                        if (jarHilang.isNotEmpty()) {
                            val pesan = pesanJarHilang(jarHilang)
                            println(pesan)
                            try { log(pesan) } catch (_: Exception) {}
                            val pulih = pulihkanCfgCadangan(appDirSesudahPasang)
                            if (pulih) {
                                val pulihMsg = "cfg dipulihkan dari cadangan — update dibatalkan, versi sebelumnya dipakai."
                                println(pulihMsg)
                                try { log(pulihMsg) } catch (_: Exception) {}
                            }
                            // Cleared whether or not the restore worked. Without a restore, the
                            // start is aborted only when jarKunciHilang reports a missing key jar;
                            // otherwise the final check further down runs again.
                            updateDiterapkan = false
                            if (!pulih) {
                                if (jarKunciHilang(jarHilang.map { it.nama })) {
                                    hentikanStartInstalasiTidakLengkap(jarHilang.map { it.nama })
                                    // Returns before startApp, so the app is never loaded against
                                    // the incomplete install.
                                    return
                                }
                            }
                        } else {
                            val ok = "Update terpasang. Kasir sekarang memakai versi terbaru."
                            println(ok)
                            try { log(ok) } catch (_: Exception) {}
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Sharing violation: cek apakah berkas native benar-benar dipegang
            // proses lain agar kasir mendapat pesan yang jelas.
            val terkunci = if (adalahSharingViolation(e)) berkasNativeTerkunci(installDir) else emptyList()
            // Only failures that are not sharing violations delete the staged folder, so the next
            // download starts from empty.
            if (terkunci.isEmpty() && !adalahSharingViolation(e)) {
                val gagalPasang = "Info: update sementara gagal dipasang (${e.message}). Aplikasi tetap jalan dengan versi sekarang."
                println(gagalPasang)
                try { log(gagalPasang) } catch (_: Exception) {}
                // Hapus pecahan unduhan agar pemasangan berikutnya bersih.
                try {
                    val tempGagal = installDir.resolve("update-sementara")
                    if (tempGagal.toFile().isDirectory) tempGagal.toFile().deleteRecursively()
                } catch (_: Exception) {}
            } else {
                val pesan = pesanBerkasTerkunci(terkunci)
                println(pesan)
                try { log(pesan) } catch (_: Exception) {}
            }
        }

        // Pemeriksaan terakhir sebelum start: KeikoPOS.cfg terpasang tidak
        // boleh menunjuk jar yang hilang dari app/.
        val appDirAkhir = installDir.resolve("app").toFile()
        val cfgAkhir = java.io.File(appDirAkhir, "KeikoPOS.cfg")
        val hilangAkhir = if (cfgAkhir.isFile)
            try { jarHilangDariCfg(cfgAkhir.readText(), appDirAkhir) } catch (_: Exception) { emptyList() }
        else emptyList()
        if (hilangAkhir.isNotEmpty()) {
            if (pulihkanCfgCadangan(appDirAkhir)) {
                val pulih = "cfg dipulihkan dari cadangan sebelum start — menjalankan versi sebelumnya."
                println(pulih)
                try { log(pulih) } catch (_: Exception) {}
            } else {
                val pesan = pesanJarHilang(hilangAkhir)
                println(pesan)
                try { log(pesan) } catch (_: Exception) {}
                if (jarKunciHilang(hilangAkhir.map { it.nama })) {
                    hentikanStartInstalasiTidakLengkap(hilangAkhir.map { it.nama })
                    return
                }
            }
        }

        // Setelah update terpasang, luncurkan ulang lewat exe launcher agar
        // versi baru dimuat di proses yang segar.
        val exeUntukRelaunch = runCatching { pathExeLauncher(installDir) }.getOrNull()
        // The environment variable is passed in so the decision can see a relaunched child, which
        // gets it set to "1" below.
        val perluLuncurUlang = perluLuncurUlangSetelahPasang(
            updateDiterapkan,
            exeUntukRelaunch != null,
            System.getenv("KEIKOPOS_UPDATE_RELAUNCH")
        )
        if (perluLuncurUlang) try {
            // The original arguments are forwarded, so a flag such as --monitor survives the
            // relaunch.
            val perintah = listOf(exeUntukRelaunch!!.toAbsolutePath().toString()) + args.toList()
            val builder = ProcessBuilder(perintah)
            // Penanda agar proses baru tidak meluncurkan ulang lagi.
            builder.environment()["KEIKOPOS_UPDATE_RELAUNCH"] = "1"
            builder.start()
            val pesan = "Update terpasang — aplikasi diluncurkan ulang otomatis (versi baru langsung dipakai)."
            println(pesan)
            try { log(pesan) } catch (_: Exception) {}
            // Exits main so this process neither downloads nor starts the app. The relaunched
            // process does both.
            return
        } catch (e: Exception) {
            // On failure, execution falls through and the app starts in this process.
            val pesan = "Update terpasang, tetapi peluncuran ulang otomatis gagal (${e.message}). " +
                "Tutup lalu buka aplikasi sekali lagi untuk memakai versi baru."
            println(pesan)
            try { log(pesan) } catch (_: Exception) {}
        }

        // Unduhan update di latar — hanya bila config terambil.
        if (updateConfig != null) {
            try {
                val installPath = java.nio.file.Paths.get(System.getProperty("user.dir"))
                // Candidate app folders in priority order. The list is never empty because the
                // last three entries are always non-null.
                val appWinDefault = installDir.resolve("app").takeIf { java.nio.file.Files.isDirectory(it) }
                val appLinuxDefault = System.getenv("LOCALAPPDATA")?.let { java.nio.file.Paths.get(it).resolve("KeikoPOS").resolve("app") }
                val appCwd = installPath.resolve("app")
                val appVolMac = installPath.resolve("build").resolve("app")
                val appFlatMac = installPath.resolve("build").resolve("updates").resolve("app")
                val details = listOf(appWinDefault, appLinuxDefault, appCwd, appVolMac, appFlatMac).filterNotNull()

                // The first existing directory wins; if none exists, the first candidate is used.
                val chosen = details.firstOrNull { java.nio.file.Files.exists(it) && java.nio.file.Files.isDirectory(it) } ?: details.first()
                val diff = mutableListOf<String>()
                for (fd in updateConfig.files) {
                    try {
                        val rel = fd.path.toString().replace("/", java.io.File.separator)
                        val p = chosen.resolve(rel)
                        // An entry whose check throws is counted as needing an update, so errors
                        // lead to downloading rather than skipping.
                        val must = try { fd.requiresUpdate() } catch (_: Exception) { true }
                        if (must) diff.add(fd.path.toString())
                    } catch (_: Exception) {}
                }
                // The list is used only for its size. The download starts only when at least one
                // file differs.
                if (diff.isNotEmpty()) {
                    val bgMsg = "Update baru tersedia untuk ${diff.size} file — unduhan akan berjalan di latar, panel progress muncul di pojok kanan bawah."
                    println(bgMsg)
                    try { log(bgMsg) } catch (_: Exception) {}
                    // Runs on a daemon thread; main goes on to startApp without waiting.
                    unduhUpdateLatar(updateConfig, installDir)
                }
            } catch (_: Exception) {
            }
        }

        val runMsg = "Menjalankan aplikasi..."
        println(runMsg)
        try { log(runMsg) } catch (_: Exception) {}
        try {
            // startApp only spawns a thread and returns, so this catch sees failures before the
            // thread starts. Loading errors are handled inside that thread.
            startApp(updateConfig)
        } catch (t: Throwable) {
            try { t.printStackTrace() } catch (_: Throwable) {}
            try { log("Gagal memulai startApp: ${t.javaClass.name}: ${t.message}") } catch (_: Throwable) {}
            try { AppErrorLog.catatDarurat(t, "CRASH") } catch (_: Throwable) {}
            try {
                SwingUtilities.invokeLater {
                    try {
                        JOptionPane.showMessageDialog(
                            null,
                            "Aplikasi gagal dimuat: ${t.message ?: t.javaClass.name}\n\nTutup lalu buka lagi; kalau tetap gagal laporkan file logs/launcher.log",
                            "KeikoPOS gagal dimuat",
                            JOptionPane.ERROR_MESSAGE
                        )
                    } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}
        }
        @Suppress("KotlinConstantConditions", "RedundantSuppression")
        if (!isDevelopment && !isDebugArg) {
            // Shortcut icons are synchronized on a daemon thread so the work never delays startup
            // or keeps the JVM alive. The returned text is logged.
            Thread {
                try {
                    log(selaraskanIkonShortcut(installDir))
                } catch (e2: Exception) {
                    log("ikon shortcut: gagal (${e2.message})")
                }
            }.apply {
                name = "ikon-shortcut"
                isDaemon = true
                start()
            }
        }
    } else {
        println("Mode Debug/Development terdeteksi. Melewati pemeriksaan update...")
        // Falls back to "." when user.dir is unset. The app starts without a config, and
        // RenderGuard gets false as its second argument.
        val userDir = System.getProperty("user.dir") ?: "."
        RenderGuard.siapkanSebelumCompose(java.nio.file.Paths.get(userDir), false)
        startApp()
    }
}

/**
 * Mengambil kunci pemasangan update. Menunggu paling lama
 * [BATAS_TUNGGU_KUNCI_UPDATE_MS]; mengembalikan null bila kunci tidak didapat
 * sehingga pemasangan diteruskan tanpa kunci.
 */
private fun ambilKunciUpdate(installDir: Path): FileLock? {
    // Holds the channel so the outer catch can close it if anything after the open throws.
    var dibuka: FileChannel? = null
    try {
        val berkasKunci = installDir.resolve("app").resolve(NAMA_BERKAS_KUNCI_UPDATE)
        Files.createDirectories(berkasKunci.parent)
        // An exclusive tryLock needs a channel opened for writing, so WRITE is required, and
        // CREATE makes the first launcher create the lock file.
        val channel = FileChannel.open(berkasKunci, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        dibuka = channel
        val batas = System.currentTimeMillis() + BATAS_TUNGGU_KUNCI_UPDATE_MS
        var percobaan = 0
        while (true) {
            // OverlappingFileLockException means this JVM already holds the region. It and an
            // IOException are both treated as "not yet" and retried.
            val kunciAtauGagal: FileLock? = try {
                channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                null
            } catch (_: IOException) {
                null
            }
            if (kunciAtauGagal != null) return kunciAtauGagal
            // Checked after each failed attempt. When the time is up, the channel is closed and
            // null tells the caller to install without the lock.
            if (System.currentTimeMillis() >= batas) {
                val pesan = "update: kunci pemasangan tidak didapat setelah 20 detik. Pemasangan diteruskan — tutup semua jendela KeikoPOS lain."
                println(pesan)
                try { log(pesan) } catch (_: Exception) {}
                channel.close()
                return null
            }
            percobaan++
            if (percobaan % 8 == 1) {
                val pesan = "update: menunggu proses lain selesai memasang (kunci update.lock)…"
                println(pesan)
                try { log(pesan) } catch (_: Exception) {}
            }
            Thread.sleep(JEDA_POLL_KUNCI_UPDATE_MS)
        }
    } catch (e: Exception) {
        // Any failure, including an interrupted sleep, closes the channel and returns null, so
        // installation is never blocked here.
        try { dibuka?.close() } catch (_: Exception) {}
        val pesan = "update: kunci pemasangan dilewati (${e.message})."
        println(pesan)
        try { log(pesan) } catch (_: Exception) {}
        return null
    }
}

/**
 * Releases the lock, then closes the channel it came from. Errors are ignored because installation
 * has already finished.
 */
private fun lepasKunciUpdate(kunci: FileLock?) {
    if (kunci == null) return
    try {
        kunci.release()
        kunci.channel().close()
    } catch (_: Exception) {}
}

private fun hentikanStartInstalasiTidakLengkap(namaJarHilang: List<String>) {
    val pesan = pesanInstalasiTidakLengkap(namaJarHilang)
    println(pesan)
    try { log(pesan) } catch (_: Exception) {}
    try {
        // invokeAndWait blocks until the dialog is dismissed, so the message is seen before main
        // returns.
        SwingUtilities.invokeAndWait {
            JOptionPane.showMessageDialog(null, pesan, "KeikoPOS tidak bisa dibuka", JOptionPane.ERROR_MESSAGE)
        }
    } catch (_: Throwable) {}
}

/**
 * Loads and runs the real application on a separate thread that is not marked daemon. A null
 * config is accepted, and this function does not read it.
 */
fun startApp(config: Configuration? = null) {
    Thread {
        try {
            // The class's code source location is logged to show which jar actually supplied the
            // main class.
            val mainClass = Class.forName("snr.keikopos.MainKt")
            val codeSource: CodeSource? = mainClass.protectionDomain.codeSource
            val loadedFrom = "Aplikasi dimuat dari: ${codeSource?.location}"
            println(loadedFrom)
            try { log(loadedFrom) } catch (_: Exception) {}
            // Utamakan startApp(); bila tidak ada, pakai main(String[]).
            val startMethod: Method = try {
                mainClass.getMethod("startApp")
            } catch (_: NoSuchMethodException) {
                mainClass.getMethod("main", Array<String>::class.java)
            }
            // For startApp() parameterCount is 0 and it is invoked with no arguments; for
            // main(String[]) the count is 1 and an empty String[] is passed.
            if (startMethod.parameterCount == 1) {
                startMethod.invoke(null, arrayOf<String>())
            } else {
                startMethod.invoke(null)
            }
        } catch (t: Throwable) {
            try { t.printStackTrace() } catch (_: Throwable) {}
            // Falls back to an empty trace when rendering it fails, so logging and AppErrorLog
            // still receive a string.
            val jejak = try {
                val sw = StringWriter()
                t.printStackTrace(PrintWriter(sw))
                sw.toString()
            } catch (_: Throwable) {
                ""
            }
            try { log("Gagal menjalankan aplikasi: ${t.javaClass.name}: ${t.message}\n$jejak") } catch (_: Throwable) {}
            try { AppErrorLog.catatDarurat(t, "CRASH", jejak) } catch (_: Throwable) {}
            val pesanDialog = buildString {
                appendLine("Aplikasi gagal dimuat: ${t.message ?: t.javaClass.name}")
                append('\n')
                append("Tutup lalu buka lagi; kalau tetap gagal laporkan file logs/launcher.log")
            }
            try {
                SwingUtilities.invokeLater {
                    try {
                        JOptionPane.showMessageDialog(null, pesanDialog, "KeikoPOS gagal dimuat", JOptionPane.ERROR_MESSAGE)
                    } catch (_: Throwable) {}
                }
            } catch (_: Throwable) {}
        }
    }.start()
}

/** Pesan untuk kasir saat berkas native update dipegang proses lain. */
fun pesanBerkasTerkunci(terkunci: List<String>): String {
    // An empty probe result uses a generic description instead of listing file names.
    val daftar = terkunci.joinToString(", ").ifEmpty { "berkas native KeikoPOS (skiko/icudtl)" }
    return "Update belum bisa dimulai karena $daftar sedang dipakai proses lain.\n\n" +
        "Artinya aplikasi KeikoPOS masih terbuka di jendela lain (atau prosesnya belum " +
        "selesai menutup). Tutup SEMUA jendela KeikoPOS — termasuk yang tersembunyi di " +
        "systray — lalu buka lagi aplikasi. Update-nya akan langsung terunduh."
}

/** Apakah rantai exception memuat pesan "berkas dipakai proses lain" atau akses ditolak. */
fun adalahSharingViolation(t: Throwable): Boolean =
    generateSequence(t) { it.cause }
        .mapNotNull { it.message?.lowercase() }
        .any {
            "being used by another process" in it ||
                "being used by another program" in it ||
                "access is denied" in it ||
                "resource busy or locked" in it
        }

/**
 * Mencoba membuka tiap berkas native di mode APPEND; berkas yang gagal dibuka
 * dianggap terkunci. Berkas yang tidak ada dilewati.
 */
fun berkasNativeTerkunci(
    installDir: Path,
    nama: List<String> = BERKAS_NATIVE_UPDATE,
    folder: List<String> = FOLDER_NATIVE,
): List<String> = folder.flatMap { f ->
    val dasar = if (f == ".") installDir else installDir.resolve(f)
    // Opening with append=true leaves the content intact. Any exception on open counts the file as
    // locked, and the result looks like ["app/skiko-windows-x64.dll"].
    nama.filter { berkas ->
        val file = dasar.resolve(berkas).toFile()
        if (!file.isFile) {
            false
        } else {
            try {
                java.io.FileOutputStream(file, true).use { }
                false
            } catch (_: Exception) {
                true
            }
        }
    }.map { "$f/$it" }
}

/** Menghentikan unduhan update di latar, menunggu paling lama 3 detik. */
fun batalkanUnduhanLatar() {
    // Reads the field once into a local so the checks below act on a single thread reference.
    val t = threadUnduhanLatar ?: return
    if (!t.isAlive) {
        threadUnduhanLatar = null
        return
    }
    // Stopping depends on the download code reacting to interruption. If this thread is
    // interrupted while joining, its interrupt flag is restored.
    t.interrupt()
    try {
        t.join(3000L)
    } catch (_: InterruptedException) {
        Thread.currentThread().interrupt()
    }
    val masihHidup = t.isAlive
    // Cleared even when the thread is still alive, so later calls return at once.
    threadUnduhanLatar = null
    println(
        if (masihHidup) "restart: unduhan latar belum berhenti setelah 3000 ms — diteruskan, folder sementara ditulis ulang proses baru"
        else "restart: unduhan latar dihentikan"
    )
}

/** Mengunduh update ke folder update-sementara di thread latar. */
fun unduhUpdateLatar(config: Configuration, installDir: Path) {
    // The same folder that main checks with containsUpdate on the next launch.
    val tempDir = installDir.resolve("update-sementara")
    Thread {
        // Set by failed() so succeeded() does not log a completed download after a failure.
        var gagal = false
        try {
            StateUnduhanUpdate.mulai()
            updateTempDenganHandler(config, tempDir, object : UpdateHandler {
                override fun failed(t: Throwable) {
                    gagal = true
                    StateUnduhanUpdate.gagal("Unduhan update gagal: ${t.message}")
                }

                override fun succeeded() {
                    if (!gagal) {
                        try { log("Unduhan update selesai: ${installDir.resolve("update-sementara")}") } catch (_: Exception) {}
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            StateUnduhanUpdate.gagal("Gagal memulai unduhan update: ${e.message}")
        }
    }.apply {
        name = "unduh-update-latar"
        isDaemon = true
    }.also { threadUnduhanLatar = it }.start()
}

/** Nama berkas di app/ yang tidak disebut oleh [config]. */
fun jarUjangUntuk(config: Configuration, adaDiApp: Collection<String>): List<String> {
    // Compares file names only and ignores the OS field. An entry "lib/a.jar" protects "a.jar",
    // and jars for every platform count as expected.
    val namaHarusAda = config.files.map { it.path.fileName.toString() }.toSet()
    return adaDiApp.filter { it !in namaHarusAda }
}

/**
 * With app/ holding a.jar, b.jar and shared-jvm-1.jar, a config listing only a.jar and wajibAda
 * {b.jar}, the unlisted b.jar and shared-jvm-1.jar are protected and nothing is returned.
 */
internal fun jarAmanDihapus(
    config: Configuration,
    adaDiApp: Collection<String>,
    wajibAda: Collection<String> = emptyList(),
): List<String> {
    val usang = jarUjangUntuk(config, adaDiApp)
    if (usang.isEmpty()) return emptyList()
    val lindung = wajibAda.toSet()
    return usang.filter { it !in lindung && !jarInti(it) }
}

/**
 * Skrip cmd yang mencoba menghapus [daftar] berulang kali (berkas yang masih
 * terkunci terhapus setelah proses pemegangnya keluar), lalu menghapus
 * dirinya sendiri.
 */
internal fun isiSkripHapusUsang(daftar: List<java.io.File>, skrip: java.io.File): String = buildString {
    // Uses CRLF endings and %% because it is a batch file. Each of the 30 rounds waits about a
    // second, then retries every del with errors silenced, and %~f0 finally deletes the script by
    // its own full path.
    append("@echo off\r\n")
    append("for /l %%i in (1,1,").append(RONDE_HAPUS_USANG).append(") do (\r\n")
    append("  ping -n 2 127.0.0.1 >nul\r\n")
    // distinct prevents the same file from getting two del lines.
    for (f in daftar.distinct()) append("  del /f /q \"").append(f.absolutePath).append("\" >nul 2>&1\r\n")
    append(")\r\n")
    append("del /f /q \"%~f0\" >nul 2>&1\r\n")
}

/** Jar inti (lihat [AWALAN_JAR_INTI]) tidak pernah dihapus sebagai jar usang. */
internal fun jarInti(nama: String): Boolean =
    AWALAN_JAR_INTI.any { nama.startsWith(it) }

/**
 * Menghapus [daftar] sekarang, kecuali berkas aktif. Mengembalikan berkas yang
 * gagal dihapus (ditandai deleteOnExit).
 */
fun hapusBerkasSekarang(daftar: List<java.io.File>, aktif: Set<String> = emptySet()): List<java.io.File> =
    saringBerkasAktif(daftar, aktif).filter { f ->
        !(try {
            !f.exists() || f.delete()
        } catch (_: Exception) {
            false
        }).also { terhapus -> if (!terhapus) f.deleteOnExit() }
    }

/**
 * Jadwalkan hapus [daftar] lewat skrip cmd pembantu; bila gagal, pakai
 * [java.io.File.deleteOnExit].
 */
private fun jadwalkanHapus(daftar: List<java.io.File>, aktif: Set<String> = emptySet()) {
    // Only existing files are handled. The script is written next to the first file, and callers
    // pass files from app/ only.
    val files = saringBerkasAktif(daftar, aktif).distinct().filter { it.exists() }
    if (files.isEmpty()) return
    try {
        val dir = files.first().absoluteFile?.parentFile ?: return
        val skrip = java.io.File(dir, "$PREFIX_SKRIP_HAPUS${System.currentTimeMillis()}.cmd")
        skrip.writeText(isiSkripHapusUsang(files, skrip), Charsets.ISO_8859_1)
        if (!skrip.exists()) throw IllegalStateException("skrip pembantu tidak terbentuk")
        val p = ProcessBuilder("cmd.exe", "/c", skrip.absolutePath)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // Skrip diharapkan masih berjalan; bila sudah keluar dengan kode
        // bukan nol, jatuh ke deleteOnExit.
        p.waitFor(JEDA_TUNGGU_SKRIP_HAPUS_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
        // Still alive after 200 ms means the helper now owns the retries. An exit code of 0 needs
        // no further action, while a non-zero exit falls back to direct delete and then
        // deleteOnExit.
        if (p.isAlive) {
            println("jadwalkan hapus ${files.size} jar usang (proses pembantu)")
        } else if (p.exitValue() != 0) {
            files.forEach { if (!it.delete()) it.deleteOnExit() }
            println("skrip hapus keluar dengan kode ${p.exitValue()}, pakai deleteOnExit untuk ${files.size} file")
        }
    } catch (e: Exception) {
        files.forEach { if (!it.delete()) it.deleteOnExit() }
        println("jadwalkan hapus gagal (${e.message}), pakai deleteOnExit untuk ${files.size} file")
    }
}

/**
 * Bersihkan jar usang saat start berdasarkan cfg yang terpasang, beserta skrip
 * prune-old-jars-*.cmd yang lebih tua dari [UMUR_SKRIP_BASI_MS]. Bila cfg
 * terpasang tidak terbaca, tidak ada yang dihapus.
 */
fun bersihkanBerkasBasiSaatMulai(config: Configuration, installDir: Path) {
    val appDir = installDir.resolve("app").toFile()
    // Without an app/ folder there is nothing to clean.
    if (!appDir.isDirectory) return
    val cfgTerpasangTeks = try {
        java.io.File(appDir, "KeikoPOS.cfg")
            .takeIf { it.isFile }
            ?.readText()
    } catch (_: Exception) {
        null
    }
    // Berkas yang disebut cfg aktif tidak pernah dihapus dari sini.
    val aktif = berkasAktifDariCfg(cfgTerpasangTeks)
    // An empty active set means no cfg could be read, so nothing is judged stale.
    if (aktif.isEmpty()) {
        println("bersih-basi: cfg terpasang tidak terbaca — pembersihan dilewati (aman).")
        try { log("bersih-basi: cfg terpasang tidak terbaca — pembersihan dilewati (aman).") } catch (_: Exception) {}
        return
    }
    val adaDiApp = appDir.listFiles()
        ?.filter { it.isFile && it.extension.equals("jar", ignoreCase = true) }
        ?.map { it.name }
        ?: emptyList()
    // Stale according to the installed cfg, minus core jars, minus anything the installed cfg
    // still lists.
    val jarBasi = jarBasiMenurutCfgTerpasang(cfgTerpasangTeks, adaDiApp)
        .filter { !jarInti(it) && it !in aktif }
        .map { java.io.File(appDir, it) }
    // Old helper scripts are removed only when a readable cfg exists, because the return above
    // comes first.
    val skripBasi = appDir.listFiles()
        ?.filter { it.isFile && it.name.startsWith(PREFIX_SKRIP_HAPUS) }
        ?.filter { System.currentTimeMillis() - it.lastModified() > UMUR_SKRIP_BASI_MS }
        ?: emptyList()
    val semua = jarBasi + skripBasi
    if (semua.isEmpty()) return
    // Adds the new release's names for this OS so that a jar the update needs is kept even if the
    // installed cfg does not list it yet.
    val dilindungi = aktif + namaJarDariDaftar(namaBerkasConfigUntukOsIni(config))
    // Measured before deletion and rounded down to whole KB: three files of 1 500 000 bytes give 4
    // 500 000 / 1024 = 4394.
    val mbPnh = semua.sumOf { it.length() } / 1024
    // Berkas yang gagal dihapus sekarang dijadwalkan lewat skrip pembantu.
    val gagal = hapusBerkasSekarang(semua, dilindungi)
    if (gagal.isNotEmpty()) jadwalkanHapus(gagal, dilindungi)
    val dihapus = semua.size - gagal.size
    val pesan = "bersih-basi: $dihapus berkas dihapus, ${gagal.size} ditunda ($mbPnh KB)"
    println(pesan)
    try { log(pesan) } catch (_: Exception) {}
}


/**
 * Called after regenerateCfg so it reads the cfg just written. Every failure is swallowed so that
 * pruning never stops startup.
 */
fun pruneAppDirectory(config: Configuration) {
    try {
        val installDir = java.nio.file.Paths.get(System.getProperty("user.dir"))
        val appDir = installDir.resolve("app").toFile()

        if (!appDir.exists() || !appDir.isDirectory) return

        // Berkas yang disebut cfg aktif terpasang selalu dipertahankan.
        val cfgSesudahRegenerate = try {
            java.io.File(appDir, "KeikoPOS.cfg").takeIf { it.isFile }?.readText()
        } catch (_: Exception) {
            null
        }
        val aktif = berkasAktifDariCfg(cfgSesudahRegenerate)

        val semuaDiApp = appDir.listFiles()
            ?.filter { it.isFile && it.extension.equals("jar", ignoreCase = true) }
            ?.map { it.name }
            ?: emptyList()

        // Stale jars are those the new config does not name, minus the active cfg set and core
        // jars. They are deleted only through the helper script.
        val usang = jarAmanDihapus(config, semuaDiApp, aktif)
            .map { java.io.File(appDir, it) }
            .also { ujang ->
                if (ujang.isNotEmpty()) ujang.forEach { println("MENGHAPUS JAR USANG: ${it.name}") }
            }

        if (usang.isNotEmpty()) jadwalkanHapus(usang, aktif)

        // Prune skiko runtime JARs untuk platform lain.
        val osNama = (System.getProperty("os.name") ?: "").lowercase()
        // "Windows 11" on "amd64" maps to windows-x64. Any architecture other than aarch64 or
        // arm64 counts as x64.
        val varianOsIni = when {
            osNama.contains("win") -> "windows"
            osNama.contains("mac") -> "macos"
            else -> "linux"
        }
        val arch = (System.getProperty("os.arch") ?: "").lowercase()
        val arsitekturIni = if (arch == "aarch64" || arch == "arm64") "arm64" else "x64"
        val varianDipertahankan = "$varianOsIni-$arsitekturIni"

        val skikoAwal = semuaDiApp.filter { it.startsWith("skiko-awt-runtime-") }
        // Names without a recognizable variant, the one in use, and jars the active cfg lists are
        // all kept.
        for (nama in skikoAwal) {
            if (nama in aktif) continue
            // Ekstrak varian dari pola nama: {os}-{arch}
            val varianIni = listOf("windows-x64", "windows-arm64", "linux-x64", "linux-arm64", "macos-x64", "macos-arm64")
                .firstOrNull { nama.contains(it) } ?: continue
            if (varianIni == varianDipertahankan) continue // ini yang kita pakai — jangan hapus

            // Hapus varian lain hanya bila config memuat varian untuk platform ini
            val adaVarianKita = config.files.any { it.path.fileName.toString().contains(varianDipertahankan) }
            if (adaVarianKita) {
                println("MENGHAPUS VARIAN JAR (platform lain): $nama")
                val file = java.io.File(appDir, nama)
                // Deleted directly rather than through the helper; a locked jar falls back to
                // deleteOnExit.
                if (!file.delete()) file.deleteOnExit()
            }
        }
    } catch (_: Exception) {}
}

/**
 * Keeps entries with no OS or the current OS and returns full relative paths, not just file names.
 */
private fun namaBerkasConfigUntukOsIni(config: Configuration): List<String> =
    config.files
        .filter { it.os == null || it.os == OS.CURRENT }
        .map { it.path.toString() }

/**
 * Rewrites the installed cfg so the native launcher's classpath matches the new release. It backs
 * up the old cfg only when that cfg is still complete, and all errors are caught.
 */
fun regenerateCfg(config: Configuration) {
    try {
        val installDir = java.nio.file.Paths.get(System.getProperty("user.dir"))
        val appDir = installDir.resolve("app")
        val cfgFile = appDir.resolve("KeikoPOS.cfg").toFile()

        // Does not create a cfg when none exists; it only rewrites an existing one.
        if (!cfgFile.exists()) {
            println("regenerateCfg: KeikoPOS.cfg tidak ditemukan di ${cfgFile.absolutePath}")
            return
        }

        // Jangan tulis cfg baru bila berkas rilis belum semuanya ada di app/.
        val namaConfig = namaBerkasConfigUntukOsIni(config)
        val hilang = berkasConfigHilang(namaConfig, appDir.toFile())
        if (hilang.isNotEmpty()) {
            val pesan = "regenerateCfg DIBATALKAN: ${hilang.size} JAR rilis belum ada di " +
                    "app/ (${hilang.joinToString { it.nama }}). KeikoPOS.cfg lama dipertahankan."
            println(pesan)
            try { log(pesan) } catch (_: Exception) {}
            return
        }

        val oldCfgContent = cfgFile.readText()

        // Simpan cadangan cfg lama, hanya bila cfg lama masih lengkap.
        val sudahRusak = jarHilangDariCfg(oldCfgContent, appDir.toFile()).isNotEmpty()
        // A backup is made only from a complete cfg, so a later restore never brings back a broken
        // state. A failed backup write is ignored.
        if (!sudahRusak) {
            try {
                java.io.File(appDir.toFile(), "KeikoPOS.cfg.bak").writeText(oldCfgContent)
            } catch (_: Exception) {
                // cadangan gagal ditulis tidak membatalkan update
            }
        }

        val lines = oldCfgContent.lines()

        // Read existing JavaOptions to preserve them (except Xmx/Xms)
        val jvmOptionsSection = lines.dropWhile { it != "[JavaOptions]" }
        val oldOptions = jvmOptionsSection.filter { line ->
            line.isNotBlank() &&
            !line.startsWith("[") &&
            !line.contains("Xmx") &&
            !line.contains("Xms")
        }

        // Get all JAR files from new config
        val jarNames = config.files.filter { it.os == null || it.os == OS.CURRENT }.map { it.path.fileName.toString() }.filter { it.endsWith(".jar", ignoreCase = true) }
        val sep = java.io.File.separatorChar
        val pathSep = java.io.File.pathSeparator

        // Write new cfg
    OutputStreamWriter(FileOutputStream(cfgFile), Charsets.UTF_8).buffered().use { writer ->
            writer.write("[Application]")
            writer.newLine()
            // On Windows this yields "$APPDIR\a.jar;$APPDIR\b.jar". The escaped dollar sign writes
            // the literal $APPDIR token for the native launcher to expand.
            val classpath = jarNames.joinToString(pathSep) { "\$APPDIR${sep}${it}" }
            writer.write("app.classpath=$classpath")
            writer.newLine()
            // Points back at this file's facade class, so every start passes through the update
            // flow again.
            val mainClass = "snr.keikopos.LauncherKt"
            writer.write("app.mainclass=$mainClass")
            writer.newLine()
            writer.newLine()

            // Write JavaOptions with -Xmx pinned, followed by the preserved options.
            writer.write("[JavaOptions]")
            writer.newLine()
            writer.write("java-option=-Xmx2g")
            writer.newLine()
            oldOptions.forEach { opt ->
                writer.write(opt)
                writer.newLine()
            }
        }

        println("regenerateCfg: KeikoPOS.cfg berhasil diperbarui dengan ${jarNames.size} JAR + -Xmx2g")
        log("KeikoPOS.cfg regenerated with ${jarNames.size} jars + -Xmx2g")
    } catch (e: Exception) {
        println("regenerateCfg error: ${e.message}")
        try { log("regenerateCfg failed: ${e.message}") } catch (_: Exception) {}
    }
}

/** Unduh + baca config update dengan timeout tertentu. */
private fun ambilConfig(uri: URI, connectMs: Int, readMs: Int): Configuration {
    // Timeouts are in milliseconds. The stream is closed by use after update4j parses the XML, and
    // any network or parse error propagates to the caller.
    val koneksi = uri.toURL().openConnection()
    koneksi.connectTimeout = connectMs
    koneksi.readTimeout = readMs
    return koneksi.getInputStream().use { stream ->
        Configuration.read(InputStreamReader(stream))
    }
}
