/*
 * Shows a bottom sheet or dialog listing postpaid bill transactions, where each row lets the user
 * pay, re-inquire, check status or reprint. The list moves through three steps: `postpaidList` is
 * filtered by period and search text, sorted by the chosen column and direction, and then rendered
 * as cards. The filter and sort choices are local remembered state, so they last only while the
 * sheet stays in composition. The sort keys offered in `SORT_POSTPAID` match the keys of the map
 * built by `pembandingPostpaid`, so each option has a comparator. The buttons on each card depend
 * on `sudahDibayar`, `siapDibayar`, whether the inquiry was made today, and whether a Ref ID
 * exists.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Comparator
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.transaksi.penjualan.filterRiwayatPpob
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.RiwayatSortControl
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.siapDibayar
import snr.keikopos.models.sudahDibayar
import snr.keikopos.models.inquiryHariIni
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.theme.isianLembut
import snr.keikopos.theme.isianTegas
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.bandingNomorTransaksi
import snr.keikopos.util.pembandingAngkaRiwayat
import snr.keikopos.util.pembandingTanggalRiwayat
import snr.keikopos.util.pembandingTeksRiwayat
import snr.keikopos.util.urutkanRiwayat

/** Kolom sort riwayat postpaid. */
private val SORT_POSTPAID = listOf(
    "tanggal" to "Tanggal",
    "refId" to "Ref ID",
    "idpel" to "IDPEL",
    "nama" to "Nama",
    "produk" to "Produk",
    "total" to "Total",
    "status" to "Status"
)

/** Pembanding per kolom. Tanggal pakai waktu pembayaran (tglBayar) lalu fallback tglInquiry. */
private fun pembandingPostpaid(
    terminalId: String
): Map<String, Comparator<MopulPostpaidModel>> = mapOf(
    "tanggal" to pembandingTanggalRiwayat { it.tglBayar ?: it.tglInquiry },
    "refId" to Comparator { a, b -> bandingNomorTransaksi(a.refId, b.refId, terminalId) },
    "idpel" to pembandingTeksRiwayat { it.hp },
    "nama" to pembandingTeksRiwayat { it.trName },
    "produk" to pembandingTeksRiwayat { it.code },
    "total" to pembandingAngkaRiwayat { it.price },
    "status" to pembandingTeksRiwayat { it.message }
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MopulPostpaidListModal(
    visible: Boolean,
    postpaidList: List<MopulPostpaidModel>,
    onSelect: (MopulPostpaidModel) -> Unit,
    onCekStatus: (MopulPostpaidModel) -> Unit = {},
    onPay: (MopulPostpaidModel) -> Unit = {},
    onCekUlang: (MopulPostpaidModel) -> Unit = {},
    onClose: () -> Unit,
    isLoading: Boolean = false
) {
    // When `visible` is false nothing below is composed, so every remembered value leaves
    // composition with it. Reopening the sheet resets it to "Hari Ini", an empty search and
    // ascending sort by "tanggal".
    if (visible) {
            // `skipPartiallyExpanded = true` makes the sheet open fully expanded instead of
            // stopping at a half-height state.
            val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)

            // Filter riwayat: periode + pencarian (Ref ID / IDPEL / nama / produk).
            val hariIni = remember { DateTimeUtils.getCurrentDateTimeString().take(10) }
            // Starts on today's period, and `RiwayatPpobFilterRow` changes it. The string is
            // passed as it is to `filterRiwayatPpob`, so it must be a value that function
            // recognises.
            var periode by remember { mutableStateOf("Hari Ini") }
            // Start of the custom range. It stays empty until `onRangeChange` sets it together
            // with `akhirCustom`.
            var mulaiCustom by remember { mutableStateOf("") }
            var akhirCustom by remember { mutableStateOf("") }
            // Search text starts empty, and typing changes it through `onCariChange`.
            var cari by remember { mutableStateOf("") }
            // The filter runs again only when one of these five keys changes, not on every
            // recomposition. Adding a new filter input means adding it to this key list too, or
            // the list will go stale.
            val daftarTampil = remember(postpaidList, periode, mulaiCustom, akhirCustom, cari) {
                // The period filter uses the payment date and falls back to the inquiry date when
                // `tglBayar` is null. The search also matches `trId`, `noref` and `period`, which
                // go beyond the fields named in the placeholder.
                filterRiwayatPpob(
                    daftar = postpaidList,
                    periode = periode, tglMulai = mulaiCustom, tglAkhir = akhirCustom, cari = cari,
                    tanggalEfektif = { it.tglBayar ?: it.tglInquiry },
                    fieldPencarian = { listOf(it.refId, it.trId, it.hp, it.trName, it.code, it.message, it.noref, it.period) }
                )
            }
            // Urutan riwayat: kolom sort + arah menaik/menurun.
            var urut by remember { mutableStateOf("tanggal") }
            // The direction flag goes to `urutkanRiwayat` as it is and is toggled by
            // `RiwayatSortControl` through `onNaikDulu`.
            var urutNaik by remember { mutableStateOf(true) }
            // Read on every recomposition and used only by the Ref ID comparator, which hands it
            // to `bandingNomorTransaksi`.
            val terminalIdUrut = SessionManager.getInstance().terminalId
            // This is not wrapped in `remember`, so the comparator map is rebuilt and the filtered
            // list is sorted again on every recomposition. `urut` must be one of the seven shared
            // keys so that a comparator exists for it.
            val listUrut = urutkanRiwayat(daftarTampil, urut, urutNaik, pembandingPostpaid(terminalIdUrut))

            // Inside this branch `visible` is always true. Closing goes through `onDismiss`, which
            // is the same `onClose` the header uses.
            CommonResponsiveSheet(
                visible = visible,
                onDismiss = onClose,
                sheetState = sheetState,
                isWideScreen = isWideScreen,
                dialogWidth = dialogWidth
            ) {
                // The children go in a `Column`, which lets the list below take `weight(1f)` for
                // the height left over after the header and controls.
                Column(modifier = Modifier.padding(16.dp)) {
                    // Header
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The header's close action calls the same `onClose` as dismissing the
                        // sheet, so the caller has one close path to handle.
                        LocalHeaderSection(
                            title = "Riwayat Transaksi Postpaid",
                            subtitle = "Riwayat Transaksi pascabayar",
                            onClose = onClose
                        )
                    }

                    HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))

                    // Changing the range sets both ends in a single callback, so `daftarTampil` is
                    // filtered again once with a consistent pair.
                    RiwayatPpobFilterRow(
                        periode = periode,
                        onPeriodeChange = { periode = it },
                        tglMulai = mulaiCustom,
                        tglAkhir = akhirCustom,
                        onRangeChange = { dari, sampai -> mulaiCustom = dari; akhirCustom = sampai },
                        cari = cari,
                        onCariChange = { cari = it },
                        placeholderCari = "Cari Ref / IDPEL / Nama / Produk"
                    )
                    // The options list and the comparator map share the same seven keys. A new
                    // sort column needs an entry in both places.
                    RiwayatSortControl(
                        options = SORT_POSTPAID, sortKey = urut, onSortKey = { urut = it },
                        naikDulu = urutNaik, onNaikDulu = { urutNaik = it },
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
                    )

                    Spacer(Modifier.height(6.dp))

                    // Loading takes priority over the empty and list states. The filter and sort
                    // controls above stay visible and usable while loading.
                    if (isLoading) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    } else if (listUrut.isEmpty()) {
                        // This message appears both when the source list is empty and when the
                        // filter or search removes every item.
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            androidx.compose.material3.Text(
                                "Tidak ada transaksi pada periode/pencarian ini",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    } else {
                        // `weight(1f)` gives the list the height left under the controls, so it
                        // scrolls inside the sheet instead of pushing the controls out of view.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Items are addressed by index with no stable key. After a filter or
                            // sort change, item-level state follows the position rather than the
                            // transaction.
                            items(listUrut.size) { index ->
                                val item = listUrut[index]
                                // Checks the item against the day fixed in `hariIni` when the
                                // sheet opened. This result alone picks "Bayar" or "Cek Ulang" for
                                // an item that is ready to pay.
                                val bolehDibayarHariIni = inquiryHariIni(item, hariIni)

                                // Tapping the card body calls `onSelect`. The action buttons
                                // inside take their own taps and call their own callbacks instead.
                                CommonSurfaceCard(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = MaterialTheme.colorScheme.surfaceVariant.isianTegas(),
                                    onClick = { onSelect(item) } // Default action: View Details
                                ) {
                                    Column(
                                        modifier = Modifier.padding(12.dp)
                                    ) {
                                        // Top Row: Ref ID + Date
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            // Falls back to "-" when `refId` is null, so the card
                                            // still renders when no reference was stored.
                                            androidx.compose.material3.Text(
                                                text = item.refId ?: "-",
                                                style = MaterialTheme.typography.labelLarge,
                                                fontWeight = FontWeight.Bold,
                                                color = MaterialTheme.colorScheme.primary
                                            )
                                            
                                            // Shows the first ten characters of `tglInquiry`,
                                            // while the period filter and the "tanggal" sort use
                                            // `tglBayar` first. A paid item can therefore be
                                            // placed by its payment date while showing its inquiry
                                            // date.
                                            androidx.compose.material3.Text(
                                                text = item.tglInquiry?.take(10) ?: "-",
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        }

                                        Spacer(Modifier.height(4.dp))

                                        // Middle Row: Customer Name + Status
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            // `weight(1f)` lets the name column take the space the
                                            // status chip leaves, which keeps the chip and price
                                            // at the right edge.
                                            Column(modifier = Modifier.weight(1f)) {
                                                androidx.compose.material3.Text(
                                                    text = item.trName ?: "Unknown Customer",
                                                    style = MaterialTheme.typography.bodyMedium,
                                                    fontWeight = FontWeight.Bold
                                                )
                                                androidx.compose.material3.Text(
                                                    text = "IDPEL: ${item.hp ?: "-"}",
                                                    style = MaterialTheme.typography.bodySmall
                                                )
                                                androidx.compose.material3.Text(
                                                    text = "Produk: ${item.code ?: "-"}",
                                                    style = MaterialTheme.typography.bodySmall
                                                )
                                            }

                                            // Status Chip
                                            Column(horizontalAlignment = Alignment.End) {
                                                // A null `message` becomes "UNKNOWN", which matches
                                                // none of the known cases below and gets the neutral
                                                // colour.
                                                val status = item.message ?: "UNKNOWN"
                                                // The match ignores case, but the chip still shows
                                                // the original text. For example, "SUCCESS" is
                                                // lowercased to "success", gets the success colour
                                                // and is shown as "SUCCESS". Any other value, such
                                                // as "processing", falls to `onSurfaceVariant`.
                                                val statusColor = when (status.lowercase()) {
                                                    "success" -> KeikoTheme.extraColors.success
                                                    "failed" -> MaterialTheme.colorScheme.error
                                                    "pending" -> orangeMaterial
                                                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                                                }
                                                
                                                // The chip background is the lighter fill of the
                                                // same status colour, so the text and its background
                                                // stay in the same colour.
                                                Surface(
                                                    color = statusColor.isianLembut(),
                                                    shape = RoundedCornerShape(4.dp)
                                                ) {
                                                    androidx.compose.material3.Text(
                                                        text = status,
                                                        color = statusColor,
                                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                                        style = MaterialTheme.typography.labelSmall,
                                                        fontWeight = FontWeight.Bold
                                                    )
                                                }
                                                
                                                Spacer(Modifier.height(4.dp))
                                                
                                                // `item.price` is passed to
                                                // `formatThousandSeparator` as it is, with no
                                                // currency prefix.
                                                androidx.compose.material3.Text(
                                                    text = formatThousandSeparator(item.price),
                                                    style = MaterialTheme.typography.labelLarge,
                                                    fontWeight = FontWeight.Bold,
                                                    color = MaterialTheme.colorScheme.primary
                                                )
                                            }
                                        }

                                        // Action Bar / Status Info
                                        if (!item.sudahDibayar) {
                                            // Unpaid items can show up to two buttons. Ready and
                                            // inquired today gives "Bayar", and ready but inquired
                                            // on an earlier day gives "Cek Ulang". An item that is
                                            // not ready gets no pay button. A status button is
                                            // added whenever a Ref ID exists. Each button has
                                            // `weight(1f)`, so one button fills the row and two
                                            // split it evenly.
                                            Spacer(Modifier.height(6.dp))
                                            // Row Action Button
                                            Row(
                                                modifier = Modifier.fillMaxWidth(),
                                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                                verticalAlignment = Alignment.Top
                                            ) {
                                                // Button Bayar/Cek Ulang hanya kalau siap dibayar
                                                if (item.siapDibayar) {
                                                    // Payment is only offered on the same day as the
                                                    // inquiry. An older inquiry is sent to `onCekUlang`
                                                    // to get today's bill before it can be paid.
                                                    if (bolehDibayarHariIni) {
                                                        // Inquiry hari ini -> boleh langsung bayar
                                                        CustomButton(
                                                            text = "Bayar",
                                                            onClick = { onPay(item) },
                                                            modifier = Modifier.weight(1f),
                                                            leadingIcon = Icons.Default.Payments,
                                                            additionalInfo = "Bayar tagihan ini sekarang"
                                                        )
                                                    } else {
                                                        // Inquiry bukan hari ini: bayar hanya bisa di hari yang sama,
                                                        // jadi tagihan dicek ulang dulu.
                                                        CustomButton(
                                                            text = "Cek Ulang",
                                                            onClick = { onCekUlang(item) },
                                                            modifier = Modifier.weight(1f),
                                                            leadingIcon = Icons.Default.Refresh,
                                                            variant = CustomButtonVariant.Neutral,
                                                            additionalInfo = "Dicek bukan hari ini — bayar hanya bisa di hari yang sama, tekan untuk tanya tagihan hari ini"
                                                        )
                                                    }
                                                }
                                                
                                                // Button Cek Status, tersedia selama ada Ref ID.
                                                if (!item.refId.isNullOrBlank()) {
                                                    // Shown only when there is a Ref ID to query. The
                                                    // label says "Cek Sekarang" when the item is not yet
                                                    // ready to pay and "Cek Status" otherwise, but both
                                                    // call `onCekStatus`.
                                                    CustomOutlinedButton(
                                                        text = if (item.siapDibayar) "Cek Status" else "Cek Sekarang",
                                                        onClick = { onCekStatus(item) },
                                                        modifier = Modifier.weight(1f),
                                                        color = orangeMaterial,
                                                        additionalInfo = "Tanya status ke Server Pulsa sekarang — struk langsung dicetak kalau lunas"
                                                    )
                                                }
                                            }
                                        } else {
                                            // A paid item without a Ref ID gets no button and no
                                            // spacer, so its card ends right after the price.
                                            if (!item.refId.isNullOrBlank()) {
                                                Spacer(Modifier.height(6.dp))
                                                // Reprint calls `onPay`, the same callback as
                                                // "Bayar". The caller has to tell a reprint from a
                                                // payment by checking the item's paid state.
                                                CustomOutlinedButton(
                                                    text = "Cetak Ulang",
                                                    onClick = { onPay(item) },
                                                    modifier = Modifier.fillMaxWidth(),
                                                    color = MaterialTheme.colorScheme.secondary,
                                                    additionalInfo = "Cetak ulang struk bukti bayar",
                                                    fullWidth = true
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
}
