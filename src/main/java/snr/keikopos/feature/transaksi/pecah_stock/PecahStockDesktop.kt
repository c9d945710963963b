/*
 * Shows the stock-split history as a desktop data grid, where each header row lists status,
 * number, date, location, totals and note, and expanding a row lists its source and result items.
 * The grid function builds the columns and a remembered DataGridState whose cell values come from
 * pecahStockNilai. SelPecahStock draws each cell from that same function, so the text shown and
 * the value used for totals share one source. Column layout is loaded from AppSettingService once,
 * when the state is created, and written back whenever its encoded form changes.
 */
package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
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
import snr.keikopos.models.PecahStockDetailModel
import snr.keikopos.models.PecahStockHeadModel
import snr.keikopos.theme.StatusRona
import snr.keikopos.theme.statusRona

/**
 * Grid riwayat **Pecah Stok**: baris induk = header dokumen pecah stok, baris anak = rincian
 * **barang sumber & hasil** (jenis SUMBER/HASIL) beserta qty-nya. Tata letak kolom disimpan sebagai
 * teks terenkode di pengaturan aplikasi.
 */
@Composable
fun PecahStockDesktopGrid(
    daftar: List<PecahStockHeadModel>,
    historyDetails: Map<String, List<PecahStockDetailModel>>,
    onExpand: (String) -> Unit,
    onDelete: (PecahStockHeadModel) -> Unit,
    onUndelete: (PecahStockHeadModel) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so every recomposition reads and writes settings through the same service
    // instance.
    val service = remember { AppSettingService() }
    // Storage key for the saved layout; renaming it drops every user's stored layout, because the
    // old entry is no longer read.
    val kunciTataLetak = "desktop_grid_layout_pecah_stock"
    // This list is rebuilt on every recomposition, but only the first copy reaches the remembered
    // state. Edits here therefore need a fresh state to take effect. The "user" column starts
    // hidden through tampil = false.
    val kolom = listOf(
        DataGridColumn("status", "Status", lebar = 0.8f, align = DataGridAlign.TENGAH, tipe = DataGridTipe.BADGE, false),
        DataGridColumn("noTrx", "No. Transaksi", lebar = 1.4f, tipe = DataGridTipe.TEKS),
        DataGridColumn("tanggal", "Tanggal", lebar = 1.1f, tipe = DataGridTipe.TANGGAL),
        DataGridColumn("lokasi", "Lokasi", lebar = 0.8f, align = DataGridAlign.TENGAH),
        DataGridColumn("totalItem", "Item", lebar = 0.7f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("totalNilai", "Nilai", lebar = 1.1f, align = DataGridAlign.AKHIR, tipe = DataGridTipe.ANGKA),
        DataGridColumn("keterangan", "Keterangan", lebar = 1.6f),
        DataGridColumn("user", "Oleh", lebar = 0.9f, tampil = false),
    )
    // Remembered with no keys, so the saved layout is applied exactly once, at creation. The row
    // id falls back to noTrx when id is blank. For example, id "" with noTrx "PS-001" gives the
    // row id "PS-001".
    val state = remember {
        DataGridState<PecahStockHeadModel>(
            kolom = kolom,
            idBaris = { it.id.ifBlank { it.noTrx } },
            nilaiSel = { item, key -> pecahStockNilai(item, key) },
        ).apply { applyTataLetak(service.getItem(kunciTataLetak)) }
    }
    // The effect restarts only when the encoded string differs from the previous composition's
    // value, so an unchanged layout is not rewritten. runCatching swallows a failed write so the
    // grid keeps rendering.
    val tataLetak = state.encodeTataLetak()
    LaunchedEffect(tataLetak) {
        runCatching { service.setItem(kunciTataLetak, tataLetak) }
    }
    // Summary totals cover only totalItem and totalNilai. Row clicks pass noTrx, and the child
    // rows look up historyDetails by noTrx, so the caller must key that map by transaction number,
    // not by id.
    DesktopDataGrid(
        state = state,
        daftar = daftar,
        modifier = modifier,
        punyaRingkasan = true,
        kolomTotal = listOf("totalItem", "totalNilai"),
        punyaKopiTeks = false,
        judulKosong = "Belum ada riwayat pecah stok",
        deskripsiKosong = "Dokumen pecah stok yang disimpan akan muncul di sini beserta barang sumber & hasilnya.",
        onRowClick = { onExpand(it.noTrx) },
        kolomAksi = { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only an exact isDeleted of 1 offers restore; every other value offers delete.
                if (item.isDeleted == 1) {
                    CustomIconButton(
                        imageVector = Icons.Default.Restore,
                        onClick = { onUndelete(item) },
                        contentDescription = "Pulihkan",
                        tint = MaterialTheme.colorScheme.primary,
                        size = DesktopMetrics.ctlHSm,
                        tooltip = "Pulihkan dokumen ini — stok sumber & hasil dikembalikan seperti semula",
                    )
                } else {
                    CustomIconButton(
                        imageVector = Icons.Default.Delete,
                        onClick = { onDelete(item) },
                        contentDescription = "Hapus",
                        tint = MaterialTheme.colorScheme.error,
                        size = DesktopMetrics.ctlHSm,
                        tooltip = "Hapus dokumen pecah stok ini (masih bisa dipulihkan)",
                    )
                }
            }
        },
        rincianAnak = { item -> RincianPecahAnak(item, historyDetails[item.noTrx]) },
        slotSel = { item, k -> SelPecahStock(pecahStockNilai(item, k.key), item, k) },
    )
}

/**
 * Baris anak dokumen pecah stok: daftar barang sumber (stok dikurangi) & barang hasil (stok ditambah)
 * beserta qty-nya.
 */
@Composable
private fun RincianPecahAnak(
    item: PecahStockHeadModel,
    details: List<PecahStockDetailModel>?,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DesktopMetrics.cellPadX, vertical = DesktopMetrics.chkGap),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Null and empty mean different things here. Null means the map has no entry yet for this
        // noTrx, so it shows a loading text. An empty list means the details were loaded but
        // contain no items.
        when {
            details == null -> Text(
                "Memuat detail...",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = DesktopMetrics.fsUi,
            )
            details.isEmpty() -> Text(
                "Tidak ada rincian barang pada dokumen ini.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = DesktopMetrics.fsUi,
            )
            else -> {
                Text(
                    "Barang sumber & hasil — ${item.noTrx}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = DesktopMetrics.fsLabel,
                    fontWeight = FontWeight.SemiBold,
                )
                // Items are drawn in the list's order, with no grouping of sources before results.
                details.forEach { d ->
                    val sumber = d.jenis == "SUMBER"
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(DesktopMetrics.chkGap),
                    ) {
                        // Source items get a minus badge in the error colour, and result items get
                        // a plus badge in the tertiary colour.
                        BadgeBox(
                            text = if (sumber) "[−]" else "[+]",
                            warna = if (sumber) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary,
                            tooltip = if (sumber) "Barang sumber — stoknya dikurangi" else "Barang hasil — stoknya ditambah",
                        )
                        // Missing code or name becomes empty text. For example, a null code with
                        // name "Gula 1kg" shows " — Gula 1kg".
                        Text(
                            "${d.kodeBarang ?: ""} — ${d.namaBarang ?: ""}",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = DesktopMetrics.fsUi,
                            maxLines = 1,
                        )
                        Spacer(Modifier.width(DesktopMetrics.chkGap))
                        // trim drops the trailing space left by a null unit. For example, qty 5
                        // with satuan null gives "5 " and then "5"; with satuan "pcs" it gives "5
                        // pcs".
                        DesktopSelAngka(("${formatNumber(d.qty)} ${d.satuan ?: ""}").trim(), tumbler = true)
                    }
                }
            }
        }
    }
}

/**
 * Draws one header cell from its DataGridNilai and shows a dash for any blank text. A deleted
 * document shows its number in the error colour. Keys without their own branch, which here means
 * totalItem and totalNilai, fall to the numeric cell, and only totalNilai uses the tumbler style.
 */
@Composable
private fun SelPecahStock(
    nilai: DataGridNilai,
    item: PecahStockHeadModel,
    kolom: DataGridColumn,
) {
    val terhapus = item.isDeleted == 1
    when (kolom.key) {
        "noTrx" -> Text(
            if (nilai.teks.isBlank()) "—" else nilai.teks,
            color = if (terhapus) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            fontSize = DesktopMetrics.fsGrid,
            fontWeight = FontWeight.SemiBold,
        )
        "tanggal" -> Text(
            if (nilai.teks.isBlank()) "—" else formatDateTimeString(nilai.teks),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsGrid,
            maxLines = 1,
        )
        "lokasi" -> Text(
            if (nilai.teks.isBlank()) "—" else nilai.teks,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = DesktopMetrics.fsGrid,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        "user", "keterangan" -> Text(
            if (nilai.teks.isBlank()) "—" else nilai.teks,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsGrid,
            maxLines = 1,
        )
        "status" -> {
            // The badge colours come from the status text itself, so they follow the "DELETED" and
            // "AKTIF" strings produced by pecahStockNilai.
            val rona = statusRona(nilai.teks)
            BadgeBox(
                text = nilai.teks,
                warna = rona.ink,
                rona = rona,
                tooltip = if (terhapus)
                    "Dokumen ini sudah dihapus (bisa dipulihkan) — stok sumber & hasilnya sudah dibalik"
                else "Dokumen aktif",
            )
        }
        else -> DesktopSelAngka(
            teks = if (nilai.teks.isBlank()) "—" else nilai.teks,
            tumbler = kolom.key == "totalNilai",
            warna = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * Maps a column key to its cell value, used both for display and for the grid's own handling.
 * Numeric columns also carry a raw number, with null treated as 0.0. For example, a null totalItem
 * yields the text of formatNumber(0.0) and the value 0.0. Status becomes "DELETED" only when
 * isDeleted is 1, and an unknown key yields empty text.
 */
private fun pecahStockNilai(item: PecahStockHeadModel, key: String): DataGridNilai = when (key) {
    "noTrx" -> DataGridNilai(item.noTrx)
    "tanggal" -> DataGridNilai(item.tanggal.orEmpty())
    "lokasi" -> DataGridNilai(item.lokasi.orEmpty())
    "totalItem" -> DataGridNilai(formatNumber(item.totalItem?.toDouble() ?: 0.0), item.totalItem?.toDouble() ?: 0.0)
    "totalNilai" -> DataGridNilai(formatNumber(item.totalNilai), item.totalNilai ?: 0.0)
    "keterangan" -> DataGridNilai(item.keterangan.orEmpty())
    "user" -> DataGridNilai(item.userId.orEmpty())
    "status" -> DataGridNilai(if (item.isDeleted == 1) "DELETED" else "AKTIF")
    else -> DataGridNilai("")
}
