/*
 * Shows prepaid transaction history in a responsive sheet, with filtering, sorting and per-row
 * actions. The incoming list is first filtered by period and search text, then sorted by the
 * chosen column, then drawn as cards. Filter, sort and pending-delete state are all held locally
 * with remember. Deleting is a two-step flow: the row's delete icon only records a target, and the
 * confirmation dialog calls onDelete. Deleted rows cannot be selected and offer Restore instead of
 * Delete.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.transaksi.penjualan.filterRiwayatPpob
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.DialogType
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.RiwayatSortControl
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.theme.isianLembut
import snr.keikopos.theme.isianTegas
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.util.bandingNomorTransaksi
import snr.keikopos.util.pembandingTanggalRiwayat
import snr.keikopos.util.pembandingTeksRiwayat
import snr.keikopos.util.urutkanRiwayat

// Opsi sortir riwayat Prepaid (key → label).
private val SORT_PREPAID = listOf(
    "tanggal" to "Tanggal",
    "refId" to "Ref ID",
    "tujuan" to "Nomor Tujuan",
    "produk" to "Produk",
    "status" to "Status"
)

// Pembanding urut per kolom Prepaid (key sama dengan SORT_PREPAID).
private fun pembandingPrepaid(terminalId: String): Map<String, Comparator<MopulPrepaidModel>> =
    mapOf(
        "tanggal" to pembandingTanggalRiwayat { it.tglTrx },
        "refId" to Comparator { a, b -> bandingNomorTransaksi(a.refId, b.refId, terminalId) },
        "tujuan" to pembandingTeksRiwayat { it.tujuan },
        "produk" to pembandingTeksRiwayat { it.code },
        "status" to pembandingTeksRiwayat { it.status }
    )

/**
 * Callbacks fire only on matching rows: onSelect for rows not deleted, onReprint for successful
 * PLN rows, onCekStatus for non-final rows with a refId, and onRestore for deleted rows. isLoading
 * swaps only the list area for a spinner, so the filter and sort controls stay usable.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MopulPrepaidListModal(
    visible: Boolean,
    prepaidList: List<MopulPrepaidModel>,
    onSelect: (MopulPrepaidModel) -> Unit,
    onReprint: (MopulPrepaidModel) -> Unit = {},
    onCekStatus: (MopulPrepaidModel) -> Unit = {},
    onDelete: (MopulPrepaidModel) -> Unit = {},
    onRestore: (MopulPrepaidModel) -> Unit = {},
    onClose: () -> Unit,
    isLoading: Boolean = false
) {
    // Returning before any remember call drops all local state when hidden, so each reopen starts
    // at "Hari Ini", an empty search, date sort and no pending delete. Past this line visible is
    // always true, including where it is passed to the sheet.
    if (!visible) return

    // skipPartiallyExpanded = true makes the sheet open fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Konfirmasi hapus riwayat: diset saat ikon hapus diklik, dieksekusi saat dialog di-OK
    var hapusTarget by remember { mutableStateOf<MopulPrepaidModel?>(null) }

    // State filter waktu + cari
    var periode by remember { mutableStateOf("Hari Ini") }
    // Start and end of a custom range, always set together through onCustomRangeChange; both begin
    // empty.
    var mulaiCustom by remember { mutableStateOf("") }
    var akhirCustom by remember { mutableStateOf("") }
    // Free-text search, matched against the fields listed in the filter call below.
    var cari by remember { mutableStateOf("") }

    // Filter periode + cari via util bersama
    val daftarTampil = remember(prepaidList, periode, mulaiCustom, akhirCustom, cari) {
        // Keyed on the list and all four filter values, so filtering reruns only when one of them
        // changes. The search covers trId, which the card never shows, so a row can match on text
        // the user cannot see.
        filterRiwayatPpob(prepaidList, periode, mulaiCustom, akhirCustom, cari,
            tanggal = { it.tglTrx },
            fields = { listOf(it.refId, it.tujuan, it.code, it.sn, it.message, it.trId) })
    }

    // Sortir kolom (default: tanggal)
    var urut by remember { mutableStateOf("tanggal") }
    // Sort direction flag passed straight to urutkanRiwayat together with the column key; it
    // starts true with the date column.
    var urutNaik by remember { mutableStateOf(true) }
    // Read on every recomposition; only the refId comparator uses it, through
    // bandingNomorTransaksi.
    val terminalIdUrut = SessionManager.getInstance().terminalId
    // Unlike the filter, this runs on every recomposition, and the comparator map is rebuilt each
    // time. urut picks the comparator by key, and those keys match SORT_PREPAID.
    val listUrut = urutkanRiwayat(daftarTampil, urut, urutNaik, pembandingPrepaid(terminalIdUrut))

    // Dialog konfirmasi hapus
    hapusTarget?.let { t ->
        CustomDialog(
            title = "Hapus Riwayat PPOB",
            message = "Hapus riwayat transaksi ${t.tujuan ?: "-"} (${t.refId ?: "-"})? Riwayat yang dihapus tidak lagi muncul dan tidak akan memicu peringatan beli ulang untuk nomor tersebut. Transaksi yang sudah masuk keranjang/terjual tidak ikut terhapus.",
            onConfirm = {
                onDelete(t)
                hapusTarget = null
            },
            onCancel = { hapusTarget = null },
            confirmText = "HAPUS",
            cancelText = "BATAL",
            buttonCount = 2,
            type = DialogType.WARNING
        )
    }

    // A dismiss gesture only calls onClose; the sheet goes away only when the caller stops
    // rendering it or passes visible = false.
    CommonResponsiveSheet(
        visible = visible,
        onDismissRequest = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        dialogWidth = dialogWidth
    ){
        Column(
            modifier = Modifier.padding(16.dp)
        ){

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The header's close control uses the same onClose as a sheet dismiss, so both
                // exits behave alike.
                LocalHeaderSection(
                    judul = "Riwayat Transaksi Prepaid",
                    deskripsi = "Riwayat dan status transaksi prabayar",
                    onClose=onClose
                )
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))

            // Filter waktu + cari
            RiwayatPpobFilterRow(
                periode = periode, onPeriodeChange = { periode = it },
                mulaiCustom = mulaiCustom, akhirCustom = akhirCustom,
                onCustomRangeChange = { d, s -> mulaiCustom = d; akhirCustom = s },
                cari = cari, onCariChange = { cari = it },
                placeholderCari = "Cari No. Tujuan / Ref / Produk / SN"
            )
            // Sortir kolom
            RiwayatSortControl(
                opsiUrut = SORT_PREPAID, sortKolom = urut, onSortKolomChange = { urut = it },
                sortNaik = urutNaik, onSortNaikChange = { urutNaik = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
            )

            Spacer(modifier = Modifier.height(6.dp))

            // Loading is checked first, so the empty message never shows while data is still
            // arriving.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (listUrut.isEmpty()) {
                // Reached both when the source list is empty and when the filters exclude every
                // row; the message covers both cases.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        "Tidak ada transaksi pada periode/pencarian ini",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                // weight(1f) gives the list the height left in the column, so the header, filters
                // and sort control stay fixed and only the rows scroll.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are taken by index from the sorted list, so their order follows the
                    // current sort and direction.
                    items(listUrut.size) { index ->
                        val item = listUrut[index]
                        // Read once per row; it drives the tap guard, the red strikethrough refId,
                        // the DELETED badge, and the choice between Restore and Print/Delete.
                        val isDeleted = item.isDeleted
                        CommonSurfaceCard(
                            // Riwayat terhapus tidak bisa dipilih
                            onClick = { if (!isDeleted) onSelect(item) },
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.surfaceVariant.isianTegas()
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                // Row Header: Ref ID & Tanggal
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        // A null refId shows "-"; deleted rows use the error color
                                        // with a strikethrough.
                                        Text(
                                            text = item.refId ?: "-",
                                            style = MaterialTheme.typography.labelLarge,
                                            fontWeight = FontWeight.Bold,
                                            color = if (isDeleted) MaterialTheme.colorScheme.error
                                            else MaterialTheme.colorScheme.primary,
                                            textDecoration = if (isDeleted) TextDecoration.LineThrough else null
                                        )
                                        if (isDeleted) {
                                            BadgeBox(
                                                text = "DELETED",
                                                color = MaterialTheme.colorScheme.error
                                            )
                                        }
                                    }

                                    Row(verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Start
                                    ){
                                        // take(10) keeps the first ten characters of tglTrx, so a
                                        // timestamp that starts with a ten-character date shows
                                        // only that date. A shorter string shows in full, and null
                                        // shows "-".
                                        Text(
                                            text = item.tglTrx?.take(10) ?: "-",
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                        // Deleted → tombol Restore (pulihkan); normal → Print ulang (khusus PLN sukses) + Hapus
                                        if (isDeleted) {
                                            Spacer(modifier = Modifier.width(8.dp))
                                            // Restore calls onRestore at once, with no
                                            // confirmation, unlike Delete.
                                            CustomIconButton(
                                                icon = Icons.Filled.Restore,
                                                onClick = { onRestore(item) },
                                                tint = MaterialTheme.colorScheme.primary,
                                                contentDescription = "Pulihkan",
                                                size = 38.dp,
                                                tooltipText = "Pulihkan baris riwayat ini"
                                            )
                                        } else {
                                            // Both checks ignore case, and a null status or code
                                            // hides the button. For example, status "SUCCESS" with
                                            // code "PLN50" shows Print; status "success" with code
                                            // "PULSA10", or status "pending" with any code, does
                                            // not.
                                            if (item.status?.lowercase() == "success" && item.code?.contains("pln", true) == true) {
                                                Spacer(modifier = Modifier.width(8.dp))
                                                CustomIconButton(
                                                    icon = Icons.Filled.Print,
                                                    onClick = { onReprint(item) },
                                                    tint = MaterialTheme.colorScheme.primary,
                                                    contentDescription = "Cetak Ulang",
                                                    size = 38.dp,
                                                    tooltipText = "Cetak ulang struk"
                                                )
                                            }
                                            Spacer(modifier = Modifier.width(8.dp))
                                            // Only records the target. The dialog near the top of
                                            // the function then calls onDelete and clears
                                            // hapusTarget on confirm, or just clears it on cancel.
                                            CustomIconButton(
                                                icon = Icons.Filled.Delete,
                                                onClick = { hapusTarget = item },
                                                tint = MaterialTheme.colorScheme.error,
                                                contentDescription = "Hapus Riwayat",
                                                size = 38.dp,
                                                tooltipText = "Hapus baris riwayat ini (mis. transaksi sisa yang tidak pernah selesai di IAK)"
                                            )
                                        }
                                    }
                                }

                                Spacer(modifier = Modifier.height(4.dp))

                                // Row Info: No Tujuan & Produk
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // weight(1f) lets the number and product column take the spare
                                    // width, leaving the status badge at its natural size on the
                                    // right.
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = "No: ${item.tujuan ?: "-"}",
                                            style = MaterialTheme.typography.bodyMedium,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Text(
                                            text = "Produk: ${item.code ?: "-"}",
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }

                                    // Status
                                    Column(horizontalAlignment = Alignment.End) {
                                        // Compared in lowercase, so "Success" and "SUCCESS" both
                                        // count as success. Any other value, or null, falls back
                                        // to onSurfaceVariant.
                                        val statusColor = when (item.status?.lowercase()) {
                                            "success" -> KeikoTheme.extraColors.success
                                            "failed" -> MaterialTheme.colorScheme.error
                                            "pending" -> orangeMaterial
                                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                                        }
                                        // The soft fill uses the same color as the text, so badge
                                        // and text always match; the text shows the raw status, or
                                        // "UNKNOWN" when it is null.
                                        Surface(
                                            color = statusColor.isianLembut(),
                                            shape = RoundedCornerShape(4.dp)
                                        ) {
                                            Text(
                                                text = item.status ?: "UNKNOWN",
                                                color = statusColor,
                                                style = MaterialTheme.typography.labelSmall,
                                                fontWeight = FontWeight.Bold,
                                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                                            )
                                        }
                                    }
                                }

                                // SN (Jika ada)
                                if (!item.sn.isNullOrBlank()) {
                                    Spacer(modifier = Modifier.height(4.dp))
                                    // Shown only when the serial number is non-blank; monospace
                                    // keeps long serial numbers easy to read and copy by eye.
                                    Text(
                                        text = "SN: ${item.sn}",
                                        style = MaterialTheme.typography.bodySmall,
                                        fontFamily = FontFamily.Monospace,
                                        color = KeikoTheme.extraColors.success
                                    )
                                }

                                // Pesan (Jika ada)
                                val msg = item.message
                                // Unlike the SN line, there is no spacer above the message, so it
                                // sits directly under the previous line.
                                if (!msg.isNullOrBlank()) {
                                    Text(
                                        text = msg,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }

                                // Transaksi belum final (status selain success/failed) yang punya refId
                                // → tampilkan tombol "Cek Sekarang" untuk tanya status ke IAK.
                                val belumFinal = item.status?.lowercase() != "success" && item.status?.lowercase() != "failed"
                                // belumFinal is also true when status is null, so any status other
                                // than success or failed qualifies, including "Pending". A
                                // non-blank refId is required, but isDeleted is not checked.
                                // Example: status null with refId "R1" shows the button; status
                                // "pending" with a blank refId does not.
                                if (belumFinal && !item.refId.isNullOrBlank()) {
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                                        Text("Bukti menyusul (sudah di keranjang)", style = MaterialTheme.typography.labelSmall, color = orangeMaterial)
                                        Spacer(modifier = Modifier.width(6.dp))
                                        // Each tap calls onCekStatus once; the row does not change
                                        // state or show progress itself, so any update comes back
                                        // through prepaidList.
                                        CustomOutlinedButton(
                                            text = "Cek Sekarang",
                                            onClick = { onCekStatus(item) },
                                            color = orangeMaterial,
                                            tooltipTitle = "Tanya status ke IAK sekarang (1 panggilan)",
                                            showDefaultTooltip = true
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
