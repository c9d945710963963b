/*
 * Lays out the stock-split history panel from top to bottom. First comes a title row with one
 * expand-or-collapse-all button, then a row with search, sort and a show-deleted switch, then a
 * divider, then either a desktop grid or a lazy list of cards. The function holds no state of its
 * own. searchQuery and tampilkanYangDihapus come from the caller and go back through their
 * callbacks, while urut, urutNaik and expandedIds are MutableState objects that helpers read and
 * write. historyList feeds expand-all and the card helper, whereas listTampil is what the grid and
 * the cards draw. OPSI_URUT_PECAH pairs each sort key stored in urut with its menu label.
 */
package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandCircleDown
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.RiwayatSortControl

/** Urutan yang tersedia untuk riwayat pecah stok. */
private val OPSI_URUT_PECAH = listOf(
    "waktu" to "Urut Waktu",
    "kode_barang" to "Urut Kode Barang",
    "nama_barang" to "Urut Nama Barang",
    "user" to "Urut User",
)

/** Isi daftar riwayat pecah stok: judul, pencarian/urut, lalu grid desktop atau daftar kartu. */
@Composable
private fun pecahHistoryListContent(
    historyList: List<Map<String, Any>>,
    historyDetails: Map<String, List<Map<String, Any>>>,
    onExpand: (String) -> Unit,
    onDelete: (String) -> Unit,
    onUndelete: (String) -> Unit,
    listTampil: List<Map<String, Any>>,
    semuaTerbuka: Boolean,
    expandedIds: MutableState<Set<String>>,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    gayaDesktop: Boolean,
    tampilkanYangDihapus: Boolean,
    onTampilkanYangDihapusChange: (Boolean) -> Unit,
    urut: MutableState<String>,
    urutNaik: MutableState<Boolean>,
) {
    // The Column fills the space it is given and pads all sides by spacingMd. Its children stack
    // in order: title row, gap, control row, gap, divider, list.
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd)) {
        // Toolbar (judul + expand/collapse all) di baris paling atas.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the title take all the width the button leaves, which pushes the
            // button to the right end of the row.
            Text(
                "Riwayat Pecah Stok",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Satu toggle expand/collapse semua baris: label tombol tetap "Expand All"; ikon dan
            // tooltip berganti sesuai status ("Tutup semua detail" saat semua terbuka /
            // "Tampilkan semua detail" jika tidak).
            CustomIconButton(
                icon = if (semuaTerbuka) Icons.Default.ExpandLess else Icons.Default.ExpandCircleDown,
                onClick = { pecahHistoryListExpandAll(semuaTerbuka, historyList, expandedIds, onExpand) },
                label = "Expand All",
                tint = MaterialTheme.colorScheme.primary,
                buttonSize = 32.dp,
                description = if (semuaTerbuka) "Tutup semua detail" else "Tampilkan semua detail",
            )
        }
        // The same spacingSm gap is used above and below the control row, so the header block
        // stays evenly spaced.
        Spacer(Modifier.height(CommonUiDimens.spacingSm))

        // Search + sort + switch dalam satu row: search box `weight(1f)` mengisi sisa lebar,
        // RiwayatSortControl dengan lebar tetap `width(240.dp)`.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field shows searchQuery and sends each edit to onSearchQueryChange, so the
            // caller must pass the new text back for the field to change.
            CustomInput(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                label = "Cari No. Trx / Barang / User",
                modifier = Modifier.weight(1f).widthIn(min = CommonUiDimens.minLebarInput),
                tips = "Cari riwayat pecah stok: nomor transaksi, lokasi, kode/nama barang, atau user yang menginput",
            )
            // Pemilih urut hanya tampil jika bukan gaya desktop.
            if (!gayaDesktop) {
                // The selected key and the ascending flag are read and written only through the
                // pecahHistoryList helpers, never through urut.value here. When gayaDesktop is
                // true this control is not composed, so urut and urutNaik keep whatever values
                // they last held.
                RiwayatSortControl(
                    options = OPSI_URUT_PECAH,
                    selected = pecahHistoryListUrut(urut),
                    onSelectedChange = { pecahHistoryListSetUrut(urut, it) },
                    ascending = pecahHistoryListUrutNaik(urutNaik),
                    onAscendingChange = { pecahHistoryListSetUrutNaik(urutNaik, it) },
                    modifier = Modifier.width(240.dp),
                )
            }
            // This switch is controlled the same way: it draws tampilkanYangDihapus and passes
            // each toggle to onTampilkanYangDihapusChange without changing anything itself.
            CommonCompactSwitch(
                checked = tampilkanYangDihapus,
                onCheckedChange = onTampilkanYangDihapusChange,
                label = "Tampilkan yang dihapus",
                tips = "Tampilkan riwayat yang sudah dihapus (baris coret + badge DIHAPUS)",
            )
        }
        Spacer(Modifier.height(CommonUiDimens.spacingSm))
        // The grid-or-list choice below reads CommonUiDimens at runtime rather than gayaDesktop.
        // The sort control and the grid are therefore chosen by separate checks that need not
        // agree.
        HorizontalDivider()

        // Layout desktop (bukan Android) pakai grid; selain itu LazyColumn kartu.
        if (CommonUiDimens.isDesktopLayoutActive() && !CommonUiDimens.isAndroid()) {
            // The grid gets the search results (listTampil) and handles its own expansion.
            // expandedIds and semuaTerbuka only reach the card list below, though
            // the Expand All button still updates expandedIds in this mode.
            PecahStockDesktopGrid(
                history = listTampil,
                details = historyDetails,
                onExpand = onExpand,
                onDelete = onDelete,
                onUndelete = onUndelete,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Earlier children are measured first, so fillMaxSize here only fills the height left
            // below the header rows.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // The LazyColumn scope is passed as `this` so the helper can emit the card items
                // straight into this list.
                pecahHistoryListItems(listTampil, historyList, historyDetails, expandedIds, onExpand, onUndelete, onDelete, this)
            }
        }
    }
}
