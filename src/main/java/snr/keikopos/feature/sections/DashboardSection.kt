package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.DashboardModel
import snr.keikopos.models.v_BarangModel

/** Ringkasan usaha: penjualan hari ini dan bulan ini, laba kotor, serta barang yang stoknya menipis. */
@Composable
fun DashboardSection(onNavigate: (NavigationItem) -> Unit) {
    var hariIni by remember { mutableStateOf(DashboardModel()) }
    var bulanIni by remember { mutableStateOf(DashboardModel()) }
    var menipis by remember { mutableStateOf(emptyList<v_BarangModel>()) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            val repo = RepositoryHelper.dashboardRepository
            val t = todayStr()
            hariIni = repo.getDashboardData("$t 00:00:00", "$t 23:59:59")
            bulanIni = repo.getDashboardData("${t.take(8)}01 00:00:00", "$t 23:59:59")
            menipis = repo.getStockAlert().items.take(10)
        }
    }
    Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Ringkasan("Hari Ini", hariIni)
            Ringkasan("Bulan Ini", bulanIni)
        }
        CommonSurfaceCard {
            Column(Modifier.padding(12.dp)) {
                Text("Stok Menipis", fontWeight = FontWeight.SemiBold)
                if (menipis.isEmpty()) Text("Tidak ada barang dengan stok menipis.", style = MaterialTheme.typography.bodySmall)
                menipis.forEach { Text("${it.kode} ${it.nama}: ${it.stok}", style = MaterialTheme.typography.bodySmall) }
            }
        }
        CustomOutlinedButton("Buka Laporan", { onNavigate(NavigationItem.Laporan) })
    }
}

@Composable
private fun Ringkasan(judul: String, d: DashboardModel) {
    CommonSurfaceCard(Modifier.width(320.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(judul, fontWeight = FontWeight.SemiBold)
            Text("Penjualan: ${formatCurrency(d.totalSales)} (${d.totalOrdersToday} nota)")
            Text("Laba kotor: ${formatCurrency(d.labaKotor)}")
            Text("Diskon: ${formatCurrency(d.diskon)} · Kredit: ${formatCurrency(d.jualKredit)}")
        }
    }
}
