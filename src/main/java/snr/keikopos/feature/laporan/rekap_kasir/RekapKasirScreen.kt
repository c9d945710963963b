/*
 * Compose screen for the daily cashier recap, drawn entirely from the view model's state. Entering
 * a date or pressing reload asks the view model for data. Each row opens a per-cashier detail
 * dialog whose content switches between the component summary and one component's transactions. A
 * separate table-per-user report is rendered to HTML and shown in a full-size dialog held in local
 * state.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import snr.keikopos.feature.laporan.html_builder.buildListReportHtml
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.RSalesDailyUser
import snr.keikopos.services.ReportViewer

/**
 * Rekap kasir harian: tabel per kasir untuk tanggal terpilih (modal, penjualan, kas, setoran,
 * selisih), detail komponen per kasir dan rincian transaksinya, cetak struk rekap, dan tabel
 * per user di penampil laporan.
 */
@Composable
fun RekapKasirScreen(viewModel: RekapKasirViewModel, onBackClick: () -> Unit) {
    // The state is read from the view model on every recomposition; the screen keeps no copy of
    // its own.
    val state = viewModel.state
    // A non-null value is the HTML of the table-per-user report and shows the viewer dialog below;
    // closing or dismissing it sets the value back to null.
    var tabelHtml by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar(title = "Rekap Kasir", onBack = onBackClick, actions = {
            CustomIconButton(Icons.Default.TableChart, { tabelHtml = buildListReportHtml(viewModel.laporanTabelPerUser()) },
                contentDescription = "Tabel per user")
        })
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only text exactly 10 characters long, the length of "yyyy-MM-dd", is passed to
            // onDateChange, so partial input never reaches the view model.
            CustomDateInput(state.selectedDate, { if (it.length == 10) viewModel.onDateChange(it) }, "Tanggal", Modifier.width(220.dp))
            CustomButton("Muat Ulang", { viewModel.fetchData() })
        }
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The pair is (text, isError): true draws the text in the error colour, false in the
        // primary colour, and tapping the text clears it.
        state.message?.let { (teks, galat) ->
            Text(teks, Modifier.padding(12.dp).clickable { viewModel.clearMessage() },
                color = if (galat) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
        }
        // Nine headers at equal weight; the blank ninth one takes up room on the side where each
        // data row has its print button.
        val kolom = listOf("Kasir", "Modal", "Penjualan", "Tunai", "Non Tunai", "Total Kas", "Setoran", "Selisih", "")
        BarisTabel(kolom, tebal = true)
        HorizontalDivider()
        // The empty notice is suppressed while loading, so it does not flash during a fetch.
        if (state.rekap.isEmpty() && !state.loading) Text("Tidak ada transaksi kasir pada tanggal ini.", Modifier.padding(16.dp))
        // weight(1f) gives the list all the remaining height, which keeps the void summary pinned
        // below it.
        LazyColumn(Modifier.weight(1f)) {
            items(state.rekap) { r ->
                Row(Modifier.fillMaxWidth().clickable { viewModel.bukaDetail(r.userId) }) {
                    // The row passes weight(1f) in place of the default fillMaxWidth so the eight
                    // cells share the row with the icon button.
                    BarisTabel(
                        listOf(r.userId, formatCurrency(r.modal), formatCurrency(r.jual), formatCurrency(r.jualTunai),
                            formatCurrency(r.jualNonTunai), formatCurrency(r.totalDenganModal), formatCurrency(r.setoran), formatCurrency(r.selisih)),
                        Modifier.weight(1f),
                    )
                    // Printing applies only to this row's recap record.
                    CustomIconButton(Icons.Default.Print, { viewModel.printRekap(r) }, contentDescription = "Cetak rekap ${r.userId}")
                }
                HorizontalDivider()
            }
        }
        // The void summary line appears only when the view model has put non-blank text in it.
        if (state.voidSummary.isNotBlank()) Text(state.voidSummary, Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall)
    }
    // The dialog is placed outside the Column so it overlays the whole screen whenever detailKasir
    // is non-null.
    viewModel.detailKasir?.let { kasir -> DetailKasirDialog(kasir, viewModel) }
    tabelHtml?.let { html ->
        Dialog({ tabelHtml = null }, DialogProperties(usePlatformDefaultWidth = false)) {
            Box(Modifier.fillMaxSize().padding(24.dp)) { ReportViewer(html, onClose = { tabelHtml = null }) }
        }
    }
}

/**
 * Each cell gets an equal weight and is cut to one line. The first cell is left-aligned and the
 * rest right-aligned, which suits the name column followed by amounts; tebal switches to semibold
 * for the header.
 */
@Composable
private fun BarisTabel(sel: List<String>, modifier: Modifier = Modifier.fillMaxWidth(), tebal: Boolean = false) {
    Row(modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        sel.forEachIndexed { i, t ->
            Text(t, Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.bodySmall,
                fontWeight = if (tebal) FontWeight.SemiBold else null, textAlign = if (i == 0) TextAlign.Start else TextAlign.End)
        }
    }
}

/** Dialog komponen rekap satu kasir; klik komponen membuka rincian transaksinya. */
@Composable
private fun DetailKasirDialog(kasir: RekapKasirHarian, viewModel: RekapKasirViewModel) {
    // A null value means the summary view is shown; otherwise the dialog lists the transactions of
    // the opened component.
    val terbuka = viewModel.detail?.komponen
    AlertDialog(
        onDismissRequest = { viewModel.tutupDetail() },
        confirmButton = { TextButton({ viewModel.tutupDetail() }) { Text("Tutup") } },
        title = { Text(if (terbuka == null) "Rekap ${kasir.userId}" else "${terbuka.label.trim()} — ${kasir.userId}") },
        text = {
            if (terbuka == null) {
                Column {
                    val r: RSalesDailyUser = kasir.rekap
                    BarisNilai("Modal", r.modal)
                    // Components follow the fixed URUTAN_KOMPONEN order. A key with no component
                    // still appears, as "(0)" with 0.0, and stays clickable.
                    URUTAN_KOMPONEN.forEach { (kunci, label) ->
                        val k = kasir.komponen(kunci)
                        Row(Modifier.fillMaxWidth().clickable { viewModel.bukaKomponen(kasir.userId, kunci) }.padding(vertical = 4.dp)) {
                            Text("$label (${k?.jumlahBaris ?: 0})", Modifier.weight(1f))
                            // The amount colour comes from the component's direction, via
                            // arahKomponen.
                            Text(formatCurrency(k?.nilai ?: 0.0), color = snr.keikopos.global.warnaUang(arahKomponen(kunci)))
                        }
                    }
                    HorizontalDivider()
                    // The totals are taken from the stored rekap figures, not summed from the
                    // component values above.
                    BarisNilai("Total Kas", r.totalDenganModal)
                    BarisNilai("Setoran", r.setoran)
                    BarisNilai("Selisih", r.selisih)
                }
            } else {
                // Height is capped at 420dp and width fixed at 760dp, so long or wide transaction
                // tables scroll inside the dialog.
                LazyColumn(Modifier.heightIn(max = 420.dp).width(760.dp)) {
                    items(terbuka.baris) { TabelTransaksiItem(it, 8.dp, arahKomponen(terbuka.kunci)) }
                }
            }
        },
    )
}

/**
 * A label and its formatted amount, both semibold; the label's weight pushes the amount to the
 * right edge.
 */
@Composable
private fun BarisNilai(label: String, nilai: Double) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        Text(formatCurrency(nilai), fontWeight = FontWeight.SemiBold)
    }
}
