/*
 * Holds one composable lambda that renders a reference panel of sizing tokens. It turns the fixed
 * DesktopMetrics values into name/value text pairs and lays each pair out as a row. Below the rows
 * it prints the values CommonUiDimens supplies right now, so the two sets can be compared. It
 * reads DesktopDensity.nyaman and CommonUiDimens.isDesktopLayoutActive() while composing, and adds
 * a note when the desktop layout is off.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopDensity
import snr.keikopos.global.DesktopMetrics

/**
 * Stores the panel as a val lambda, so the same lambda instance is reused each time it is read.
 */
internal object `ComposableSingletons$GaleriKomponenSheetKt` {

    // Bagian "Token ukuran": nilai kontrak DesktopMetrics dibandingkan dengan nilai yang berlaku sekarang.
    val tokenUkuran: @Composable () -> Unit = {
        Column(Modifier.padding(CommonUiDimens.spacingMd), Arrangement.Top, Alignment.Start) {
            JudulBagian("1 · Token ukuran (kontrak)", "Angka ini harus sama dengan tabel §0 pada sketches/desktop-ui/index.html")
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            // Builds a list of Pair<String, String>, and the order of the add calls is the order
            // the rows appear on screen.
            val barisToken = buildList {
                // value.toInt() cuts off the fraction of the Dp float, so a value of 27.5 dp would
                // be shown as "27 dp".
                add("ctlH" to "${DesktopMetrics.ctlH.value.toInt()} dp")
                add("ctlHSm" to "${DesktopMetrics.ctlHSm.value.toInt()} dp")
                add("ctlHLg" to "${DesktopMetrics.ctlHLg.value.toInt()} dp")
                add("labelW / labelGap" to "${DesktopMetrics.labelW.value.toInt()} / ${DesktopMetrics.labelGap.value.toInt()} dp (rel label baris berkelompok saja — field biasa berlabel DI DALAM kotak)")
                add("iconSlot" to "${DesktopMetrics.iconSlot.value.toInt()} dp (kotak ikon di dalam field, mis. ikon hapus 16dp)")
                add("rCtl / rField / rCard / rDialog" to "${DesktopMetrics.rCtl.value.toInt()} / ${DesktopMetrics.rField.value.toInt()} / ${DesktopMetrics.rCard.value.toInt()} / ${DesktopMetrics.rDialog.value.toInt()} dp")
                // Font sizes skip toInt and print the raw Float, so 13.sp is shown as "13.0 sp".
                add("fsUi / fsLabel / fsHead" to "${DesktopMetrics.fsUi.value} / ${DesktopMetrics.fsLabel.value} / ${DesktopMetrics.fsHead.value} sp")
                // Both row heights are always listed, and only the suffix changes with
                // DesktopDensity.nyaman when this recomposes.
                add("rowH (rapat / nyaman)" to "${DesktopMetrics.rowHRapat.value.toInt()} / ${DesktopMetrics.rowHNyaman.value.toInt()} dp${if (DesktopDensity.nyaman) " · Nyaman aktif" else " · Rapat aktif"}")
                add("gridHdH / toolbarH / statusH" to "${DesktopMetrics.gridHdH.value.toInt()} / ${DesktopMetrics.toolbarH.value.toInt()} / ${DesktopMetrics.statusH.value.toInt()} dp")
                add("menuBarH / tabH" to "${DesktopMetrics.menuBarH.value.toInt()} / ${DesktopMetrics.tabH.value.toInt()} dp")
            }
            // Each Pair is split into name and value, and each one gets its own full-width row.
            barisToken.forEach { (nama, nilai) ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    Arrangement.Start,
                    Alignment.CenterVertically
                ) {
                    // weight(1f) gives the name all the width left over, which pushes the value
                    // text to the right edge at its natural width.
                    Text(
                        nama,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        nilai,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            // These values come from CommonUiDimens, which follows the active style, unlike the
            // fixed contract values above.
            Text(
                text = "Berlaku sekarang · cornerSm ${CommonUiDimens.cornerSm.value.toInt()} dp " +
                    "· cornerMd ${CommonUiDimens.cornerMd.value.toInt()} dp " +
                    "· cornerLg ${CommonUiDimens.cornerLg.value.toInt()} dp " +
                    "· controlHeight ${CommonUiDimens.controlHeight.value.toInt()} dp " +
                    "· compactControlHeight ${CommonUiDimens.compactControlHeight.value.toInt()} dp",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The note appears only when the desktop layout is inactive, because the current
            // values then belong to a different style and are expected to differ from the
            // contract.
            if (!CommonUiDimens.isDesktopLayoutActive()) {
                Text(
                    text = "Catatan: style Desktop belum aktif, jadi angka 'berlaku sekarang' di atas masih nilai style ini. Pilih Desktop di Pengaturan > Tampilan untuk membandingkan.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
