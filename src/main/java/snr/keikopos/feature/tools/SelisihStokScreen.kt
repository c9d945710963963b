/*
 * Builds and shows a stock audit list. muatSelisihStok compares, for every good, the stored stock
 * against the stock derived from its transaction ledger, and attaches any negative locations. It
 * keeps only rows with a difference or a negative location. The screen runs that load on the IO
 * dispatcher, keyed by a counter that the refresh button bumps, then filters the result in memory
 * by a search text. A top-bar button pushes the repair screen.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.selectMinus
import snr.keikopos.db.maintenance.diagnosaStokSatuKode
import snr.keikopos.global.CommonEmptyStateCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatNumber
import snr.keikopos.util.BackHandler

/** Barang yang stok tersimpannya ([stokAplikasi]) beda dari stok menurut riwayat ([stokBuku]) atau minus di suatu lokasi. */
data class BarisSelisihStok(
    val kode: String,
    val nama: String,
    val stokAplikasi: Double,
    val stokBuku: Double,
    val lokasiMinus: List<String>,
) {
    /**
     * Positive means the app holds more than the ledger. For example, stored 10 and ledger 12
     * gives -2, which the list shows in the error colour.
     */
    val selisih: Double get() = stokAplikasi - stokBuku
}

/** Semua barang aktif yang selisih stok buku vs aplikasinya bukan nol, atau stoknya minus di suatu lokasi. */
internal fun muatSelisihStok(db: KeikoDatabase): List<BarisSelisihStok> {
    // Negative-stock rows are grouped per code into labels like "location (qty)", so a code
    // negative at two locations carries two labels.
    val minus = db.stockDao().selectMinus().groupBy({ it.kode }, { "${it.lokasi} (${formatNumber(it.qty)})" })
    // Makes one diagnosaStokSatuKode call per good, so the cost grows with the number of goods;
    // the screen runs it on Dispatchers.IO.
    return db.barangDao().selectAllList().mapNotNull { b ->
        val d = diagnosaStokSatuKode(db, b.kode)
        // When the diagnosis has no ledger, the stored stock doubles as the ledger stock. selisih
        // is then 0, and the row survives only through negative locations.
        val baris = BarisSelisihStok(b.kode, b.nama, d.stokTersimpan, d.ledger?.hitungStok ?: d.stokTersimpan, minus[b.kode].orEmpty())
        // Differences of 0.0001 or less count as zero.
        baris.takeIf { kotlin.math.abs(it.selisih) > 0.0001 || it.lokasiMinus.isNotEmpty() }
    }
}

/** Audit stok: stok buku (riwayat transaksi) vs stok aplikasi, dan stok minus per lokasi; "Perbaiki Stok" membuka [PerbaikiStokScreen]. */
@Composable
fun SelisihStokScreen(onBack: () -> Unit = {}) {
    // System back uses the same onBack as the top bar.
    BackHandler { onBack() }
    val navigator = LocalNavigator.currentOrThrow
    var daftar by remember { mutableStateOf<List<BarisSelisihStok>?>(null) }
    var cari by remember { mutableStateOf("") }
    // Bumping this counter is the only way to reload; LaunchedEffect restarts on each new value.
    var muat by remember { mutableIntStateOf(0) }
    // daftar is not reset to null during a reload, so the old list stays visible and
    // "Menghitung..." shows only before the first load finishes.
    LaunchedEffect(muat) { daftar = withContext(Dispatchers.IO) { muatSelisihStok(DatabaseHelper.database) } }
    // Search filters the loaded rows case-insensitively on code or name and never triggers a
    // reload.
    val tampil = daftar.orEmpty().filter { cari.isBlank() || it.kode.contains(cari, true) || it.nama.contains(cari, true) }

    Column(Modifier.fillMaxSize()) {
        // Perbaiki Stok pushes PerbaikiStokFullScreenBinding onto the navigator; the refresh
        // button increments muat to recompute.
        CommonTopAppBar(
            title = "Selisih Stok", subtitle = "Stok buku vs aplikasi & minus", onBack = onBack,
            actions = {
                CustomButton(text = "Perbaiki Stok", onClick = { navigator.push(PerbaikiStokFullScreenBinding()) }, icon = Icons.Default.Build)
                CustomIconButton(Icons.Default.Refresh, { muat++ }, contentDescription = "Muat ulang", tooltip = "Hitung ulang selisih")
            },
        )
        CustomInput(value = cari, onValueChange = { cari = it }, label = "Cari kode / nama", modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd))
        Row(Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Barang", Modifier.weight(1f), fontWeight = FontWeight.Bold)
            // Header cells use the same 90 dp width as the value cells below, so the columns line
            // up.
            listOf("Aplikasi", "Buku", "Selisih").forEach { Text(it, Modifier.width(90.dp), fontWeight = FontWeight.Bold) }
        }
        HorizontalDivider()
        // A search with no matches also lands on the empty-state card, even when rows were loaded.
        when {
            daftar == null -> Text("Menghitung...", Modifier.padding(CommonUiDimens.spacingMd))
            tampil.isEmpty() -> CommonEmptyStateCard("Tidak ada selisih stok.", Modifier.padding(CommonUiDimens.spacingMd))
            else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = CommonUiDimens.spacingMd)) {
                // Rows are keyed by kode, so codes must be unique.
                items(tampil, key = { it.kode }) { r ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f)) {
                            Text("${r.kode} — ${r.nama}")
                            // This line appears only for rows that have at least one negative
                            // location.
                            if (r.lokasiMinus.isNotEmpty()) {
                                Text("Minus di: ${r.lokasiMinus.joinToString()}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        Text(formatNumber(r.stokAplikasi), Modifier.width(90.dp))
                        Text(formatNumber(r.stokBuku), Modifier.width(90.dp))
                        // Negative differences, where the ledger exceeds stored stock, use the
                        // error colour.
                        Text(formatNumber(r.selisih), Modifier.width(90.dp), color = if (r.selisih < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
