/*
 * Opens a generated report file with the system's default application, or prints its path when
 * that is not available.
 */
package snr.keikopos.services

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.awt.Desktop
import java.io.File

/** Membuka file hasil laporan (XLSX, HTML, ...) dengan aplikasi bawaan sistem. */
class FileDownloader {
    fun openLocalFile(path: String) {
        val f = File(path)
        // Desktop.open may still throw, for example when no application is associated with the
        // file type.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) Desktop.getDesktop().open(f)
        else println("[FileDownloader] tidak ada aplikasi pembuka file; berkas tersimpan di ${f.absolutePath}")
    }
}

/**
 * remember keeps one instance across recompositions.
 */
@Composable
fun rememberFileDownloader(): FileDownloader = remember { FileDownloader() }
