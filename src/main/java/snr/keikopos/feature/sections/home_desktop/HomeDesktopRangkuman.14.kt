package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatNumber
import snr.keikopos.theme.garisLembut
import snr.keikopos.theme.neonAqua

// Best-selling items card: the title, the empty state, and one row per item
// with its rank, name, quantity bar, quantity and value.

@Composable
private fun KartuTerlaris(daftar: List<BarangLaris>) {
    // Falls back to 0.0 only when the list is empty, and then no bar is drawn, so this value is
    // never used as a divisor.
    val puncak = daftar.maxOfOrNull { it.qty } ?: 0.0
    KartuTerlarisIsi(daftar = daftar, puncak = puncak)
}

/**
 * puncak is the largest qty in daftar and is passed in so that every bar scales against the same
 * top value.
 */
@Composable
private fun KartuTerlarisIsi(daftar: List<BarangLaris>, puncak: Double) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm),
    ) {
        // The "qty" unit label appears only when there are rows to label.
        JudulKartu("TERLARIS HARI INI", if (daftar.isEmpty()) "" else "qty")
        if (daftar.isEmpty()) {
            Kosong("Belum ada penjualan hari ini.")
        } else {
            // Rank is the list position plus one, so rows appear in the order given and are not
            // re-sorted here.
            daftar.forEachIndexed { index, barang ->
                if (index > 0) HorizontalDivider(color = garisLembut(MaterialTheme.colorScheme.outlineVariant))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed rank width keeps names aligned across rows whether the rank has one
                    // or two digits.
                    Text(
                        text = "${index + 1}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = DesktopMetrics.fsEyebrow,
                        lineHeight = DesktopMetrics.fsEyebrow,
                        modifier = Modifier.width(16.dp),
                    )
                    // The weight gives the name and bar the remaining width, so a long name is cut
                    // short while the quantity column keeps its size.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            barang.nama,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 12.sp,
                            lineHeight = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(4.dp))
                        // The full-width track behind the fill. The fill width is qty / puncak;
                        // for example, 5 against a top seller of 20 gives 0.25, and 0.1 against 20
                        // gives 0.005, which is raised to 0.02.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(99.dp))
                                .background(garisLembut(MaterialTheme.colorScheme.outlineVariant)),
                        ) {
                            // Bar width relative to the top seller, never thinner than 2%
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(((barang.qty / puncak).coerceIn(0.02, 1.0)).toFloat())
                                    .fillMaxHeight()
                                    .background(
                                        Brush.horizontalGradient(
                                            listOf(neonAqua, MaterialTheme.colorScheme.primary),
                                        ),
                                    ),
                            )
                        }
                    }
                    Spacer(Modifier.width(CommonUiDimens.spacingSm))
                    // Right-aligned and unwrapped, so quantity and value stay on one line each and
                    // line up across rows.
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            formatNumber(barang.qty),
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                            lineHeight = 12.sp,
                            softWrap = false,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            "Rp " + formatNumber(barang.nilai),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = DesktopMetrics.fsEyebrow,
                            lineHeight = DesktopMetrics.fsEyebrow,
                            softWrap = false,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
