/*
 * Lets the user pick goods, runs three stock checks on the picked codes, and repairs the one kind
 * of problem the code can repair. periksaStok builds StockIssue values from three sources: the
 * variant-mismatch query, the negative-stock query and a per-code ledger diagnosis. perbaikiStok
 * takes those issues and syncs stock from variants once for each fixable code. The screen keeps
 * the chosen codes and the last check result in Compose state. After a repair it runs the check
 * again on the same selection, so the list reflects stock after syncing.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.selectMinus
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.maintenance.diagnosaStokSatuKode
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatNumber
import snr.keikopos.util.BackHandler

/** Tingkat masalah stok dan warnanya. */
enum class IssueSeverity(val color: Color) { INFO(Color(0xFF1976D2)), WARNING(Color(0xFFF57C00)), ERROR(Color(0xFFD32F2F)) }

/** Cara sebuah barang masuk pilihan. */
enum class SelectionSource { PICKER }

/** Masalah stok sebuah barang; hanya yang [bisaDiperbaiki] diubah oleh tombol Perbaiki. */
data class StockIssue(val kodeBarang: String, val pesan: String, val severity: IssueSeverity, val bisaDiperbaiki: Boolean = false)

/**
 * Periksa barang [kodes]: stok barang ≠ jumlah stok varian (ERROR, bisa diperbaiki), stok minus
 * di suatu lokasi (WARNING) dan stok ≠ riwayat transaksi (INFO; sesuaikan lewat stock opname).
 */
internal fun periksaStok(db: KeikoDatabase, kodes: Set<String>): List<StockIssue> {
    /**
     * Only rows whose code is in kodes are kept. These are the only issues created with
     * bisaDiperbaiki true, so they alone decide what perbaikiStok touches.
     */
    val varian = db.barangVarianDao().selectSelisihStok().filter { it.kode in kodes }.map {
        StockIssue(it.kode, "Stok barang ${formatNumber(it.stokBarang)} ≠ jumlah stok varian ${formatNumber(it.stokVarian)}", IssueSeverity.ERROR, true)
    }
    /**
     * One issue is made per negative location row, so a code that is negative at two locations
     * yields two WARNING entries.
     */
    val minus = db.stockDao().selectMinus().filter { it.kode in kodes }.map {
        StockIssue(it.kode, "Stok minus di lokasi ${it.lokasi}: ${formatNumber(it.qty)}", IssueSeverity.WARNING)
    }
    /**
     * Codes are sorted, so INFO entries come out in code order. A diagnosis with a null selisih,
     * or one within 0.0001 of zero, adds nothing. For example, 0.00005 is dropped while -2.0
     * becomes an INFO issue.
     */
    val buku = kodes.sorted().mapNotNull { k ->
        diagnosaStokSatuKode(db, k).selisih?.takeIf { kotlin.math.abs(it) > 0.0001 }
            ?.let { StockIssue(k, "Stok berbeda dari riwayat transaksi: selisih ${formatNumber(it)}", IssueSeverity.INFO) }
    }
    /**
     * The result is grouped by check, not sorted by code: all ERROR entries, then WARNING, then
     * INFO, and one code can appear in several groups. With an empty kodes set the first two
     * queries still run, but every row is filtered out, giving an empty list.
     */
    return varian + minus + buku
}

/** Perbaiki masalah yang bisa diperbaiki: stok barang disamakan dengan jumlah stok variannya. */
internal fun perbaikiStok(db: KeikoDatabase, issues: List<StockIssue>) =
    issues.filter { it.bisaDiperbaiki }.map { it.kodeBarang }.distinct().forEach { syncStockFromVariants(it, db.stockDao()) }

/** Pilih barang, periksa masalah stoknya, lalu perbaiki yang bisa diperbaiki. */
@Composable
fun PerbaikiStokScreen(onBack: () -> Unit) {
    // System back goes through the same onBack as the top bar.
    BackHandler { onBack() }
    val db = DatabaseHelper.database
    // remember has no key, so the goods list is loaded once per composition lifetime; goods added
    // elsewhere appear only after the screen is composed anew.
    val barang = remember { db.barangDao().selectAllList() }
    var cari by remember { mutableStateOf("") }
    // Holds codes rather than objects, so a code stays selected while the search filter hides it.
    var dipilih by remember { mutableStateOf(setOf<String>()) }
    // null means no check has run yet. The result is not cleared when the selection changes, so it
    // reflects the selection at the last Periksa or Perbaiki.
    var issues by remember { mutableStateOf<List<StockIssue>?>(null) }
    // Recomputed on every recomposition. The match is case-insensitive on code or name, and a
    // blank search shows every good.
    val tampil = barang.filter { cari.isBlank() || it.kode.contains(cari, true) || it.nama.contains(cari, true) }

    Column(Modifier.fillMaxSize().padding(bottom = CommonUiDimens.spacingMd)) {
        CommonTopAppBar(title = "Perbaiki Stok", subtitle = "Periksa & perbaiki stok barang", onBack = onBack)
        Column(Modifier.padding(horizontal = CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                CustomInput(value = cari, onValueChange = { cari = it }, label = "Cari kode / nama", modifier = Modifier.weight(1f))
                // Adds only the currently visible codes to the existing selection and never
                // deselects. Searching "A", pressing it, then searching "B" and pressing it again
                // leaves both sets selected.
                CustomButton(text = "Pilih semua", onClick = { dipilih = dipilih + tampil.map { it.kode } })
                // Disabled while nothing is selected; the label carries the selection count.
                CustomButton(text = "Periksa (${dipilih.size})", onClick = { issues = periksaStok(db, dipilih) }, icon = Icons.Default.Search, enabled = dipilih.isNotEmpty())
                // Enabled only when the last result holds a fixable issue. After syncing, the
                // check is rerun on the same selection so the list shows what is left.
                CustomButton(
                    text = "Perbaiki", icon = Icons.Default.Build, enabled = issues.orEmpty().any { it.bisaDiperbaiki },
                    onClick = { perbaikiStok(db, issues.orEmpty()); issues = periksaStok(db, dipilih) },
                )
            }
            // The height is capped so the issue list below still gets room on screen.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                // kode is the item key, so codes must be unique in the list.
                items(tampil, key = { it.kode }) { b ->
                    val terpilih = b.kode in dipilih
                    // Shared by the row click and the checkbox, so both update the same selection
                    // set.
                    val ubah = { on: Boolean -> dipilih = if (on) dipilih + b.kode else dipilih - b.kode }
                    Row(Modifier.fillMaxWidth().clickable { ubah(!terpilih) }, verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(terpilih, ubah)
                        Text("${b.kode} — ${b.nama}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            HorizontalDivider()
            // Three states: null before any check, an empty list when the check found nothing,
            // otherwise the issues. Issues are coloured by severity and bold when fixable.
            when (val daftar = issues) {
                null -> Text("Pilih barang lalu tekan Periksa.", style = MaterialTheme.typography.bodySmall)
                else -> if (daftar.isEmpty()) Text("Tidak ada masalah stok pada barang terpilih.") else LazyColumn {
                    items(daftar) { i ->
                        Text("${i.kodeBarang}: ${i.pesan}", color = i.severity.color, fontWeight = if (i.bisaDiperbaiki) FontWeight.SemiBold else null)
                    }
                }
            }
        }
    }
}
