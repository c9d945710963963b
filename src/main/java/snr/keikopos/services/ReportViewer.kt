/*
 * Shows an HTML report in a Compose column. A remembered step turns the input into HTML text. A
 * read-only Swing editor pane, embedded through SwingPanel, renders that text below a top bar
 * whose back button calls onBack.
 */
package snr.keikopos.services

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import java.io.File
import javax.swing.JEditorPane
import javax.swing.JScrollPane
import snr.keikopos.global.CommonTopAppBar

/**
 * Penampil laporan HTML. [input] = isi HTML, atau path/URL file HTML. Tombol kembali memanggil
 * [onBack] (bawaan: [onClose]).
 */
@Composable
fun ReportViewer(input: String, onClose: () -> Unit = {}, onBack: () -> Unit = onClose) {
    // This is recomputed only when input changes, so a file is read once per distinct input and
    // not on every recomposition.
    val html = remember(input) {
        when {
            // Leading whitespace is ignored, so trimmed input starting with "<" is always treated
            // as HTML content and never as a path.
            input.trimStart().startsWith("<") -> input
            // The "file:" prefix is stripped first, so "file:/x/a.html" and "/x/a.html" read the
            // same file. A directory or missing path falls through to the not-found message.
            File(input.removePrefix("file:")).isFile -> File(input.removePrefix("file:")).readText()
            else -> "<p>Laporan tidak ditemukan: $input</p>"
        }
    }
    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar(title = "Laporan", onBack = onBack)
        // update rewrites the pane text with the current html, so a new input replaces the shown
        // report without recreating the Swing component.
        SwingPanel(
            factory = { JScrollPane(JEditorPane("text/html", html).apply { isEditable = false }) },
            update = { (it.viewport.view as JEditorPane).text = html },
            modifier = Modifier.fillMaxWidth().weight(1f),
        )
    }
}
