/*
 * Renders the purchase-note history as a desktop data grid whose rows expand to show item lines
 * and a note summary. PembelianHistoryDesktopGrid builds a DataGridState from the kolomPembelian
 * columns, a row-key lambda and nilaiPembelian. It restores the saved layout from
 * AppSettingService and writes the layout back whenever the encoded layout string changes. Each
 * cell is drawn by SelPembelian, which reuses nilaiPembelian for its text and chooses colour by
 * column key; row buttons come from BarisAksiPembelian and the expanded pane from
 * RincianPembelianDesktop. The pane reads items from expandedDetails under the note id, or under
 * noTrx when the id is blank, so the caller must fill the map under that same key after onExpand.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.data.AppSettingService
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber
import snr.keikopos.global.desktop.DataGridAlign
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.global.desktop.DataGridNilai
import snr.keikopos.global.desktop.DataGridState
import snr.keikopos.global.desktop.DataGridTipe
import snr.keikopos.global.desktop.DesktopDataGrid
import snr.keikopos.global.desktop.DesktopSelAngka
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.theme.isianTegas
import snr.keikopos.theme.statusRona

// ═══════════════════════════════════════════════════════════════════════════════
// PEMBELIAN HISTORY DESKTOP — DataGrid riwayat nota pembelian.
// Baris bisa dilebarkan untuk melihat rincian barang.
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
fun PembelianHistoryDesktopGrid(
    historyList: List<BeliHeadModel>,
    expandedDetails: Map<String, List<BeliDetailModel>>,
    onExpand: (BeliHeadModel) -> Unit,
    modifier: Modifier = Modifier,
    onEdit: ((BeliHeadModel) -> Unit)? = null,
    onDelete: ((BeliHeadModel) -> Unit)? = null,
    onUndelete: ((BeliHeadModel) -> Unit)? = null,
    halamanLuar: Int? = null,
    totalLuar: Int = 0,
    perHalamanLuar: Int = 0,
    onHalaman: ((Int) -> Unit)? = {},
    onPerHalaman: ((Int) -> Unit)? = null
) {
    // The settings store is remembered, so loading and saving the layout go through one instance
    // across recompositions.
    val simpanan = remember { AppSettingService() }
    // Both the initial read and every later write use this key, so they must stay identical for a
    // saved layout to come back.
    val kunciTataLetak = "desktop_grid_layout_pembelian"
    val grid = remember {
        // The row key is the id, falling back to noTrx (empty when null) if the id is blank, which
        // is the same rule RincianPembelianDesktop uses to find details. The saved layout is
        // applied only once, when the state is first created inside remember.
        DataGridState<BeliHeadModel>(kolomPembelian(), { if (it.id.isBlank()) it.noTrx.orEmpty() else it.id }, ::nilaiPembelian)
            .apply { applyTataLetak(simpanan.getItem(kunciTataLetak)) }
    }
    // Tata letak grid disimpan ke pengaturan setiap kali berubah.
    val tataLetak = grid.encodeTataLetak()
    // The effect reruns only when the encoded layout string changes; runCatching discards any
    // exception from setItem, so a failed save leaves the grid running.
    LaunchedEffect(tataLetak) {
        runCatching { simpanan.setItem(kunciTataLetak, tataLetak) }
    }
    // Pushes caller-driven paging into the grid whenever the page or page size changes. A
    // perHalamanLuar of 0 or less keeps the grid's own page size. totalLuar is not a key, so a
    // change in the total alone does not rerun this.
    LaunchedEffect(halamanLuar, perHalamanLuar) {
        // Page size is set before moving pages so pindahKeHalaman works with the new size.
        if (perHalamanLuar > 0) grid.barisPerHalaman = perHalamanLuar
        halamanLuar?.let { grid.pindahKeHalaman(it, totalLuar) }
    }
    // When halamanLuar is null, totalHalaman and onHalaman are both null, so paging is not handed
    // to the caller; onPerHalaman is passed through either way.
    DesktopDataGrid(
        grid,
        historyList,
        modifier,
        true,
        listOf("total", "bayar", "sisa"),
        judulKosong = "Belum ada nota pembelian",
        saranKosong = "Nota yang disimpan dari Pembelian akan muncul di sini, lengkap dengan status lunas/hutangnya.",
        onExpand = onExpand,
        aksi = { BarisAksiPembelian(it, onEdit, onDelete, onUndelete) },
        paneDetail = { RincianPembelianDesktop(it, expandedDetails) },
        totalHalaman = halamanLuar?.let { totalLuar },
        onHalaman = if (halamanLuar != null) onHalaman else null,
        onBarisHal = onPerHalaman
    ) { item, kolom -> SelPembelian(item, kolom) }
}

/**
 * Each key here must match a branch in nilaiPembelian and SelPembelian, or the cell falls to their
 * else branches. Jatuh Tempo, Metode, Biaya Perolehan and Oleh are created with tampil = false.
 */
private fun kolomPembelian() = listOf(
    DataGridColumn("noTrx", "No. Nota", weight = 1.4f, tipe = DataGridTipe.TEKS),
    DataGridColumn("tanggal", "Tanggal", weight = 1.1f, tipe = DataGridTipe.TANGGAL),
    DataGridColumn("supplier", "Supplier", weight = 1.5f),
    DataGridColumn("noDo", "No. DO", weight = 1.0f),
    DataGridColumn("total", "Total", weight = 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
    DataGridColumn("bayar", "Bayar", weight = 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
    DataGridColumn("sisa", "Sisa", weight = 0.9f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
    DataGridColumn("status", "Status", 0.8f, DataGridAlign.TENGAH, DataGridTipe.BADGE, false),
    DataGridColumn("jTempo", "Jatuh Tempo", weight = 1.1f, tipe = DataGridTipe.TANGGAL, tampil = false),
    DataGridColumn("metode", "Metode", weight = 0.9f, tampil = false),
    DataGridColumn("biaya", "Biaya Perolehan", weight = 1.0f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, tampil = false),
    DataGridColumn("user", "Oleh", weight = 0.8f, tampil = false)
)

/**
 * Null parts count as zero: tunai 50,000 with nonTunai null gives 50,000.
 */
private fun bayarPembelian(item: BeliHeadModel) = (item.tunai ?: 0.0) + (item.nonTunai ?: 0.0)
/**
 * Deletion takes precedence over debt, so a deleted note with sisa 10,000 reads DELETED. A null,
 * zero or negative sisa reads LUNAS.
 */
private fun statusPembelian(item: BeliHeadModel) =
    if (item.isDeleted) "DELETED" else if ((item.sisa ?: 0.0) > 0) "HUTANG" else "LUNAS"

/**
 * Returns the display text and, for money columns, the raw number alongside it. Total is not a
 * stored field: it is the net total from ringkasanNotaBeli on the head alone. Unknown keys give
 * empty text.
 */
private fun nilaiPembelian(item: BeliHeadModel, key: String): DataGridNilai {
    // Local helper pairing formatted text with its numeric value for money cells.
    fun uang(v: Double) = DataGridNilai(formatNumber(v), v)
    val total = ringkasanNotaBeli(item).totalNetto
    return when (key) {
        "noTrx" -> DataGridNilai(item.noTrx ?: item.id)
        "tanggal" -> DataGridNilai(item.tanggal ?: "")
        "supplier" -> DataGridNilai(item.namaSupplier ?: "Tanpa Supplier")
        "noDo" -> DataGridNilai(item.noDo ?: "")
        "total" -> DataGridNilai(formatNumber(total), total)
        "bayar" -> DataGridNilai(formatNumber(bayarPembelian(item)), bayarPembelian(item))
        "sisa" -> DataGridNilai(formatNumber(item.sisa ?: 0.0), item.sisa ?: 0.0)
        "status" -> DataGridNilai(statusPembelian(item))
        "jTempo" -> DataGridNilai(item.jTempo ?: "")
        "metode" -> {
            // A null method is treated as blank.
            val m = item.metodeBayar ?: ""
            // A blank method stays blank even when a bank is set. Otherwise a non-blank bank is
            // appended in parentheses, e.g. method "Transfer" with bank "Bank A" gives "Transfer
            // (Bank A)".
            DataGridNilai(if (m.isBlank()) m else m + (item.bank?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""))
        }
        "biaya" -> uang(item.biayaPerolehan ?: 0.0)
        "user" -> DataGridNilai(item.userId ?: "")
        else -> DataGridNilai("")
    }
}

@Composable
internal fun SelPembelian(item: BeliHeadModel, kolom: DataGridColumn) {
    // Cell text comes from the same function the grid state uses, so what is shown matches the
    // grid's value for the column.
    val nilai = nilaiPembelian(item, kolom.key)
    when (kolom.key) {
        "noTrx" -> Text(nilai.teks, color = if (item.isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, fontSize = DesktopMetrics.fsGrid, fontWeight = FontWeight.SemiBold)
        "supplier" -> Text(nilai.teks, color = if (item.isDeleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface, fontSize = DesktopMetrics.fsGrid, fontWeight = FontWeight.Medium, maxLines = 1)
        "status" -> {
            // Badge colours are looked up from the status text, so they follow statusPembelian's
            // three labels.
            val rona = statusRona(nilai.teks)
            BadgeBox(
                nilai.teks, rona.ink,
                tooltip = when (nilai.teks) { "DELETED" -> "Nota ini sudah dihapus (bisa dipulihkan)"; "HUTANG" -> "Masih ada sisa hutang pada nota ini"; else -> "Nota sudah lunas" },
                rona = rona
            )
        }
        "tanggal", "jTempo" -> {
            // Blank dates show an em dash instead of being passed to the date formatter.
            val teks = if (nilai.teks.isBlank()) "—" else formatDateTimeString(nilai.teks)
            // Any non-blank due date is drawn in the error colour, whether or not it has passed;
            // tanggal is never red.
            val jatuhTempo = kolom.key == "jTempo" && nilai.teks.isNotBlank()
            Text(teks, color = if (jatuhTempo) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsGrid, maxLines = 1)
        }
        "metode", "noDo", "user" -> Text(nilai.teks.ifBlank { "—" }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsGrid, maxLines = 1)
        else -> {
            // This branch covers total, bayar, sisa and biaya; blank text becomes an em dash.
            val teks = nilai.teks.ifBlank { "—" }
            // Only the Total column is bold.
            val tebal = kolom.key == "total"
            // Sisa turns red only when it is positive; zero or null sisa uses the muted colour.
            val warna = when (kolom.key) {
                "sisa" -> if ((item.sisa ?: 0.0) > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                "total" -> MaterialTheme.colorScheme.onSurface
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            DesktopSelAngka(teks, tebal = tebal, warna = warna)
        }
    }
}

@Composable
private fun BarisAksiPembelian(
    item: BeliHeadModel,
    onEdit: ((BeliHeadModel) -> Unit)?,
    onDelete: ((BeliHeadModel) -> Unit)?,
    onUndelete: ((BeliHeadModel) -> Unit)?
) {
    // Deleted notes get only a restore button; others get edit and delete.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (item.isDeleted) {
            // If a callback is null the button still shows, but clicking it does nothing.
            CustomIconButton(Icons.Default.Restore, { onUndelete?.invoke(item) }, contentDescription = "Pulihkan nota", tint = MaterialTheme.colorScheme.primary, ctlH = DesktopMetrics.ctlHSm, tooltip = "Batalkan penghapusan nota ini")
        } else {
            CustomIconButton(Icons.Default.Edit, { onEdit?.invoke(item) }, contentDescription = "Edit nota", tint = MaterialTheme.colorScheme.secondary, ctlH = DesktopMetrics.ctlHSm, tooltip = "Ubah nota pembelian ini")
            CustomIconButton(Icons.Default.Delete, { onDelete?.invoke(item) }, contentDescription = "Hapus nota", tint = MaterialTheme.colorScheme.error, ctlH = DesktopMetrics.ctlHSm, tooltip = "Hapus nota pembelian ini (masih bisa dipulihkan)")
        }
    }
}

@Composable
private fun RincianPembelianDesktop(item: BeliHeadModel, expandedDetails: Map<String, List<BeliDetailModel>>) {
    // Same key rule as the grid's row key, so details stored under a row key are found here.
    val key = item.id.ifBlank { item.noTrx.orEmpty() }
    // A note with no entry yet gets an empty list rather than null.
    val details = expandedDetails[key].orEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = DesktopMetrics.cellPadX, top = 4.dp, end = DesktopMetrics.cellPadX, bottom = 6.dp)
    ) {
        // An empty list shows the loading text, so a note mapped to an empty list looks the same
        // as one not yet loaded.
        if (details.isEmpty()) {
            Text("Memuat rincian…", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsUi)
        } else {
            // Header rincian — sejajar dengan baris barang (lebar fraksi sama).
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(DesktopMetrics.rCtl))
                    .background(isianTegas(MaterialTheme.colorScheme.surfaceVariant))
                    .padding(horizontal = DesktopMetrics.cellPadX, vertical = 3.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Header weights 1.6, 0.5, 0.8, 0.7 and 0.9 must match the item-row weights below,
                // or the columns drift out of line.
                Text("Barang", modifier = Modifier.weight(1.6f), fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold)
                Text("Qty", modifier = Modifier.weight(0.5f), fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold)
                Text("HPP", modifier = Modifier.weight(0.8f), fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold)
                Text("Disc", modifier = Modifier.weight(0.7f), fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold)
                Text("Subtotal", modifier = Modifier.weight(0.9f), fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold)
            }
            // Konvensi subtotal nota ditentukan dari rincian (lihat konvensiSubTotalBeli).
            val konvensi = konvensiSubTotalBeli(details)
            // The convention is computed once from all lines and reused for every row's subtotal,
            // so all rows follow the same rule.
            details.forEach { d ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = DesktopMetrics.cellPadX, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1.6f)) {
                        Text(d.namaBarang.orEmpty(), fontSize = DesktopMetrics.fsUi, maxLines = 1)
                        // The code is followed by " · " and the second unit only when that unit is
                        // non-blank.
                        Text(d.kodeBarang.orEmpty() + (d.satuan2?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsLabel, maxLines = 1)
                    }
                    Text(formatNumber(d.qty), modifier = Modifier.weight(0.5f), fontSize = DesktopMetrics.fsUi, maxLines = 1)
                    Text(formatCurrency(d.hpp), modifier = Modifier.weight(0.8f), fontSize = DesktopMetrics.fsUi, maxLines = 1)
                    // A null or zero discount shows a dash instead of a zero amount.
                    Text((if ((d.subDiscount ?: 0.0) > 0) formatCurrency(d.subDiscount) else "—"), modifier = Modifier.weight(0.7f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsUi, maxLines = 1)
                    Text(formatCurrency(subTotalBrutoBeli(d, konvensi)), modifier = Modifier.weight(0.9f), fontSize = DesktopMetrics.fsUi, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Ringkasan nota — rumus terpusat (RingkasanNotaBeli).
        val ringkasan = ringkasanNotaBeli(item, details)
        RingkasanNota("Total Pembelian", ringkasan.totalBruto, tebal = true)
        // Item and final discounts appear only when positive.
        if (ringkasan.potonganItem > 0) RingkasanNota("Potongan Item", ringkasan.potonganItem)
        if (ringkasan.potonganAkhir > 0) RingkasanNota("Potongan Akhir", ringkasan.potonganAkhir)
        // Total Bayar is cash plus non-cash from the head, not a figure from the summary.
        RingkasanNota("Total Bayar", bayarPembelian(item))
        // The debt line and due date appear only while sisa is positive; the due date also needs a
        // non-blank value.
        if ((item.sisa ?: 0.0) > 0) {
            RingkasanNota("Sisa (Hutang)", item.sisa ?: 0.0, warna = MaterialTheme.colorScheme.error)
            val jtempo = item.jTempo?.takeIf { it.isNotBlank() }
            if (jtempo != null) Text("Jatuh Tempo: ${formatDateTimeString(jtempo)}", color = MaterialTheme.colorScheme.error, fontSize = DesktopMetrics.fsLabel)
        }
        // Acquisition cost is shown only when it is positive.
        if ((item.biayaPerolehan ?: 0.0) > 0) {
            RingkasanNota("Biaya Perolehan (ongkir dll)", item.biayaPerolehan ?: 0.0)
        }
    }
}

/**
 * Draws one summary line with the label on the left and the formatted amount on the right; tebal
 * makes the label semi-bold in the main colour and the amount bold.
 */
@Composable
private fun RingkasanNota(
    label: String,
    nilai: Double,
    tebal: Boolean = false,
    warna: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.onSurface
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = if (tebal) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsUi, fontWeight = if (tebal) FontWeight.SemiBold else FontWeight.Normal)
        Text(formatCurrency(nilai), color = warna, fontSize = DesktopMetrics.fsUi, fontWeight = if (tebal) FontWeight.Bold else FontWeight.Normal)
    }
}
