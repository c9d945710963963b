package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.LocalDate
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatNumber
import snr.keikopos.models.DashboardModel
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.successSoft

/**
 * Order must stay Monday-first, because it is indexed by kotlinx-datetime's DayOfWeek ordinal,
 * where MONDAY is 0 and SUNDAY is 6.
 */
private val LABEL_HARI = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")

/**
 * Label sumbu-X grafik:
 *  - hari yang sama dengan [hari] → "Hari ini"
 *  - lebih dari 14 poin → nomor tanggalnya saja
 *  - selain itu → nama hari singkat ("Sen", "Sel", ...)
 */
private fun labelTitikGrafik(tanggal: LocalDate, hari: LocalDate, jumlahHari: Int): String =
    if (tanggal == hari) "Hari ini"
    else if (jumlahHari > 14) "${tanggal.day}"
    else LABEL_HARI[tanggal.dayOfWeek.ordinal]

/** Kartu ringkasan penjualan hari ini. */
@Composable
private fun KartuPenjualanHariIni(
    hariIni: DashboardModel?,
    kemarin: DashboardModel?,
    mingguLalu: DashboardModel?,
    grafik: List<TitikHari>,
    notaPending: Int,
    tanggal: String,
    onBukaDashboard: () -> Unit,
    onRefresh: () -> Unit,
    sedangMuat: Boolean,
    modifier: Modifier = Modifier
) {
    // A null model gives 0.0, so the card still renders zeros before any data arrives.
    val total = hariIni?.totalSales ?: 0.0
    val totalKemarin = kemarin?.totalSales ?: 0.0
    val totalMingguLalu = mingguLalu?.totalSales ?: 0.0
    // Balok terpilih untuk tooltip.
    val titikDipilih = remember { mutableStateOf<TitikHari?>(null) }
    // A null model gives a count of 0, which makes the average 0 instead of a division by zero.
    val tkrRataRata = hariIni?.countSales ?: 0.0
    // Avg transaksi (rata‑rata per nota); NOL kalau belum ada nota hari ini.
    val average = if (tkrRataRata > 0) total / tkrRataRata else 0.0
    // Porsi cardSales dari total omzet, dijepit 0–100; penyebut 1 saat omzet 0 agar hasil = 0 (bukan NaN).
    val totalTunai = hariIni?.cardSales ?: 0.0
    val penyebut = if (total > 0) total else 1.0
    val persenNonCash = (totalTunai / penyebut * 100.0).coerceIn(0.0, 100.0)

    CommonSurfaceCard(modifier) {
        IsiKartuPenjualanHariIni(grafik,tanggal,sedangMuat,onRefresh,onBukaDashboard,total,totalKemarin,totalMingguLalu,hariIni,titikDipilih,tkrRataRata,average,notaPending,persenNonCash,totalTunai)
    }
    }
@Composable
private fun DeltaChip(label: String, sekarang: Double, pembanding: Double) {
    val persen = persenPerubahan(sekarang, pembanding)
    // A zero change counts as a rise, so it shows ▲ in the success colour.
    val naik = persen >= 0.0
    val warna = if (naik) successSoft else errorSoft
    // The percentage is rounded to one decimal and shown without its sign, because the arrow
    // carries the direction. For example, -12.34 is shown as ▼ 12.3%.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Panah + persen sebaris
        Text(
            "${if (naik) "▲" else "▼"} ${formatNumber(kotlin.math.abs(kotlin.math.round(persen * 10) / 10))}%",
            color = warna,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "$label (${formatNumber(pembanding)})",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
