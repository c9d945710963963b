/*
 * Tests the launcher helpers that pick which jars in the install's app folder may be deleted, and
 * that decide whether a broken cfg can be restored from its backup. Each test builds a temporary
 * install folder with an app subfolder and writes dummy jars and small cfg files into it. The
 * helpers then read the cfg text and the folder listing. The whole temporary tree is deleted after
 * every test.
 */
package snr.keikopos

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.update4j.Configuration
import org.update4j.FileMetadata

class LauncherTest {
    private val install = Files.createTempDirectory("install")
    private val app = install.resolve("app").toFile().apply { mkdirs() }

    @AfterTest
    fun hapus() { install.toFile().deleteRecursively() }

    private fun jar(vararg nama: String) = nama.forEach { File(app, it).writeText("jar") }
    /**
     * Writes a minimal [Application] section; for example, cfg("App.cfg", "a.jar", "b.jar") on
     * Linux writes app.classpath=$APPDIR/a.jar:$APPDIR/b.jar.
     */
    private fun cfg(nama: String, vararg jar: String) =
        File(app, nama).writeText("[Application]\napp.classpath=" + jar.joinToString(File.pathSeparator) { "\$APPDIR/$it" } + "\n")

    @Test
    fun staleJarsAreThoseNeitherConfigNorInstalledCfgNamesExceptCoreJars() {
        jar("a.jar", "b.jar", "aktif.jar", "lama.jar", "composeApp-jvm-1.0.jar")
        val config = Configuration.builder().basePath(app.absolutePath).baseUri(app.toURI())
            .file(FileMetadata.readFrom(File(app, "a.jar").path).path("a.jar"))
            .file(FileMetadata.readFrom(File(app, "b.jar").path).path("b.jar"))
            .build()
        cfg("App.cfg", "a.jar", "aktif.jar")
        val aktif = berkasAktifDariCfg(File(app, "App.cfg").readText())
        // Worked case: a.jar and b.jar are in the update config, aktif.jar is named by App.cfg,
        // and composeApp-jvm-1.0.jar is expected to be kept as a core jar, so only lama.jar is
        // left to delete.
        assertEquals(listOf("lama.jar"), jarAmanDihapus(config, app.list()!!.filter { it.endsWith(".jar") }.sorted(), aktif))
        // An unreadable cfg names nothing stale.
        assertEquals(emptyList(), jarBasiMenurutCfgTerpasang(null, listOf("lama.jar")))
    }

    @Test
    fun brokenCfgIsRestoredOnlyFromACompleteBackup() {
        jar("a.jar")
        cfg("App.cfg", "a.jar", "baru.jar")
        // baru.jar is listed in the cfg but was never written to the folder, so it is the only
        // missing jar.
        val hilang = jarHilangDariCfg(File(app, "App.cfg").readText(), app)
        assertEquals(listOf("baru.jar"), hilang.map { it.nama })
        assertFalse(jarKunciHilang(hilang.map { it.nama }))

        cfg("App.cfg.bak", "a.jar", "juga-hilang.jar")
        // The backup also names a jar that is not on disk, so the restore is expected to refuse
        // and return false.
        assertFalse(pulihkanCfgCadangan(app))
        cfg("App.cfg.bak", "a.jar")
        assertTrue(pulihkanCfgCadangan(app))
        assertEquals(setOf("a.jar"), berkasAktifDariCfg(File(app, "App.cfg").readText()))
    }
}
