/*
 * Shows sales invoice history as a desktop data grid, with action buttons on each row, expandable
 * item rows and a payment summary. PenjualanHistoryDesktopGrid builds one DataGridState from
 * kolomPenjualan and nilaiPenjualan. It restores and saves the column layout through
 * AppSettingService under a fixed key. When the caller passes a page, it also copies that page
 * index and page size into the state. SelPenjualan draws each cell from the same values the grid
 * uses, and RincianPenjualanDesktop and RingkasanPenjualan draw an expanded invoice from
 * expandedDetails. The action buttons map the clicked row back to its position in historyList
 * through idxAsli, so the callbacks receive indices into that list.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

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
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.data.AppSettingService
import snr.keikopos.feature.transaksi.penjualan.labelCaraBayarNota
import snr.keikopos.feature.transaksi.penjualan.logic.NotaPembayaran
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
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.theme.isianTegas
import snr.keikopos.theme.statusRona

/**
 * Tampilan desktop untuk daftar riwayat penjualan, disusun dari komponen bersama [DesktopDataGrid].
 * Tata letak kolom disimpan lewat [AppSettingService]. Klik dua kali sebuah faktur membuka
 * rincian itemnya. Kolom aksi (Cetak/Ubah/Hapus/Pulihkan) tetap tersambung ke indeks faktur asli
 * di daftar penuh.
 *
 * Pagination: jika [halamanLuar] dilewatkan (paginasi di server), grid memakai [totalLuar] sebagai
 * jumlah data seluruhnya dan halaman dikontrol luar lewat [onHalaman]/[onPerHalaman].
 */
@Composable
fun PenjualanHistoryDesktopGrid(
    historyList: List<JualHeadModel>,
    daftar: List<JualHeadModel>,
    expandedDetails: Map<String, List<JualDetailModel>>,
    onExpand: (String) -> Unit,
    modifier: Modifier = Modifier,
    onEdit: ((Int) -> Unit)? = null,
    onDelete: ((Int) -> Unit)? = null,
    onUndelete: ((Int) -> Unit)? = null,
    onReprint: ((Int) -> Unit)? = null,
    // Paginasi dikendalikan luar (server-side): bila halamanLuar diisi, [totalLuar] dipakai sebagai
    // jumlah data seluruhnya, sedangkan indeks/ukuran halamannya dikendalikan pemanggil.
    halamanLuar: Int? = null,
    totalLuar: Int = 0,
    perHalamanLuar: Int = 0,
    onHalaman: ((Int) -> Unit)? = null,
    onPerHalaman: ((Int) -> Unit)? = null,
) {
    // Remembered so that one service instance serves both the initial layout read and every later
    // save across recompositions.
    val simpanan = remember { AppSettingService() }
    // Layouts are read and written under this key, so changing the string leaves any previously
    // saved layout unread.
    val kunciTataLetak = "desktop_grid_layout_penjualan"
    // The state is created once, and the saved layout is applied only at that point; later changes
    // to the stored setting are not re-read while this composable stays in the composition.
    val state = remember {
        // Row identity uses the invoice id and falls back to noTrx when the id is blank, for
        // example id "" with noTrx "J001" gives the key "J001".
        DataGridState<JualHeadModel>(
            kolom = kolomPenjualan(),
            keyOf = { it.id.ifBlank { it.noTrx } },
            nilaiOf = { j, key -> nilaiPenjualan(j, key) },
        ).apply { applyTataLetak(simpanan.getItem(kunciTataLetak)) }
    }
    // Re-encoded on every recomposition. The effect below restarts only when this string changes,
    // so a save happens on first composition and after each real layout change, such as resizing,
    // hiding or reordering a column.
    val tataLetak = state.encodeTataLetak()
    // runCatching swallows a failed write, so a storage error does not end the effect's coroutine
    // with an exception.
    LaunchedEffect(tataLetak) { runCatching { simpanan.setItem(kunciTataLetak, tataLetak) } }
    // Menerapkan halaman dan ukuran halaman yang dikontrol luar ke state grid ini.
    if (halamanLuar != null && perHalamanLuar > 0) {
        // Runs only when halamanLuar is non-null and perHalamanLuar is positive, so the default
        // perHalamanLuar of 0 leaves paging to the grid. It re-runs whenever the page, the page
        // size or the total changes.
        LaunchedEffect(halamanLuar, perHalamanLuar, totalLuar) {
            // The page size is set before moving, so the move to halamanLuar is made under the new
            // size, with totalLuar passed as the record count.
            state.setBarisPerHalaman(perHalamanLuar); state.pindahKeHalaman(halamanLuar, totalLuar)
        }
    }
    // The total, sisa and bayar columns are listed for the footer sums. totalServer gets totalLuar
    // only under external paging and null otherwise. A double click passes the invoice id to
    // onExpand, which is the same key RincianPenjualanDesktop later looks up in expandedDetails.
    DesktopDataGrid(
        state = state,
        daftar = daftar,
        modifier = modifier,
        tampilJumlah = true,
        kolomJumlah = listOf("total", "sisa", "bayar"),
        totalServer = if (halamanLuar != null) totalLuar else null,
        onHalaman = onHalaman,
        onPerHalaman = onPerHalaman,
        kosongJudul = "Belum ada data penjualan",
        kosongSarana = "Faktur yang disimpan akan muncul di sini, lengkap dengan status lunas/piutangnya.",
        onKlikDua = { onExpand(it.id) },
        selAksi = { jual ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A deleted invoice gets only the Restore button. The other buttons appear only
                // for invoices that are not deleted, and each one only when its callback is
                // non-null.
                if (jual.isDeleted == 1) {
                    // Restore is drawn even when onUndelete is null, and clicking it then invokes
                    // nothing.
                    CustomIconButton(
                        Icons.Default.Restore,
                        onClick = { idxAsli(historyList, jual).takeIf { it >= 0 }?.let { onUndelete?.invoke(it) } },
                        label = "Pulihkan", warna = MaterialTheme.colorScheme.primary, ukuran = DesktopMetrics.ctlHSm,
                        sarana = "Batalkan penghapusan faktur ini",
                    )
                } else {
                    // The index lookup happens at click time against historyList, not against the
                    // displayed daftar. A result of -1 is dropped by takeIf, so no callback runs
                    // for a row that is not found.
                    onReprint?.let {
                        CustomIconButton(
                            Icons.Default.Print,
                            onClick = { idxAsli(historyList, jual).takeIf { it >= 0 }?.let(it) },
                            label = "Cetak", warna = MaterialTheme.colorScheme.secondary, ukuran = DesktopMetrics.ctlHSm,
                            sarana = "Cetak ulang nota faktur ini",
                        )
                    }
                    // let(it) passes the callback itself as the let block, so the found index goes
                    // straight into onEdit. Reprint and Delete use the same pattern.
                    onEdit?.let {
                        CustomIconButton(
                            Icons.Default.Edit,
                            onClick = { idxAsli(historyList, jual).takeIf { it >= 0 }?.let(it) },
                            label = "Edit", warna = MaterialTheme.colorScheme.tertiary, ukuran = DesktopMetrics.ctlHSm,
                            sarana = "Ubah faktur ini",
                        )
                    }
                    // The tooltip says the invoice can still be restored, which matches the
                    // Restore branch that deleted rows get above.
                    onDelete?.let {
                        CustomIconButton(
                            Icons.Default.Delete,
                            onClick = { idxAsli(historyList, jual).takeIf { it >= 0 }?.let(it) },
                            label = "Hapus", warna = MaterialTheme.colorScheme.error, ukuran = DesktopMetrics.ctlHSm,
                            sarana = "Hapus faktur ini (masih bisa dipulihkan)",
                        )
                    }
                }
            }
        },
        rincian = { jual ->
            RincianPenjualanDesktop(jual, expandedDetails[jual.id] ?: emptyList())
        },
        sel = { jual, kolom -> SelPenjualan(jual, kolom) },
    )
}

/**
 * Each key here must match a branch in nilaiPenjualan. Keys without a branch fall to its else
 * branch and show blank. Columns marked terlihat = false start hidden until the saved layout or
 * the user shows them, and status is the only column marked not sortable.
 */
private fun kolomPenjualan(): List<DataGridColumn> = listOf(
    DataGridColumn("noTrx", "No. Faktur", bobot = 1.4f, tipe = DataGridTipe.TEKS),
    DataGridColumn("tanggal", "Tanggal", bobot = 1.1f, tipe = DataGridTipe.TANGGAL),
    DataGridColumn("customer", "Customer", bobot = 1.5f),
    DataGridColumn("noOrder", "No. SO", bobot = 1f),
    DataGridColumn("total", "Total", bobot = 1f, rata = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
    DataGridColumn("bayar", "Bayar", bobot = 1f, rata = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
    DataGridColumn("sisa", "Sisa", bobot = 0.9f, rata = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
    DataGridColumn("status", "Status", bobot = 0.9f, rata = DataGridAlign.TENGAH, tipe = DataGridTipe.BADGE, bisaUrut = false),
    DataGridColumn("jTempo", "Jatuh Tempo", bobot = 1.1f, tipe = DataGridTipe.TANGGAL, terlihat = false),
    DataGridColumn("metode", "Metode", bobot = 1f, terlihat = false),
    DataGridColumn("charge", "Biaya Lain", bobot = 1f, rata = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, terlihat = false),
    DataGridColumn("discAkhir", "Diskon Akhir", bobot = 1f, rata = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA, terlihat = false),
    DataGridColumn("user", "Kasir", bobot = 0.9f, terlihat = false),
)

/** Status faktur (DELETED/PIUTANG/LUNAS) untuk kolom status dan badge-nya. */
private fun statusPenjualan(jual: JualHeadModel): String = when {
    // Deletion is checked first, so a deleted invoice that still has an outstanding balance shows
    // DELETED, not PIUTANG.
    jual.isDeleted == 1 -> "DELETED"
    // PIUTANG results from either condition alone. For example, lunas = true with sisa = 5000
    // gives PIUTANG, while lunas = null with sisa = null counts as 0 and gives LUNAS.
    jual.lunas == false || (jual.sisa ?: 0.0) > 0.0 -> "PIUTANG"
    else -> "LUNAS"
}

/**
 * Gives each column its display text and, for the amount columns, also the raw number. For
 * example, a null total yields the text formatNumber(0.0) and the number 0.0. A missing customer
 * shows as "UMUM", and an unknown key yields an empty value.
 */
private fun nilaiPenjualan(jual: JualHeadModel, key: String): DataGridNilai = when (key) {
    "noTrx" -> DataGridNilai(jual.noTrx)
    "customer" -> DataGridNilai(jual.namaCustomer ?: "UMUM")
    "tanggal" -> DataGridNilai(jual.tanggal ?: "")
    "noOrder" -> DataGridNilai(jual.noOrder ?: "")
    "total" -> DataGridNilai(formatNumber(jual.total ?: 0.0), jual.total ?: 0.0)
    "bayar" -> DataGridNilai(formatNumber(jual.bayar ?: 0.0), jual.bayar ?: 0.0)
    "sisa" -> DataGridNilai(formatNumber(jual.sisa ?: 0.0), jual.sisa ?: 0.0)
    "status" -> DataGridNilai(statusPenjualan(jual))
    "jTempo" -> DataGridNilai(jual.jTempo ?: "")
    "metode" -> DataGridNilai(labelCaraBayarNota(jual.metodeBayar, jual.bayar, jual.nonTunai, jual.pointPay) ?: "")
    "charge" -> DataGridNilai(formatNumber(jual.charge ?: 0.0), jual.charge ?: 0.0)
    "discAkhir" -> DataGridNilai(formatNumber(jual.discAkhir ?: 0.0), jual.discAkhir ?: 0.0)
    "user" -> DataGridNilai(jual.userId ?: "")
    else -> DataGridNilai("")
}

@Composable
internal fun SelPenjualan(item: JualHeadModel, kolom: DataGridColumn) {
    // The cell reuses nilaiPenjualan, so the displayed text matches the values the grid works with
    // for that column.
    val nilai = nilaiPenjualan(item, kolom.key)
    when (kolom.key) {
        "status" -> {
            // The badge colours come from statusRona applied to the status text. The tooltip's
            // else branch covers LUNAS and any other text.
            val rona = statusRona(nilai.teks)
            BadgeBox(
                text = nilai.teks,
                accent = rona.ink,
                sarana = when (nilai.teks) {
                    "DELETED" -> "Faktur ini sudah dihapus (bisa dipulihkan)"
                    "PIUTANG" -> "Masih ada sisa tagihan pada faktur ini"
                    else -> "Faktur sudah lunas"
                },
                rona = rona,
            )
        }
        "total" -> DesktopSelAngka(
            nilai.teks.ifBlank { "—" },
            tebal = true,
            warna = MaterialTheme.colorScheme.onSurface,
        )
        "sisa" -> DesktopSelAngka(
            nilai.teks.ifBlank { "—" },
            tebal = false,
            warna = if ((item.sisa ?: 0.0) > 0.0) {
                // The balance turns the error colour only when it is positive, so zero, null and
                // negative balances stay muted.
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        "bayar" -> DesktopSelAngka(nilai.teks.ifBlank { "—" }, tebal = false, warna = MaterialTheme.colorScheme.onSurfaceVariant)
        "tanggal", "jTempo" -> {
            // Blank dates show a dash. Any other value passes through formatDateTimeString.
            val teks = if (nilai.teks.isBlank()) "—" else formatDateTimeString(nilai.teks)
            // Any non-blank due date is coloured as an error, whether or not that date has passed,
            // while a blank one stays muted.
            val warna = if (kolom.key == "jTempo" && nilai.teks.isNotBlank()) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
            // maxLines = 1 keeps date cells on one line, like the other text cells.
            Text(teks, fontSize = DesktopMetrics.fsGrid, color = warna, maxLines = 1)
        }
        "noTrx" -> Text(
            nilai.teks,
            fontSize = DesktopMetrics.fsGrid,
            color = if (item.isDeleted == 1) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
        )
        "customer" -> Text(
            nilai.teks, fontSize = DesktopMetrics.fsGrid, maxLines = 1,
            color = if (item.isDeleted == 1) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
        )
        "metode", "user", "noOrder" -> Text(
            nilai.teks.ifBlank { "—" }, fontSize = DesktopMetrics.fsGrid, maxLines = 1,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        else -> DesktopSelAngka(nilai.teks.ifBlank { "—" }, tebal = false, warna = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Rincian item dan ringkasan pembayaran sebuah faktur yang diperluas di dalam baris grid.
 */
@Composable
private fun RincianPenjualanDesktop(item: JualHeadModel, details: List<JualDetailModel>) {
    // A missing map entry arrives here as an empty list, so an invoice whose detail list is empty
    // also shows the loading text. The payment summary below is drawn in both cases.
    Column(modifier = Modifier.fillMaxWidth().padding(start = DesktopMetrics.cellPadX, top = 4.dp, end = DesktopMetrics.cellPadX, bottom = 6.dp)) {
        if (details.isEmpty()) {
            Text("Memuat rincian…", fontSize = DesktopMetrics.fsUi, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // The header weights 1.6, 0.5, 0.9, 0.7 and 0.9 must stay equal to the item row
            // weights below, or the header and data columns will not line up.
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(DesktopMetrics.rCtl))
                    .background(isianTegas(MaterialTheme.colorScheme.surfaceVariant))
                    .padding(horizontal = DesktopMetrics.cellPadX, vertical = 3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text("Barang", modifier = Modifier.weight(1.6f), fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold)
                Text("Qty", modifier = Modifier.weight(0.5f), fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold)
                Text("Harga", modifier = Modifier.weight(0.9f), fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold)
                Text("Disc", modifier = Modifier.weight(0.7f), fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold)
                Text("Subtotal", modifier = Modifier.weight(0.9f), fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.SemiBold)
            }
            // Each item row is a Column with the name over the code and unit, followed by
            // quantity, price, discount and subtotal.
            details.forEach { d ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = DesktopMetrics.cellPadX, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1.6f)) {
                        Text(d.namaBarang ?: "", fontSize = DesktopMetrics.fsUi, maxLines = 1)
                        // The unit is appended only when it is non-blank. For example, code "B01"
                        // with unit "PCS" gives "B01 · PCS", and with a null unit gives "B01".
                        Text(
                            "${d.kodeBarang ?: ""}" + (d.satuan?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                            fontSize = DesktopMetrics.fsLabel, maxLines = 1, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Text(formatNumber(d.qty), Modifier.weight(0.5f), fontSize = DesktopMetrics.fsUi, maxLines = 1)
                    Text(formatCurrency(d.harga), Modifier.weight(0.9f), fontSize = DesktopMetrics.fsUi, maxLines = 1)
                    // A null or zero discount shows a dash, and a positive one is formatted as
                    // currency.
                    Text(
                        if ((d.subDiscount ?: 0.0) > 0) formatCurrency(d.subDiscount) else "—",
                        Modifier.weight(0.7f), fontSize = DesktopMetrics.fsUi, maxLines = 1,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(formatCurrency(d.subTotal), Modifier.weight(0.9f), fontSize = DesktopMetrics.fsUi, maxLines = 1, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // Everything from here on draws for every expanded invoice, whether its item list is
        // loaded or not.
        Spacer(Modifier.height(4.dp))
        // Tunai yang masuk laci dihitung dari bayar, non-tunai, point, dan kembalian seperti pada nota.
        val tunaiNota = NotaPembayaran.tunaiMasukLaci(item.bayar, item.nonTunai, item.pointPay, item.change)
        // The transaction total is the only line always shown. Each line after it appears only
        // when its amount is positive, with a null amount counting as 0.
        RingkasanPenjualan("Total Transaksi", item.total ?: 0.0, tebal = true)
        if ((item.discAkhir ?: 0.0) > 0) RingkasanPenjualan("Potongan Akhir", item.discAkhir ?: 0.0)
        if ((item.charge ?: 0.0) > 0) RingkasanPenjualan("Biaya Lain-lain", item.charge ?: 0.0)
        // Uses the cash amount computed by NotaPembayaran.tunaiMasukLaci from the four payment
        // fields, not item.bayar directly.
        if (tunaiNota > 0) RingkasanPenjualan("Tunai", tunaiNota)
        if ((item.nonTunai ?: 0.0) > 0) RingkasanPenjualan("Kartu/Non-Tunai", item.nonTunai ?: 0.0)
        if ((item.pointPay ?: 0.0) > 0) RingkasanPenjualan("Bayar Pakai Point", item.pointPay ?: 0.0)
        if ((item.pointGet ?: 0.0) > 0) RingkasanPenjualan("Point Didapat", item.pointGet ?: 0.0)
        if ((item.change ?: 0.0) > 0) RingkasanPenjualan("Kembali", item.change ?: 0.0)
        // This is the same receivable condition used by statusPenjualan, but without the deletion
        // check, so a deleted invoice with a balance still shows this line.
        if ((item.sisa ?: 0.0) > 0 || item.lunas == false) {
            RingkasanPenjualan("Sisa (Piutang)", item.sisa ?: 0.0, warna = MaterialTheme.colorScheme.error)
            // The due date line appears only when jTempo is non-blank, and only inside the
            // receivable block.
            item.jTempo?.takeIf { it.isNotBlank() }?.let {
                Text(
                    "Jatuh Tempo: ${formatDateTimeString(it)}",
                    fontSize = DesktopMetrics.fsLabel,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

/**
 * Places the label on the left and the amount on the right with SpaceBetween. tebal both darkens
 * and bolds the label and bolds the amount, while warna colours only the amount.
 */
@Composable
private fun RingkasanPenjualan(label: String, nilai: Double, tebal: Boolean = false, warna: Color = MaterialTheme.colorScheme.onSurface) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(
            label, fontSize = DesktopMetrics.fsUi,
            color = if (tebal) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (tebal) FontWeight.SemiBold else FontWeight.Normal,
        )
        Text(
            formatCurrency(nilai), fontSize = DesktopMetrics.fsUi,
            color = warna, fontWeight = if (tebal) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Matches by id alone and returns the first match. It returns -1 when no invoice in historyList
 * has that id, which every caller treats as no action.
 */
private fun idxAsli(historyList: List<JualHeadModel>, jual: JualHeadModel): Int =
    historyList.indexOfFirst { it.id == jual.id }
