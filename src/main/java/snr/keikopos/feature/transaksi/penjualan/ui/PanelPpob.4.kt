package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatIndentDecrease
import androidx.compose.material.icons.filled.Code
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.global.CustomIconButton

// Response panel of the PPOB content: a header row with a copy button and a raw-view
// toggle, followed by the scrollable response body and a progress indicator.
@Composable
internal fun PpobResponseContent(
    state: PenjualanState,
    displayedText: String,
    showRawState: MutableState<Boolean>,
    clipboardManager: ClipboardManager
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Response", style = MaterialTheme.typography.labelMedium)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Copies exactly the text on screen, raw or not, with no styling spans.
                TextButton(
                    onClick = { clipboardManager.setText(AnnotatedString(displayedText)) },
                    contentPadding = PaddingValues(horizontal = 8.dp)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.FormatIndentDecrease,
                        contentDescription = "Format JSON",
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text("Format", style = MaterialTheme.typography.labelSmall)
                }
                // The icon shows the current mode. A click flips the shared flag, which is read
                // back on the next recomposition.
                CustomIconButton(
                    icon = if (isShowRaw(showRawState)) Icons.Default.Code
                           else Icons.AutoMirrored.Filled.FormatIndentDecrease,
                    iconTint = MaterialTheme.colorScheme.primary,
                    contentDescription = "Toggle raw view",
                    tooltipText = "Toggle raw view",
                    onClick = { setShowRaw(showRawState, !isShowRaw(showRawState)) }
                )
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Box(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart
        ) {
            // Lets the user select and copy part of the response by hand.
            SelectionContainer {
                PpobResponseBody(displayedText)
            }

            // Declared after the body so it draws on top of the text while processing.
            if (state.isMopulProcessing) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary,
                    strokeWidth = 2.dp
                )
            }
        }
    }
}

@Composable
private fun PpobResponseBody(displayedText: String) {
    val colorScheme = MaterialTheme.colorScheme
    Text(
        text = buildAnnotatedString {
            // lines() splits on \n, \r\n and \r, and the rejoin below uses only "\n", so CRLF
            // responses show as LF. An empty string still gives one empty line, so an empty Text
            // is drawn.
            displayedText.lines().forEachIndexed { index, line ->
                if (index > 0) append("\n")
                // A line whose first non-blank character is '#' is dimmed as a comment. A '#'
                // later in the line, after other text, is not.
                if (line.trimStart().startsWith("#")) {
                    // The trimStart check means only whitespace comes before this '#'. So the
                    // first '#' is the comment marker, and the indentation before it is kept
                    // unstyled.
                    val hashIndex = line.indexOf("#")
                    append(line.substring(0, hashIndex))
                    withStyle(SpanStyle(color = colorScheme.onSurfaceVariant)) {
                        append(line.substring(hashIndex))
                    }
                } else {
                    append(line)
                }
            }
        },
        style = MaterialTheme.typography.bodyMedium.copy(
            fontFamily = FontFamily.Monospace,
            fontSize = 13.sp
        )
    )
}
