/*
 * Shows a generic report screen with a date row, action buttons, caller-supplied settings and a
 * table built from whatever the caller's `muat` loader returns. The loader runs inside a
 * LaunchedEffect keyed on the dates, a reload counter and the caller's `kunci`, so any change to
 * those keys cancels the running load and starts a new one. The result lands in shared state that
 * drives the table, the preview dialog and the Excel export. IsiTabel flattens the report into
 * rows tagged "h" (header), "r" (body), "g" (group title) and "t" (total), and draws them in a
 * horizontally scrollable lazy list.
 */
package snr.keikopos.feature.laporan

import snr.keikopos.feature.laporan.generator.ANGKA_LAPORAN
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ListReportGenerator
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.laporan.html_builder.buildListReportHtml
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.services.ReportViewer
import snr.keikopos.services.rememberFileDownloader


/**
 * Layar laporan sederhana: judul, rentang tanggal (atau satu tanggal bila [satuHari]; tetap hari
 * ini bila ![ubahTanggal]), tabel hasil [muat] untuk rentang itu, dan tombol lihat/cetak (penampil
 * laporan) serta Excel. [muat] dijalankan di luar thread tampilan setiap tanggal atau [kunci]
 * berubah; [pengaturan] = isian tambahan di atas tabel.
 */
@Composable
internal fun TabelLaporanScreen(
    judul: String,
    onBack: () -> Unit,
    satuHari: Boolean = false,
    ubahTanggal: Boolean = true,
    kunci: Any? = null,
    pengaturan: @Composable ColumnScope.() -> Unit = {},
    muat: (dari: String, sampai: String) -> ListReportData,
) {
    // Both dates start at today's string; with satuHari only `dari` matters, because the load
    // passes it as both ends of the range.
    var dari by remember { mutableStateOf(todayStr()) }
    var sampai by remember { mutableStateOf(todayStr()) }
    // `versi` is used only as an effect key: "Muat Ulang" increments it to restart the load with
    // unchanged dates.
    var versi by remember { mutableIntStateOf(0) }
    // A null `data` means loading or failed, and `galat` holds the failure text; rendering checks
    // `galat` first, so an error replaces the progress bar.
    var data by remember { mutableStateOf<ListReportData?>(null) }
    var galat by remember { mutableStateOf<String?>(null) }
    var lihat by remember { mutableStateOf(false) }
    val fileDownloader = rememberFileDownloader()
    // A change to any key cancels the previous load coroutine; `kunci` lets the caller force a
    // reload when its own settings change, as the custom report does with its
    // dataset/columns/group triple.
    LaunchedEffect(dari, sampai, versi, kunci) {
        // Clearing both shows the progress bar and disables the view and Excel buttons until the
        // new result arrives.
        data = null
        galat = null
        // CancellationException is rethrown so a load cancelled by a key change ends quietly
        // instead of showing as an error; other failures show their message, or the exception's
        // class name when the message is null.
        runCatching { withContext(Dispatchers.IO) { muat(dari, if (satuHari) dari else sampai) } }
            .onSuccess { data = it }.onFailure { if (it is CancellationException) throw it; galat = it.message ?: it::class.simpleName }
    }
    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar(title = judul, onBack = onBack)
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            if (ubahTanggal) {
                // Only a complete 10-character value is stored, so partial typing keeps the old
                // date and does not trigger a reload on each keystroke.
                CustomDateInput(dari, { if (it.length == 10) dari = it }, if (satuHari) "Tanggal" else "Dari", Modifier.width(200.dp))
                if (!satuHari) CustomDateInput(sampai, { if (it.length == 10) sampai = it }, "Sampai", Modifier.width(200.dp))
            } else {
                // With date editing off, `dari` never leaves today's value.
                Text("Tanggal: $dari", Modifier.padding(top = 12.dp))
            }
            CustomOutlinedButton("Muat Ulang", { versi++ })
            CustomOutlinedButton("Lihat / Cetak", { lihat = true }, enabled = data != null)
            CustomButton("Excel", {
                data?.let { d ->
                    val path = "${getTempDir()}/${judul.replace(Regex("[^A-Za-z0-9]+"), "_")}_${System.currentTimeMillis()}.xlsx"
                    ListReportGenerator().generateXlsxSheets(listOf(d), path)
                    // Failure to open the file is swallowed, but the workbook has already been
                    // written by then.
                    runCatching { fileDownloader.openLocalFile(path) }
                }
            }, enabled = data != null)
        }
        // The caller's settings sit between the button row and the table.
        Column(Modifier.padding(horizontal = 12.dp), content = pengaturan)
        val d = data
        when {
            galat != null -> Text("Gagal memuat: $galat", Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
            d == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
            else -> IsiTabel(d)
        }
    }
    // The dialog needs both `lihat` and loaded data, so it disappears during a reload; closing by
    // dismiss or by the viewer's close button both reset `lihat`.
    if (lihat) data?.let { d ->
        Dialog({ lihat = false }, DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().padding(24.dp)) { ReportViewer(buildListReportHtml(d), onClose = { lihat = false }) }
        }
    }
}

/** Tabel laporan di layar: keterangan, tabel utama atau per kelompok, lalu baris total. */
@Composable
private fun IsiTabel(d: ListReportData) {
    // Rows are flattened in display order: main header, main rows, then per group its title,
    // header, rows and footer, and finally every filled total row.
    val baris = buildList<Pair<String, List<String?>>> {
        if (d.kolom.isNotEmpty()) add("h" to d.kolom)
        d.rows.forEach { add("r" to it) }
        d.groups.forEach { g ->
            add("g" to listOf(g.judul))
            if (g.kolom.isNotEmpty()) add("h" to g.kolom)
            g.baris.forEach { add("r" to it) }
            if (g.kaki.isNotEmpty()) add("t" to g.kaki)
        }
        d.barisTotal.forEach { add("t" to it) }
    }
    // Column count is the widest non-title row, at least 1; group titles are excluded because they
    // carry one cell. E.g. a 6-cell header and a 4-cell total give 6.
    val lebar = maxOf(1, baris.filter { it.first != "g" }.maxOfOrNull { it.second.size } ?: 1)
    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        d.keterangan.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        // The empty-period notice is shown, but any header and total rows are still drawn below
        // it.
        if (d.rows.isEmpty() && d.groups.all { it.baris.isEmpty() }) Text("Tidak ada data pada periode ini.", Modifier.padding(vertical = 12.dp))
        Box(Modifier.weight(1f).horizontalScroll(rememberScrollState())) {
            // 130 dp per column with a 900 dp minimum: 6 columns → 780 → 900 dp, 10 columns → 1300
            // dp.
            LazyColumn(Modifier.width((lebar * 130).dp.coerceAtLeast(900.dp))) {
                items(baris) { (jenis, sel) ->
                    if (jenis == "g") {
                        // A group title is one full-width text, not split into cells.
                        Text(sel.first().orEmpty(), Modifier.padding(top = 10.dp, bottom = 4.dp), fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.primary)
                    } else {
                        // Shorter rows are padded with empty cells up to `lebar` so their columns
                        // line up with the header.
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            (0 until lebar).forEach { i ->
                                val t = sel.getOrNull(i).orEmpty()
                                // Header and total rows are bold. Cells matching ANGKA_LAPORAN are
                                // right-aligned, while codes such as "007" stay left.
                                Text(t, Modifier.weight(1f), maxLines = 2, style = MaterialTheme.typography.bodySmall,
                                    fontWeight = if (jenis != "r") FontWeight.SemiBold else null,
                                    textAlign = if (ANGKA_LAPORAN.matches(t)) TextAlign.End else TextAlign.Start)
                            }
                        }
                        // Only header rows get a divider beneath them.
                        if (jenis == "h") HorizontalDivider()
                    }
                }
            }
        }
    }
}
