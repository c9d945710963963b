/*
 * Renders the stock opname history as a desktop data grid, with a delete or restore action on each
 * row. Column definitions and the local nilai extractor feed a DataGridState that is created once.
 * Its column layout is read from app settings at creation and written back whenever its encoded
 * form changes. When paging is driven from outside, an effect pushes the page size and page number
 * into the grid. Each cell is drawn by SelStockOpname, which picks styling by column key and by
 * whether the row is deleted.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.foundation.layout.Row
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
import snr.keikopos.models.StockOpnameModel
import snr.keikopos.theme.statusRona

/**
 * Tabel histori stock opname versi desktop — memakai [DesktopDataGrid].
 *
 * Tata letak kolom disimpan di pengaturan aplikasi. Opname yang sudah dihapus punya aksi Pulihkan,
 * yang aktif punya aksi Hapus.
 */
@Composable
fun StockOpnameDesktopGrid(
    daftar: List<StockOpnameModel>,
    onDelete: (StockOpnameModel) -> Unit,
    onUndelete: (StockOpnameModel) -> Unit,
    modifier: Modifier = Modifier,
    /** Pagination dari server. `null` = pakai pagination bawaan grid. */
    halamanLuar: Int? = null,
    totalLuar: Int = 0,
    perHalamanLuar: Int = 0,
    onHalaman: ((Int) -> Unit)? = null,
    onPerHalaman: ((Int) -> Unit)? = null
) {
    // The same settings instance is kept across recompositions. kunciTataLetak is the one key used
    // both to restore and to save the layout.
    val storage = remember { AppSettingService() }
    val kunciTataLetak = "desktop_grid_layout_stock_opname"

    // Turns a column key into display text, plus a raw number for the five numeric columns. Null
    // fields become empty text or 0.0, and unknown keys give empty text. For example, selisih =
    // -2.5 yields formatted text with angka -2.5, which SelStockOpname later compares with zero to
    // choose its colour.
    fun nilai(item: StockOpnameModel, key: String): DataGridNilai =
        when (key) {
            "status" -> DataGridNilai(if (item.isDeleted) "DELETED" else "AKTIF")
            "noTrx" -> DataGridNilai(item.noTrx)
            "tanggal" -> DataGridNilai(item.tanggal ?: "")
            "kodeBarang" -> DataGridNilai(item.kodeBarang ?: "")
            "namaBarang" -> DataGridNilai(item.namaBarang ?: "")
            "sebelum" -> DataGridNilai(formatNumber(item.sebelum), item.sebelum ?: 0.0)
            "sekarang" -> DataGridNilai(formatNumber(item.sekarang), item.sekarang ?: 0.0)
            "selisih" -> DataGridNilai(formatNumber(item.selisih), item.selisih ?: 0.0)
            "subTotal" -> DataGridNilai(formatNumber(item.subTotal), item.subTotal ?: 0.0)
            "hpp" -> DataGridNilai(formatNumber(item.hpp), item.hpp ?: 0.0)
            "lokasi" -> DataGridNilai(item.lokasi ?: "")
            "keterangan" -> DataGridNilai(item.keterangan ?: "")
            "user" -> DataGridNilai(item.userId ?: "")
            else -> DataGridNilai("")
        }

    // Every key here must match a branch in nilai and in SelStockOpname, or the cell falls to the
    // else branch. Status is the only column marked as not hideable. The last four columns start
    // hidden.
    val kolomSo = listOf(
        DataGridColumn("status", "Status", 0.8f, DataGridAlign.TENGAH, DataGridTipe.BADGE, bisaSembunyi = false),
        DataGridColumn("noTrx", "No. Transaksi", 1.3f, tipe = DataGridTipe.TEKS),
        DataGridColumn("tanggal", "Tanggal", 1.1f, tipe = DataGridTipe.TANGGAL),
        DataGridColumn("kodeBarang", "Kode", 1.0f),
        DataGridColumn("namaBarang", "Nama Barang", 2.0f),
        DataGridColumn("sebelum", "Sistem", 0.9f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("sekarang", "Fisik", 0.9f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("selisih", "Selisih", 0.9f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("subTotal", "Nilai Selisih", 1.1f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("hpp", "HPP", 1.0f, DataGridAlign.AKHIR, DataGridTipe.ANGKA, awalTampil = false),
        DataGridColumn("lokasi", "Lokasi", 0.8f, DataGridAlign.TENGAH, awalTampil = false),
        DataGridColumn("keterangan", "Keterangan", 1.5f, awalTampil = false),
        DataGridColumn("user", "Oleh", 0.9f, awalTampil = false)
    )

    // With no remember keys, the state is built once, so only the first kolomSo list is used. The
    // saved layout is also applied only at creation. Cell values come from nilai through
    // nilaiPada.
    val grid = remember {
        DataGridState<StockOpnameModel>(
            kolom = kolomSo,
            idBaris = { if (it.id.isBlank()) it.noTrx else it.id }, // fallback ke noTrx kalau id kosong
            nilaiPada = { item, key -> nilai(item, key) }
        ).apply { applyTataLetak(storage.getItem(kunciTataLetak)) }
    }

    // Simpan tata letak tiap kali hasil encode-nya berubah.
    val tataLetakSekarang = grid.encodeTataLetak()
    // encodeTataLetak runs on every recomposition, but the effect restarts only when the encoded
    // string differs, so an unchanged layout is not rewritten. runCatching keeps a failed settings
    // write from escaping the effect.
    LaunchedEffect(tataLetakSekarang) {
        runCatching { storage.setItem(kunciTataLetak, tataLetakSekarang) }
    }

    // Pagination dari server: grid diarahkan ke halaman & ukuran halaman dari luar.
    if (halamanLuar != null && perHalamanLuar > 0) {
        // Runs only when a page is given and the page size is positive, so a zero size leaves the
        // grid's own paging in charge. The size is set before the page move, and the effect reruns
        // when the page, size or total changes.
        LaunchedEffect(halamanLuar, perHalamanLuar, totalLuar) {
            grid.setBarisPerHalaman(perHalamanLuar)
            grid.pindahKeHalaman(halamanLuar, totalLuar)
        }
    }

    // totalElemen depends only on halamanLuar being non-null, while the effect above also needs
    // perHalamanLuar > 0. selKustom calls nilai again for each cell it draws.
    DesktopDataGrid(
        state = grid,
        daftar = daftar,
        modifier = modifier,
        true,
        listOf("selisih", "subTotal"),
        kosong = "Tidak ada data histori",
        saran = "Hasil stock opname yang disimpan akan muncul di sini.",
        kolomAksi = { item ->
            // Opname yang dihapus punya aksi Pulihkan; yang aktif punya Hapus (bisa dipulihkan nanti).
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The isDeleted flag alone selects the button, so a row never shows both actions.
                // The callbacks receive the whole row model.
                if (item.isDeleted) {
                    CustomIconButton(
                        Icons.Default.Restore,
                        { onUndelete(item) },
                        contentDescription = "Pulihkan",
                        tint = MaterialTheme.colorScheme.primary,
                        size = DesktopMetrics.ctlHSm,
                        tooltip = "Batalkan penghapusan opname ini — stok dikembalikan ke angka sistem"
                    )
                } else {
                    CustomIconButton(
                        Icons.Default.Delete,
                        { onDelete(item) },
                        contentDescription = "Hapus",
                        tint = MaterialTheme.colorScheme.error,
                        size = DesktopMetrics.ctlHSm,
                        tooltip = "Hapus opname ini (masih bisa dipulihkan)"
                    )
                }
            }
        },
        // Total dari server hanya dipakai bila halaman diatur dari luar.
        totalElemen = if (halamanLuar != null) totalLuar else null,
        onGantiHalaman = onHalaman,
        onGantiUkuranHalaman = onPerHalaman,
        selKustom = { item, k -> SelStockOpname(nilai(item, k.key), item, k) }
    )
}

/**
 * Draws one grid cell from the value nilai produced. The status column becomes a coloured badge,
 * text columns show "—" when blank, and numeric columns go through DesktopSelAngka. Only sekarang,
 * subTotal and selisih are shown in bold.
 */
@Composable
private fun SelStockOpname(nilai: DataGridNilai, item: StockOpnameModel, kolom: DataGridColumn) {
    // A deleted row changes the status tooltip and turns noTrx to the error colour. Other columns
    // ignore it.
    val dim = item.isDeleted
    when (kolom.key) {
        "status" -> {
            // The status text, either "DELETED" or "AKTIF", selects the badge colours, and its ink
            // is used for the badge text.
            val rona = statusRona(nilai.teks)
            BadgeBox(
                nilai.teks,
                rona.ink,
                tooltip = if (dim) "Opname ini sudah dihapus (bisa dipulihkan)" else "Opname aktif",
                rona = rona
            )
        }
        "noTrx" -> Text(nilai.teks.ifBlank { "—" }, color = if (dim) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, fontSize = DesktopMetrics.fsGrid)
        "tanggal" -> Text(if (nilai.teks.isBlank()) "—" else formatDateTimeString(nilai.teks), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsGrid, maxLines = 1)
        "kodeBarang" -> Text(nilai.teks.ifBlank { "—" }, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium, fontSize = DesktopMetrics.fsGrid, maxLines = 1)
        "namaBarang", "lokasi", "user", "keterangan" -> Text(nilai.teks.ifBlank { "—" }, color = if (kolom.key == "namaBarang") MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = DesktopMetrics.fsGrid, maxLines = 1)
        "selisih" -> DesktopSelAngka(nilai.teks.ifBlank { "—" }, tebal = true, warnaTeks = if ((nilai.angka ?: 0.0) < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary)
        // Kolom angka lainnya; "sekarang"/"subTotal" ditebalkan sebagai angka utama.
        else -> DesktopSelAngka(nilai.teks.ifBlank { "—" }, tebal = kolom.key == "sekarang" || kolom.key == "subTotal", warnaTeks = MaterialTheme.colorScheme.onSurface)
    }
}
