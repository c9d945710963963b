/*
 * Lets the user pick a year, previews its nominal account balances from
 * JurnalRepository.saldoNominal, and posts the closing journal through buatJurnalPenutup. The muat
 * counter is a refresh key. Bumping it after posting recomputes both the balances and the lookup
 * of the journal "JP-<year>", so the button label and the "Sudah ada" line follow the new state.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.akuntansi.BarisDaftar
import snr.keikopos.feature.akuntansi.LayarAkuntansi
import snr.keikopos.feature.akuntansi.hariIni
import snr.keikopos.feature.akuntansi.rememberPesanLayar
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.repository.JurnalRepository

/** Jurnal Penutup: saldo pendapatan dan beban setahun dipindah ke Laba Ditahan per 31 Desember. */
@Composable
fun JurnalPenutupScreen(onBack: () -> Unit) {
    val pesan = rememberPesanLayar()
    val sesi = LocalSessionManager.current
    val repo = remember { JurnalRepository() }
    // The default year is the one before the current year: a hariIni in year N gives N-1.
    var tahun by remember { mutableStateOf((hariIni().take(4).toInt() - 1).toString()) }
    var muat by remember { mutableIntStateOf(0) }
    // th is null when the field is empty. The balance map is then empty and the button stays
    // disabled.
    val th = tahun.toIntOrNull()
    val saldo = remember(th, muat) { th?.let { repo.saldoNominal(it) }.orEmpty() }
    val nama = remember { DatabaseHelper.database.akunDao().selectAllList().associate { it.kodeAkun to it.nama } }
    // An existing "JP-<year>" journal counts only if it is not soft-deleted. When it counts, the
    // button reads "BUAT ULANG".
    val sudah = remember(th, muat) { th?.let { DatabaseHelper.database.jurnalHeadDao().selectByJurnalNo("JP-$it") }?.takeIf { it.isDeleted == 0 } }

    LayarAkuntansi("Jurnal Penutup", onBack, pesan) {
        CommonSurfaceCard {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                // Input keeps digits only, with at most four.
                CustomInput(tahun, { tahun = it.filter(Char::isDigit).take(4) }, "Tahun", Modifier.weight(1f))
                CustomButton(if (sudah != null) "BUAT ULANG" else "BUAT JURNAL PENUTUP", enabled = th != null && saldo.isNotEmpty(), onClick = {
                    th?.let { t -> pesan.coba("Jurnal penutup $t diposting") { repo.buatJurnalPenutup(t, sesi.userId.orEmpty()) } }
                    muat++
                })
            }
            sudah?.let { Text("Sudah ada: ${it.jurnalNo} (${it.tanggal.take(10)}) ${formatCurrency(it.total)}") }
        }
        BarisDaftar(listOf("Akun", "Debet", "Kredit"))
        // A positive balance is shown under Debet. A negative one is shown as its absolute value
        // under Kredit. Zero leaves both columns empty.
        saldo.forEach { (kode, s) ->
            BarisDaftar(listOf("$kode ${nama[kode].orEmpty()}", if (s > 0) formatCurrency(s) else "", if (s < 0) formatCurrency(-s) else ""))
        }
        // Profit is the negated sum of all balances. For example, balances of -1,000 and +600 sum
        // to -400, so laba is 400. A positive sum shows as a negative laba.
        val laba = -saldo.values.sum()
        Text("Laba (rugi) ke Laba Ditahan: ${formatCurrency(laba)}", fontWeight = FontWeight.Bold)
    }
}
