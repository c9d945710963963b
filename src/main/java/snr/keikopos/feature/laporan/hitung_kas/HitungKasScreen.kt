package snr.keikopos.feature.laporan.hitung_kas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirHarian
import snr.keikopos.feature.laporan.rekap_kasir.rekapSatuKasir
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency

/** Pecahan uang yang dihitung di laci. */
val PECAHAN_KAS = listOf(100_000, 50_000, 20_000, 10_000, 5_000, 2_000, 1_000, 500, 200, 100)

/** Jumlah uang dari banyaknya lembar/keping per pecahan. */
fun totalHitungKas(jumlah: Map<Int, Int>): Double = jumlah.entries.sumOf { (p, n) -> p.toDouble() * n }

/**
 * Hitung kas laci kasir yang sedang masuk: isi banyaknya tiap pecahan, bandingkan dengan kas
 * seharusnya (rekap kasir hari ini) dan simpan hasilnya sebagai setoran hari ini.
 */
@Composable
fun HitungKasScreen(onBack: () -> Unit = {}) {
    val sessionManager = LocalSessionManager.current
    val switcher = LocalRepositorySwitcher.current
    val userId = sessionManager.getUserId().orEmpty()
    val jumlah = remember { mutableStateMapOf<Int, Int>() }
    var rekap by remember { mutableStateOf<RekapKasirHarian?>(null) }
    var pesan by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    LaunchedEffect(userId) { rekap = withContext(Dispatchers.IO) { rekapSatuKasir(switcher, userId, todayStr()) } }
    val total = totalHitungKas(jumlah)
    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar(title = "Hitung Kas", onBack = onBack)
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Kasir: $userId · ${todayStr()}", style = MaterialTheme.typography.bodySmall)
            PECAHAN_KAS.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(formatCurrency(p), Modifier.width(120.dp))
                    CustomInput((jumlah[p] ?: 0).takeIf { it > 0 }?.toString().orEmpty(), { jumlah[p] = it.filter(Char::isDigit).toIntOrNull() ?: 0 },
                        "Jumlah", Modifier.width(140.dp))
                    Text(formatCurrency(p.toDouble() * (jumlah[p] ?: 0)))
                }
            }
            val seharusnya = rekap?.rekap?.totalDenganModal ?: 0.0
            Baris("Total hitung", total)
            Baris("Kas seharusnya", seharusnya)
            Baris("Selisih", total - seharusnya)
            CustomButton("Simpan sebagai Setoran", {
                scope.launch {
                    withContext(Dispatchers.IO) {
                        switcher.getLocalDailyUserRepository().simpan(todayStr(), userId, rekap?.rekap?.modal ?: 0.0, total)
                        rekap = rekapSatuKasir(switcher, userId, todayStr())
                    }
                    pesan = "Setoran ${formatCurrency(total)} tersimpan"
                }
            }, enabled = userId.isNotBlank())
            if (pesan.isNotBlank()) Text(pesan, color = MaterialTheme.colorScheme.primary)
        }
    }
}

@Composable
private fun Baris(label: String, nilai: Double) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.width(160.dp), fontWeight = FontWeight.SemiBold)
        Text(formatCurrency(nilai), fontWeight = FontWeight.SemiBold)
    }
}
