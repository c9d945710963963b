/*
 * Adapts any return-note type to the desktop data grid through getter lambdas. A remembered
 * DataGridState defines the columns and turns each row into cell values. The current page is cut
 * from items here, and the grid receives only that slice. Page and page-size changes go back to
 * the caller, who passes new currentHalaman and perHalaman values in.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Restore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.desktop.DataGridAlign
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.global.desktop.DataGridNilai
import snr.keikopos.global.desktop.DataGridState
import snr.keikopos.global.desktop.DataGridTipe
import snr.keikopos.global.desktop.DesktopDataGrid
import snr.keikopos.global.formatThousandSeparator

/**
 * Grid riwayat nota retur untuk layar lebar. [items] = seluruh riwayat; grid menampilkan halaman
 * [currentHalaman] berisi [perHalaman] baris. Baris terhapus (getDeletedAt terisi) diberi tombol
 * pulihkan, selain itu tombol hapus. Klik baris memanggil [onExpand] dengan nomor nota dan
 * membuka [renderDetail]. [kodeForm] menamai grid; [totalHalaman] hanya informasi.
 */
@Composable
fun <T> ReturDesktopGrid(
    kodeForm: String,
    items: List<T>,
    labelRelasi: String,
    getDeletedAt: (T) -> String?,
    getIsSynced: (T) -> Int,
    getPenyebabError: (T) -> String?,
    getCreatedAt: (T) -> String?,
    getNoTrx: (T) -> String,
    getTanggal: (T) -> String,
    getRelasi: (T) -> String?,
    getGrandtotal: (T) -> Double,
    getBayar: (T) -> Double,
    getUpdatedAt: (T) -> String?,
    onDelete: (T) -> Unit,
    onUndelete: (T) -> Unit,
    onExpand: (String) -> Unit,
    modifier: Modifier = Modifier,
    renderDetail: @Composable (T) -> Unit,
    totalHalaman: Int,
    onHalamanChange: (Int) -> Unit,
    onPerHalamanChange: (Int) -> Unit,
    currentHalaman: Int,
    perHalaman: Int,
) {
    // Rebuilt only when kodeForm or labelRelasi changes; the getters it uses are those from the
    // composition that built it.
    val state = remember(kodeForm, labelRelasi) {
        // idBaris uses noTrx, so noTrx must identify each row uniquely.
        DataGridState<T>(
            kolom = listOf(
                DataGridColumn("noTrx", "No. Nota", 1.4f),
                DataGridColumn("tanggal", "Tanggal", 1.2f, tipe = DataGridTipe.TANGGAL),
                DataGridColumn("relasi", labelRelasi, 1.2f),
                DataGridColumn("total", "Total", 1f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
                DataGridColumn("bayar", "Bayar", 1f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
                DataGridColumn("status", "Status", 1f, tipe = DataGridTipe.BADGE),
            ),
            idBaris = getNoTrx,
            nilaiSel = { r, k ->
                when (k) {
                    "noTrx" -> DataGridNilai(getNoTrx(r))
                    "tanggal" -> DataGridNilai(getTanggal(r))
                    "relasi" -> DataGridNilai(getRelasi(r).orEmpty())
                    "total" -> getGrandtotal(r).let { DataGridNilai(formatThousandSeparator(it), it) }
                    "bayar" -> getBayar(r).let { DataGridNilai(formatThousandSeparator(it), it) }
                    else -> DataGridNilai(
                        when {
                            // The first matching case wins: deleted, then send error, then
                            // isSynced equal to 1, then DIUBAH when updatedAt differs from
                            // createdAt. For example, a row that is not deleted, has no error, has
                            // isSynced 0 and equal timestamps shows LOKAL; two null timestamps
                            // also count as equal.
                            getDeletedAt(r) != null -> "DIHAPUS"
                            getPenyebabError(r) != null -> "GAGAL KIRIM"
                            getIsSynced(r) == 1 -> "TERKIRIM"
                            else -> if (getUpdatedAt(r) != getCreatedAt(r)) "DIUBAH" else "LOKAL"
                        }
                    )
                }
            },
        )
    }
    // Runs after each successful composition and pushes the caller's page size and page into the
    // state, so the state follows the caller.
    SideEffect { state.barisPerHalaman = perHalaman; state.pindahKeHalaman(currentHalaman, items.size) }
    // Pages count from 1: currentHalaman 3 with perHalaman 20 drops 40 rows and takes rows 41 to
    // 60. A value of 0 or below shows the first page, and a page past the end is empty.
    val halaman = items.drop((currentHalaman - 1).coerceAtLeast(0) * perHalaman).take(perHalaman)
    DesktopDataGrid(
        state = state,
        daftar = halaman,
        modifier = modifier,
        totalHalaman = items.size,
        onHalaman = onHalamanChange,
        onBarisHal = onPerHalamanChange,
        onExpand = { onExpand(getNoTrx(it)) },
        paneDetail = renderDetail,
        aksi = { r ->
            Row {
                // Deleted rows get a restore button and the others a delete button; each callback
                // receives the row itself.
                if (getDeletedAt(r) != null) CustomIconButton(icon = Icons.Default.Restore, onClick = { onUndelete(r) }, contentDescription = "Pulihkan")
                else CustomIconButton(icon = Icons.Default.Delete, onClick = { onDelete(r) }, contentDescription = "Hapus")
            }
        },
    )
}
