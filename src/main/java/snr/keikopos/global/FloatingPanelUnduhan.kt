/*
 * Draws a floating download-status card in the bottom-right corner of the parent, driven entirely
 * by the caller's state. fase picks the title, the body and whether a close button appears;
 * persen, namaBerkas, detailBerkas and pesanGalat matter only in the phase that shows them.
 * Nothing is remembered here. Every action goes back through onUpdateSekarang or onTutup, so the
 * caller must move fase and sedangRestart forward for the card to change.
 */
package snr.keikopos.global

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Panel mengambang di pojok kanan bawah yang menampilkan unduhan update di latar: kemajuan
 * saat [FaseUnduhan.MENGUNDUH], tombol "Update Sekarang" saat [FaseUnduhan.SIAP] (nonaktif
 * selama [sedangRestart]), dan pesan galat saat [FaseUnduhan.GAGAL]. [onTutup] menutup panel.
 */
@Composable
fun FloatingPanelUnduhan(
    fase: FaseUnduhan,
    persen: Int,
    namaBerkas: String,
    detailBerkas: String,
    pesanGalat: String?,
    sedangRestart: Boolean,
    onUpdateSekarang: () -> Unit,
    onTutup: () -> Unit,
) {
    // TIDAK_ADA emits nothing at all, so the caller can keep this composable in the tree
    // permanently and only change fase.
    if (fase == FaseUnduhan.TIDAK_ADA) return
    // The Box fills all available space only to pin the 320 dp card to the bottom-end corner with
    // a 16 dp margin, so it sits over whatever content shares the parent.
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.BottomEnd) {
        Surface(Modifier.width(320.dp), shape = RoundedCornerShape(CommonUiDimens.cornerMd), tonalElevation = 3.dp, shadowElevation = 6.dp) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        when (fase) {
                            // persen is shown exactly as given, with no clamping, and the same
                            // number drives the progress bar below.
                            FaseUnduhan.MENGUNDUH -> "Mengunduh update… $persen%"
                            FaseUnduhan.SIAP -> "Update siap dipasang"
                            else -> "Unduhan update gagal"
                        },
                        Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall,
                    )
                    // The close button is hidden only while downloading, so the card cannot be
                    // dismissed mid-download. In SIAP and GAGAL, onTutup is reachable.
                    if (fase != FaseUnduhan.MENGUNDUH) CustomIconButton(Icons.Default.Close, onTutup, contentDescription = "Tutup", size = 28.dp)
                }
                when (fase) {
                    FaseUnduhan.MENGUNDUH -> {
                        // Progress is persen as a fraction of the bar, e.g. 45 fills 0.45 of its
                        // width.
                        LinearProgressIndicator(progress = { persen / 100f }, modifier = Modifier.fillMaxWidth())
                        // A blank file name or detail text is left out rather than leaving an
                        // empty row in the spaced column.
                        if (namaBerkas.isNotBlank()) Text(namaBerkas, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (detailBerkas.isNotBlank()) Text(detailBerkas, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // While sedangRestart is true the button is given enabled = false and
                    // isLoading = true and its label switches to the restarting text.
                    // onUpdateSekarang is passed in both cases.
                    FaseUnduhan.SIAP -> CustomButton(
                        if (sedangRestart) "Memulai ulang…" else "Update Sekarang", onUpdateSekarang, Modifier.fillMaxWidth(),
                        enabled = !sedangRestart, isLoading = sedangRestart,
                    )
                    else -> Text(pesanGalat ?: "Terjadi galat saat mengunduh.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
