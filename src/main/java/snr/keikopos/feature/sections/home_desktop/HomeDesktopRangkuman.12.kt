package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round
import snr.keikopos.global.CommonUiDimens.spacingMd
import snr.keikopos.global.CommonUiDimens.spacingSm
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.desktop.labelSumbuTerpusat
import snr.keikopos.global.formatNumber
import snr.keikopos.models.DashboardModel
import snr.keikopos.theme.garisLembut
import snr.keikopos.theme.garisTegas
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

// Body of the daily sales card on the desktop home page: today's sales, gross profit and margin,
// the sales chart and the payment split.
@Composable
private fun kartuPenjualanHariIni(
    grafik: List<TitikHari>,
    tanggal: String,
    sedangMuat: Boolean,
    onRefresh: () -> Unit,
    onBukaDashboard: () -> Unit,
    sekarang: Double,
    sebelumnya: Double,
    pekanLalu: Double,
    tunai: Double,
    hariIni: DashboardModel?,
    batangTerpilih: MutableState<Int?>,
    nota: Double,
    rataNota: Double,
    notaPending: Int,
    persenNonTunai: Double
) {
    Column(Modifier.fillMaxWidth().padding(spacingMd)) {
        // Baris 1 — eyebrow + tanggal + aksi (refresh, buka Dashboard)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "PENJUALAN HARI INI",
                fontSize = DesktopMetrics.fsEyebrow, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant, letterSpacing = 0.9.sp,
                maxLines = 1, softWrap = false, lineHeight = DesktopMetrics.fsEyebrow
            )
            Spacer(Modifier.width(spacingSm))
            Text(tanggal, fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, lineHeight = DesktopMetrics.fsEyebrow)
            // The weighted spacer pushes both action buttons to the right edge.
            Spacer(Modifier.weight(1f))
            // The button is disabled while loading, so a second refresh cannot start during one in
            // progress. It shows a spinner instead.
            CustomIconButton(
                Icons.Default.Refresh, onRefresh,
                contentDescription = "Refresh data Home", size = 32.dp, enabled = !sedangMuat, loading = sedangMuat,
                tooltip = "Muat ulang angka Home"
            )
            CustomIconButton(
                Icons.AutoMirrored.Filled.ShowChart, onBukaDashboard,
                contentDescription = "Buka Dashboard", size = 32.dp, tooltip = "Buka Dashboard (angka lengkap + periode)"
            )
        }
        Spacer(Modifier.height(spacingSm))

        // Baris 2 — hero: nilai besar + delta kiri, laba kanan
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            // The weight gives the sales total all space the profit column does not need, so a
            // long amount ellipsizes instead of pushing the profit off the card.
            Column(Modifier.weight(1f)) {
                Text(
                    "Rp ${formatNumber(sekarang)}",
                    fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(spacingSm), verticalAlignment = Alignment.Top) {
                    // Both chips compare today's total; only the baseline differs, yesterday here
                    // and last week in the next chip.
                    DeltaChip("vs kemarin", sekarang, sebelumnya)
                    DeltaChip("vs minggu lalu", sekarang, pekanLalu)
                }
            }
            Spacer(Modifier.width(spacingSm))
            Column(horizontalAlignment = Alignment.End) {
                Text("LABA KOTOR", fontSize = DesktopMetrics.fsEyebrow, fontWeight = FontWeight.Bold, letterSpacing = 0.7.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    softWrap = false, maxLines = 1, lineHeight = DesktopMetrics.fsEyebrow)
                // Before any DashboardModel is available, gross profit shows as 0.
                val labaKotor = hariIni?.labaKotor ?: 0.0
                Text(
                    "Rp ${formatNumber(labaKotor)}",
                    fontSize = 17.sp, fontWeight = FontWeight.Bold, color = successSoft,
                    softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // Rounds the margin to one decimal before formatting. For example, 23.46 becomes
                // 234.6 after times 10, round gives 235.0, and dividing by 10 gives 23.5.
                val margin = round(marginPersen(labaKotor, sekarang) * 10) / 10
                Text(
                    "margin ${formatNumber(margin)}%",
                    fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false, maxLines = 1, lineHeight = DesktopMetrics.fsEyebrow,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Spacer(Modifier.height(spacingSm))

        // Baris 3 — grafik batang + garis rata-rata yang digambar di belakang batang.
        // Puncak minimal 1 supaya tinggi batang tidak dibagi nol.
        val puncak = grafik.maxOfOrNull { it.nilai }?.takeIf { it > 0.0 } ?: 1.0
        val rata = rataRataGrafik(grafik)
        val rasioRata = rasioGarisRata(rata, puncak)
        Box(
            Modifier
                .fillMaxWidth()
                .height(124.dp)
                .drawBehind {
                    // The average line is drawn only for a positive average. This matches the
                    // caption, which appears under the same condition.
                    if (rata > 0.0) {
                        // Canvas y grows downward, so the ratio is inverted to measure from the
                        // bottom. On a 124 px tall box, a ratio of 0.25 puts the line at y = 93.
                        val y = size.height * (1f - rasioRata)
                        drawLine(Color.Gray.copy(alpha = 0.5f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                Modifier.fillMaxWidth().fillMaxHeight().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(spacingSm), verticalAlignment = Alignment.Bottom
            ) {
                // Seven flat placeholder bars fill the row until the chart list has entries.
                if (grafik.isEmpty()) {
                    // Skeleton waktu belum ada data
                    repeat(7) { Box(Modifier.weight(1f).height(8.dp).background(garisTegas(MaterialTheme.colorScheme.outlineVariant), RoundedCornerShape(4.dp))) }
                } else {
                    // batangTerpilih is shared by the bars, the axis labels and the detail row
                    // below, so all three highlight the same index.
                    grafik.forEachIndexed { i, t ->
                        val dipilih = batangTerpilih.value == i
                        // Batang hari ini + yang diklik = orange; sisanya primary
                        val warna = if (dipilih || t.hariIni) orangeMaterial else MaterialTheme.colorScheme.primary
                        Box(
                            Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(6.dp)).clickable { batangTerpilih.value = if (dipilih) null else i },
                            contentAlignment = Alignment.BottomCenter
                        ) {
                            // Bar height is 124 dp scaled by the factor returned for this value
                            // against puncak. A factor of 0.5 gives 62 dp.
                            Box(
                                Modifier.fillMaxWidth()
                                    .height((124 * tinggiBatangPersen(t.nilai, puncak)).dp)
                                    .background(
                                        Brush.verticalGradient(listOf(warna, warna.copy(alpha = 0.28f))),
                                        RoundedCornerShape(6.dp)
                                    )
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Label sumbu X di bawah batang
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacingSm),
            verticalAlignment = Alignment.Top
        ) {
            if (grafik.isEmpty()) {
                // An empty chart keeps a 14 dp spacer so the rows below do not shift when data
                // arrives.
                Spacer(Modifier.height(14.dp))
            } else {
                grafik.forEachIndexed { i, t ->
                    if (!tampilkanLabelGrafik(i, grafik.size)) { Spacer(Modifier.weight(1f)); return@forEachIndexed }
                    val dipilih = batangTerpilih.value == i
                    Text(
                        t.label,
                        Modifier.weight(1f).labelSumbuTerpusat(),
                        fontSize = DesktopMetrics.fsEyebrow,
                        color = if (dipilih) orangeMaterial else if (t.hariIni) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (dipilih || t.hariIni) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center, maxLines = 1, softWrap = false, lineHeight = DesktopMetrics.fsEyebrow
                    )
                }
            }
        }
        // Baris rata-rata / detail batang terpilih (tinggi tetap, gak melompat)
        Box(
            Modifier.fillMaxWidth().height(34.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            val sel = batangTerpilih.value
            // The selected index is kept in state apart from the list. A refresh that returns
            // fewer points can leave it out of range, so it is checked before indexing.
            if (sel != null && sel in grafik.indices) {
                val t = grafik[sel]
                Column {
                    Text(
                        "${labelTanggalDetail(t.tanggal)} · Penjualan Rp ${formatNumber(t.nilai)}",
                        fontSize = 12.sp, fontWeight = FontWeight.Bold, color = orangeMaterial,
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, lineHeight = 12.sp
                    )
                    Text(
                        "Laba kotor Rp ${formatNumber(t.labaKotor)}",
                        fontSize = DesktopMetrics.fsEyebrow, fontWeight = FontWeight.SemiBold, color = successSoft,
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, lineHeight = DesktopMetrics.fsEyebrow
                    )
                }
            } else {
                // When no bar is selected and the average is not positive, the fixed-height box
                // stays empty and the layout keeps its place.
                if (rata > 0)
                    Text("rata-rata 30 hari · Rp ${formatNumber(rata)}", fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = DesktopMetrics.fsEyebrow, maxLines = 1, softWrap = false)
            }
        }
        HorizontalDivider(color = garisTegas(MaterialTheme.colorScheme.outlineVariant))
        Spacer(Modifier.height(spacingSm))

        // Baris 4 — strip statistik: nota, item terjual, rata-rata per nota, nota pending
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SelStrip(formatNumber(nota), "nota", MaterialTheme.colorScheme.onSurface)
            // The item count also falls back to 0 when hariIni is null.
            SelStrip(formatNumber(hariIni?.itemBarang ?: 0.0), "item terjual", MaterialTheme.colorScheme.onSurface)
            SelStrip(formatNumber(rataNota), "rata-rata / nota", MaterialTheme.colorScheme.onSurface)
            SelStrip(
                formatNumber(notaPending.toDouble()),
                "nota pending",
                if (notaPending > 0) orangeMaterial else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(Modifier.height(spacingSm))

        // Baris 5 — bar komposisi pembayaran: hijau tunai, ungu non-tunai.
        Box(
            Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(99.dp)).background(garisLembut(MaterialTheme.colorScheme.outlineVariant)),
            contentAlignment = Alignment.TopStart
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Weights split the width by percentage. With persenNonTunai 30, the segments are
                // 70:30. With 100, the cash segment falls to the 0.001 floor and is practically
                // invisible.
                Box(
                    Modifier
                        .fillMaxHeight()
                        // Bobot minimal 0.001 karena weight() harus positif
                        .weight((100.0 - persenNonTunai).coerceAtLeast(0.001).toFloat())
                        .background(successSoft)
                )
                // A negative percentage is first clamped to 0, then lifted to the same positive
                // floor as the cash segment.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .weight(persenNonTunai.coerceAtLeast(0.0).toFloat().coerceAtLeast(0.001f))
                        .background(violet)
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // Caption di bawah bar — nominal tunai / non-tunai.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The cash figure is derived as sekarang minus tunai, so tunai is the amount shown
            // under the non-cash label. For example, sekarang 500000 and tunai 120000 gives a cash
            // caption of 380000 and a non-cash caption of 120000.
            Text(
                "Tunai · Rp ${formatNumber(sekarang - tunai)}",
                fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = DesktopMetrics.fsEyebrow, maxLines = 1, softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.weight(1f))
            Text(
                "Non-tunai + EDC · Rp ${formatNumber(tunai)}",
                fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = DesktopMetrics.fsEyebrow, maxLines = 1, softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
