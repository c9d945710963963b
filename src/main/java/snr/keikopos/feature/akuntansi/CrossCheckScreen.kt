/*
 * Compares the subsidiary ledgers with the journal. It totals the outstanding balances of sales
 * notes and purchase invoices and sets them against the journal balances of the accounts linked to
 * the receivable and payable functions. crossCheck reads the database directly and blocks, so the
 * screen runs it once on the IO dispatcher and shows a placeholder until the result arrives.
 */
package snr.keikopos.feature.akuntansi

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.laporan.SumberDataLaporan
import snr.keikopos.shared.repository.JurnalRepository

/** Saldo buku pembantu ([buku]) dibanding saldo akun [kodeAkun] menurut jurnal ([jurnal]). */
data class BarisCrossCheck(val nama: String, val kodeAkun: String, val buku: Double, val jurnal: Double) {
    val selisih: Double get() = buku - jurnal
    /**
     * Differences below 0.005 count as matching, which absorbs floating-point rounding. For
     * example, a book balance of 1000.004 against a journal balance of 1000 differs by 0.004 and
     * matches.
     */
    val cocok: Boolean get() = abs(selisih) < 0.005
}

/**
 * Cross-check: sisa piutang nota penjualan vs saldo akun Piutang, sisa hutang faktur pembelian
 * vs saldo akun Hutang (akun lewat Connected Account).
 */
fun crossCheck(): List<BarisCrossCheck> {
    val db = DatabaseHelper.database
    val repo = JurnalRepository()
    val baris = db.jurnalDetailDao().selectAktif()
    // Sums debit minus credit over all active detail lines of the account, so a debit-normal
    // account such as receivables comes out positive.
    fun saldoDebet(kode: String) = baris.filter { it.kodeAkun == kode }.sumOf { it.debet - it.kredit }
    val sumber = SumberDataLaporan()
    val piutang = repo.akunFungsi("PIUTANG")
    val hutang = repo.akunFungsi("HUTANG")
    // Payables are credit-normal, so their debit balance is negated: debit 100 and credit 300 give
    // -200, shown as a journal balance of 200. Sales notes are read over the widest possible date
    // range so that every note counts, and a missing sisa counts as zero.
    return listOf(
        BarisCrossCheck("Piutang", piutang, sumber.jualHeads("1900-01-01", "9999-12-31").sumOf { it.sisa ?: 0.0 }, saldoDebet(piutang)),
        BarisCrossCheck("Hutang", hutang, sumber.beliSemuaHeads().sumOf { it.sisa }, -saldoDebet(hutang)),
    )
}

/** Layar Cross-Check buku pembantu vs jurnal. */
@Composable
fun CrossCheckScreen(onBack: () -> Unit) {
    val pesan = rememberPesanLayar()
    var hasil by remember { mutableStateOf<List<BarisCrossCheck>?>(null) }
    // Keyed on Unit, so the check runs once each time the screen is entered. hasil stays null, and
    // the placeholder stays visible, until the check finishes.
    LaunchedEffect(Unit) { hasil = withContext(Dispatchers.IO) { crossCheck() } }
    LayarAkuntansi("Cross-Check", onBack, pesan, actions = ComposableSingletonsCrossCheckScreen.helpAction) {
        Text("Sisa nota/faktur dibanding saldo akun menurut jurnal. Selisih berarti ada transaksi yang belum dijurnal (Proses Jurnal).")
        BarisDaftar(listOf("Pos", "Buku pembantu", "Jurnal", "Selisih"))
        hasil?.forEach { b ->
            BarisDaftar(listOf("${b.nama} (${b.kodeAkun})", formatCurrency(b.buku), formatCurrency(b.jurnal), formatCurrency(b.selisih))) {
                Text(if (b.cocok) "Cocok" else "Selisih", color = if (b.cocok) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
        } ?: Text("Memeriksa...")
    }
}
