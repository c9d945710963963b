/*
 * Lists each transaction function with its linked account and gives every row its own picker over
 * the full chart of accounts. Each pick is saved immediately and the list is then read again.
 */
package snr.keikopos.feature.akuntansi.connected_account

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.akuntansi.BarisDaftar
import snr.keikopos.feature.akuntansi.LayarAkuntansi
import snr.keikopos.feature.akuntansi.PilihAkun
import snr.keikopos.feature.akuntansi.rememberPesanLayar

/** Connected Account: akun CoA yang dipakai tiap fungsi transaksi saat jurnal diposting. */
@Composable
fun ConnectedAccountScreen(onBackButton: () -> Unit) {
    val repo = LocalRepositorySwitcher.current.getCoARepository()
    val pesan = rememberPesanLayar()
    val akun by repo.getAllAkun().collectAsState(emptyList())
    // Acts as a reload counter. getConnectedAccounts is read once and cached, and only increasing
    // muat makes it read again.
    var muat by remember { mutableIntStateOf(0) }
    val hubungan = remember(muat) { repo.getConnectedAccounts() }

    LayarAkuntansi("Connected Account", onBackButton, pesan) {
        hubungan.forEach { c ->
            BarisDaftar(listOf(c.functionCode, c.keterangan.orEmpty())) {
                PilihAkun("Akun", c.kodeAkun, akun, { kode ->
                    pesan.coba("${c.functionCode} → $kode") { repo.saveConnectedAccount(c.copy(kodeAkun = kode)) }
                    // This runs whether or not the save succeeded, so after a failure the picker
                    // falls back to the stored account.
                    muat++
                }, Modifier.width(320.dp))
            }
        }
    }
}
