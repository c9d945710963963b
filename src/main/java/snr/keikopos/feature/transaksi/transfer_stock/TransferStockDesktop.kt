/*
 * Renders the desktop stock-transfer history as a data grid. The grid's state is built once from
 * the column specs and a row key, and the column layout is read from and written back to
 * AppSettingService under a fixed key. Every cell value comes from nilaiKolomTransferStock, which
 * feeds both the grid state and the SelTransferStock renderer. Expanding a row reports its noTrx
 * to the caller. The caller's historyDetails map, looked up by that same noTrx, supplies the child
 * rows: a missing entry shows a loading text until the caller fills it.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.data.AppSettingService
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber
import snr.keikopos.global.desktop.DataGridAlign
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.global.desktop.DataGridNilai
import snr.keikopos.global.desktop.DataGridState
import snr.keikopos.global.desktop.DataGridTipe
import snr.keikopos.global.desktop.DesktopDataGrid
import snr.keikopos.global.desktop.DesktopSelAngka
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel
import snr.keikopos.theme.statusRona

/**
 * Grid riwayat transfer stok Desktop memakai [DesktopDataGrid]; tata letak kolom
 * disimpan di setelan. Baris bisa dibuka untuk melihat rincian barang (anak).
 * Aksi: Cetak ulang · Edit/Hapus (`isDeleted == 1` → Pulihkan).
 */
@Composable
fun TransferStockDesktopGrid(
    daftar: List<TransferStockHeadModel>,
    historyDetails: Map<String, List<TransferStockDetailModel>>,
    onExpand: (String) -> Unit,
    onEdit: (TransferStockHeadModel) -> Unit,
    onDelete: (TransferStockHeadModel) -> Unit,
    onUndelete: (TransferStockHeadModel) -> Unit,
    onReprint: (TransferStockHeadModel) -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered so a single service instance both reads the saved layout when the state is
    // created and receives every later write.
    val simpanan = remember { AppSettingService() }
    // The encoded layout is stored under this key, so renaming it makes saved layouts stop being
    // found.
    val kunciTataLetak = "desktop_grid_layout_transfer_stock"
    // Each key must match a branch in nilaiKolomTransferStock and SelTransferStock; an unknown key
    // yields an empty value and falls to the numeric cell branch. The list is rebuilt on every
    // recomposition, but the remembered state only ever receives the first one.
    val kolom = listOf(
        DataGridColumn("status", "Status", 0.8f, DataGridAlign.TENGAH, DataGridTipe.BADGE, false),
        DataGridColumn("noTrx", "No. Transaksi", 1.4f, tipe = DataGridTipe.TEKS),
        DataGridColumn("tanggal", "Tanggal", 1.1f, tipe = DataGridTipe.TANGGAL),
        DataGridColumn("lokasiAsal", "Dari", 0.9f, DataGridAlign.TENGAH),
        DataGridColumn("lokasiTujuan", "Ke", 0.9f, DataGridAlign.TENGAH),
        DataGridColumn("totalItem", "Item", 0.7f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("total", "Qty", 0.9f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("keterangan", "Keterangan", 1.6f),
        DataGridColumn("user", "Oleh", 0.9f)
    )
    // Row key is the id, falling back to noTrx when the id is blank, e.g. id "" with noTrx
    // "TS-001" gives key "TS-001". The saved layout is applied only once, here, when the state is
    // first created.
    val state = remember {
        DataGridState<TransferStockHeadModel>(kolom, { item -> item.id.ifBlank { item.noTrx } }) { it, key ->
            nilaiKolomTransferStock(it, key)
        }.apply { applyTataLetak(simpanan.getItem(kunciTataLetak)) }
    }

    // Simpan tata letak kolom setiap kali berubah.
    val tataLetak = state.encodeTataLetak()
    // Restarts whenever the encoded layout string changes, so each layout change causes one write,
    // including a write of the freshly loaded layout on first composition; runCatching keeps a
    // storage failure from breaking the grid.
    LaunchedEffect(tataLetak) {
        runCatching { simpanan.setItem(kunciTataLetak, tataLetak) }
    }

    // onExpand forwards noTrx rather than the row key, because historyDetails is looked up by
    // noTrx in the detail slot below. totalItem and total are the two columns whose values carry a
    // raw number.
    DesktopDataGrid(
        state = state,
        daftar = daftar,
        modifier = modifier,
        horizontalScrollOnFlatRow = true,
        jumlahBaris = listOf("totalItem", "total"),
        judulKosong = "Belum ada riwayat transfer",
        descKosong = "Transfer stok yang disimpan akan muncul di sini beserta rincian barangnya.",
        onExpand = { onExpand(it.noTrx) },
        aksi = { item ->
            val terhapus = item.isDeleted == 1
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Reprint is offered for every row, whether deleted or active.
                CustomIconButton(
                    icon = Icons.Default.Print,
                    onClick = { onReprint(item) },
                    contentDescription = "Cetak Ulang",
                    containerColor = MaterialTheme.colorScheme.secondary,
                    size = DesktopMetrics.ctlHSm,
                    tooltip = "Cetak ulang bukti transfer stok ini"
                )
                // Only isDeleted == 1 counts as deleted and gets the Restore button; any other
                // value, including null or 0, is treated as active and gets Edit and Delete
                // instead.
                if (terhapus) {
                    CustomIconButton(
                        icon = Icons.Default.Restore,
                        onClick = { onUndelete(item) },
                        contentDescription = "Pulihkan",
                        containerColor = MaterialTheme.colorScheme.primary,
                        size = DesktopMetrics.ctlHSm,
                        tooltip = "Batalkan penghapusan — stok dikembalikan ke lokasi asal"
                    )
                } else {
                    CustomIconButton(
                        icon = Icons.Default.Edit,
                        onClick = { onEdit(item) },
                        contentDescription = "Edit",
                        containerColor = MaterialTheme.colorScheme.tertiary,
                        size = DesktopMetrics.ctlHSm,
                        tooltip = "Ubah transfer ini (barang & qty yang dipindah)"
                    )
                    CustomIconButton(
                        icon = Icons.Default.Delete,
                        onClick = { onDelete(item) },
                        contentDescription = "Hapus",
                        containerColor = MaterialTheme.colorScheme.error,
                        size = DesktopMetrics.ctlHSm,
                        tooltip = "Hapus transfer ini (masih bisa dipulihkan)"
                    )
                }
            }
        },
        detail = { item -> RincianTransferAnak(item, historyDetails[item.noTrx]) },
        sel = { item, kolomSpec -> SelTransferStock(nilaiKolomTransferStock(item, kolomSpec.key), item, kolomSpec) }
    )
}

/** Rincian barang sebuah transfer; `details == null` berarti detail masih dimuat. */
@Composable
private fun RincianTransferAnak(item: TransferStockHeadModel, details: List<TransferStockDetailModel>?) {
    // Child content shown under an expanded row, laid out with the same horizontal cell padding as
    // the grid.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DesktopMetrics.cellPadX, vertical = DesktopMetrics.chkGap)
    ) {
        // The null check must come before isEmpty: null means the details are still loading, while
        // an empty list means the transfer has no items.
        when {
            details == null -> Text("Memuat detail...", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsUi)
            details.isEmpty() -> Text("Tidak ada rincian barang pada transfer ini.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsUi)
            else -> {
                Text(
                    "Rincian barang — ${item.noTrx}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = DesktopMetrics.fsLabel,
                    fontWeight = FontWeight.SemiBold
                )
                details.forEach { d ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(DesktopMetrics.chkGap),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null code or name becomes an empty string, so a missing one leaves
                        // only the dash around the other.
                        Text(
                            "${d.kodeBarang ?: ""} — ${d.namaBarang ?: ""}",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = DesktopMetrics.fsUi,
                            maxLines = 1
                        )
                        // Batch/Exp hanya tampil bila terisi.
                        d.noBatch?.takeIf { it.isNotBlank() }?.let {
                            // A null or blank batch number produces no badge at all.
                            BadgeBox("Batch $it", MaterialTheme.colorScheme.outline, tooltip = "Nomor batch barang ini")
                        }
                        d.tglExpired?.takeIf { it.isNotBlank() }?.let {
                            // Only the first ten characters of the expiry value are shown, which
                            // drops any trailing time part when the value is in date-time form.
                            BadgeBox("Exp ${it.take(10)}", MaterialTheme.colorScheme.outline, tooltip = "Tanggal kedaluwarsa batch ini")
                        }
                        Spacer(Modifier.width(DesktopMetrics.chkGap))
                        // trim removes the trailing space left when satuan is null, so the
                        // quantity stands alone.
                        DesktopSelAngka("${formatNumber(d.qty)} ${d.satuan ?: ""}".trim(), alignKanan = true)
                    }
                }
            }
        }
    }
}

/** Isi satu sel grid sesuai kolomnya. */
@Composable
private fun SelTransferStock(nilai: DataGridNilai, item: TransferStockHeadModel, kolom: DataGridColumn) {
    // The deleted flag uses the same isDeleted == 1 rule as the action buttons.
    val terhapus = item.isDeleted == 1
    // Blank text shows as a dash in the plain-text columns. The tanggal branch tests the raw text
    // itself, so formatDateTimeString only ever receives non-blank input.
    val teks = nilai.teks.ifBlank { "—" }
    when (kolom.key) {
        "status" -> {
            // nilai.teks here is "DELETED" or "AKTIF", as set by nilaiKolomTransferStock, and it
            // picks the badge colours.
            val rona = statusRona(nilai.teks)
            BadgeBox(
                nilai.teks,
                rona.ink,
                tooltip = if (terhapus) "Transfer ini sudah dihapus (bisa dipulihkan) — stoknya sudah kembali ke lokasi asal" else "Transfer aktif",
                rona = rona
            )
        }
        "noTrx" -> Text(teks, color = if (terhapus) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, fontSize = DesktopMetrics.fsGrid, fontWeight = FontWeight.SemiBold)
        "tanggal" -> Text(if (nilai.teks.isBlank()) "—" else formatDateTimeString(nilai.teks), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsGrid, maxLines = 1)
        "lokasiAsal", "lokasiTujuan" -> Text(teks, color = MaterialTheme.colorScheme.onSurface, fontSize = DesktopMetrics.fsGrid, fontWeight = FontWeight.Medium, maxLines = 1)
        "user", "keterangan" -> Text(teks, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsGrid, maxLines = 1)
        else -> DesktopSelAngka(teks, alignKanan = kolom.key == "total", warna = MaterialTheme.colorScheme.onSurface)
    }
}

/**
 * Single source of cell values for both sorting state and rendering. Null strings become "", and
 * the numeric columns carry formatted text plus a raw double. A null totalItem becomes 0.0, giving
 * the text formatNumber(0.0) and the number 0.0. A null total also gives the number 0.0, while its
 * text comes from formatNumber(item.total). Any other key returns an empty value.
 */
private fun nilaiKolomTransferStock(item: TransferStockHeadModel, key: String): DataGridNilai = when (key) {
    "status" -> DataGridNilai(if (item.isDeleted == 1) "DELETED" else "AKTIF")
    "noTrx" -> DataGridNilai(item.noTrx)
    "tanggal" -> DataGridNilai(item.tanggal ?: "")
    "lokasiAsal" -> DataGridNilai(item.lokasiAsal ?: "")
    "lokasiTujuan" -> DataGridNilai(item.lokasiTujuan ?: "")
    "totalItem" -> DataGridNilai(formatNumber(item.totalItem?.toDouble() ?: 0.0), item.totalItem?.toDouble() ?: 0.0)
    "total" -> DataGridNilai(formatNumber(item.total), item.total ?: 0.0)
    "user" -> DataGridNilai(item.userId ?: "")
    "keterangan" -> DataGridNilai(item.keterangan ?: "")
    else -> DataGridNilai("")
}
