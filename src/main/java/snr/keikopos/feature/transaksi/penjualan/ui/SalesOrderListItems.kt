/*
 * Renders Sales Order rows for list and picker screens: a status pill, a card for one order head,
 * and an empty-state message. The card works out a delivered flag from the order's status and
 * invoice number. That flag drives the invoice line, the Edit button's help text and whether the
 * picker hint shows. Which action icons appear depends only on which callbacks the caller passes,
 * and the card keeps no state beyond one remembered select lambda.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.theme.garisLembut
import snr.keikopos.theme.statusRona

/**
 * Pil warna untuk status Sales Order; warna diambil dari [statusRona].
 */
@Composable
fun SalesOrderStatusBadge(status: String, modifier: Modifier = Modifier) {
    // A blank status is treated as "OPEN" and every status is upper-cased, so "terkirim" and
    // "TERKIRIM" get the same colours and text; for example "" becomes "OPEN" and falls to the
    // else branch, "not yet invoiced".
    val safeStatus = status.ifBlank { "OPEN" }.uppercase()
    // One lookup supplies both the ink colour and the variant handed to BadgeBox, so the text
    // colour and pill style always come from the same status.
    val rona = statusRona(safeStatus)
    Row(modifier = modifier) {
        // Any status other than TERKIRIM or BATAL, including values the when does not list, gets
        // the "not yet invoiced" description.
        BadgeBox(
            text = safeStatus,
            color = rona.ink,
            variant = rona,
            description = when (safeStatus) {
                "TERKIRIM" -> "Pesanan sudah difakturkan (punya nomor nota)"
                "BATAL" -> "Pesanan dibatalkan"
                else -> "Pesanan belum difakturkan"
            }
        )
    }
}

/** Kartu satu Sales Order. Tampilkan header No. Order + status + meta.
 *
 * Di luar mode [compact], bila [onFaktur]/[onPrint]/[onDelete] diisi → kartu
 * menampilkan baris aksi ikon (termasuk Edit bila [onOpen] diisi). Di mode
 * [compact] kartu diklik untuk [onSelect] dan menampilkan hint ketuk bila
 * belum difakturkan. */
@Composable
fun SalesOrderCard(
    order: JualOrderHeadEntity,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    onSelect: (() -> Unit)? = null,
    onOpen: (() -> Unit)? = null,
    onFaktur: (() -> Unit)? = null,
    onPrint: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null
) {
    // This compares the raw status without the badge's blank and upper-case handling. Status
    // "OPEN" with noTrx "J001" counts as delivered, and so does "BATAL" with noTrx null; only
    // exactly "OPEN" with no noTrx counts as open.
    val isDelivered = order.status != "OPEN" || order.noTrx != null
    // Di mode pilih klik kartu memilih; di mode daftar klik kartu membuka.
    val cardClick = if (compact) onSelect else onOpen
    CommonSurfaceCard(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = CommonUiDimens.spacingXXs),
        onClick = cardClick
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Weight 1 lets the order number and customer take the remaining width, which
                // keeps the status badge at its natural size on the right.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        order.noOrder,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    // A missing customer code or name falls back separately, so both null gives
                    // "000 — UMUM".
                    Text(
                        "${order.customer ?: "000"} — ${order.namaCustomer ?: "UMUM"}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                SalesOrderStatusBadge(order.status)
            }

            Spacer(Modifier.height(CommonUiDimens.spacingXs))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // The order date keeps at most its first ten characters and the delivery date is
                // shown whole; either one shows "-" when null.
                Text(
                    "Order ${order.tanggal?.take(10) ?: "-"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    "Kirim ${order.tglKirim ?: "-"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            val salesmanLabel = order.salesman
            val gudangLabel = order.lokasi
            // The meta line and its spacer appear only when the salesman or the warehouse is
            // non-blank, so cards without either stay shorter.
            if (!salesmanLabel.isNullOrBlank() || !gudangLabel.isNullOrBlank()) {
                Spacer(Modifier.height(CommonUiDimens.spacingXXs))
                val meta = buildString {
                    if (!salesmanLabel.isNullOrBlank()) append("Sales: $salesmanLabel")
                    if (!gudangLabel.isNullOrBlank()) {
                        // The separator is added only after salesman text has been written; a
                        // warehouse "G1" alone yields "Gudang: G1" and both give "Sales: A  ·
                        // Gudang: G1".
                        if (isNotEmpty()) append("  ·  ")
                        append("Gudang: $gudangLabel")
                    }
                }
                Text(
                    meta,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Spacer(Modifier.height(CommonUiDimens.spacingXs))

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // A delivered order with no invoice number, for example a BATAL order, reads "No.
                // faktur -".
                Text(
                    if (isDelivered) "No. faktur ${order.noTrx ?: "-"}" else "Belum difakturkan",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (isDelivered) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    formatCurrency(order.total),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold
                )
            }

            // The action row needs list mode and at least one of faktur, print or delete. Passing
            // only onOpen draws no row, so the Edit icon shows only next to another action, while
            // the card click still opens.
            if (!compact && (onFaktur != null || onPrint != null || onDelete != null)) {
                Spacer(Modifier.height(CommonUiDimens.spacingXs))
                HorizontalDivider(
                    color = garisLembut(MaterialTheme.colorScheme.outline)
                )
                Spacer(Modifier.height(CommonUiDimens.spacingXs))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.End
                ) {
                    // Buka/edit Sales Order; bila SO sudah difakturkan dibuka read-only.
                    if (onOpen != null) {
                        // The same onOpen runs whether or not the order is delivered; only the
                        // help text changes to say the view is read-only.
                        CustomIconButton(
                            icon = Icons.Default.Edit,
                            contentDescription = "Buka",
                            onClick = onOpen,
                            size = 32.dp,
                            description = if (isDelivered) "Lihat Sales Order (sudah difakturkan — read-only)" else "Buka & edit Sales Order"
                        )
                    }
                    if (onFaktur != null) {
                        // Tapping this button is allowed regardless of isDelivered, so the caller
                        // decides whether to pass onFaktur for orders that already have an
                        // invoice.
                        CustomIconButton(
                            icon = Icons.Default.PointOfSale,
                            contentDescription = "Fakturkan",
                            onClick = onFaktur,
                            tint = MaterialTheme.colorScheme.tertiary,
                            size = 32.dp,
                            description = "Buat faktur dari Sales Order ini"
                        )
                    }
                    if (onPrint != null) {
                        CustomIconButton(
                            icon = Icons.Default.Print,
                            contentDescription = "Cetak",
                            onClick = onPrint,
                            size = 32.dp,
                            description = "Cetak Surat Pesanan"
                        )
                    }
                    // The card does not check the status here. Keeping delete to OPEN orders
                    // depends on whoever passes onDelete.
                    if (onDelete != null) {
                        CustomIconButton(
                            icon = Icons.Default.Delete,
                            contentDescription = "Hapus",
                            onClick = onDelete,
                            tint = MaterialTheme.colorScheme.error,
                            size = 32.dp,
                            description = "Hapus Sales Order (hanya status OPEN)"
                        )
                    }
                }
            }

            // Hint untuk mode picker (compact)
            if (compact && !isDelivered) {
                // The tap hint shows only in picker mode and only for orders not yet delivered, so
                // delivered orders in the picker show no hint.
                Spacer(Modifier.height(CommonUiDimens.spacingXs))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The nullable onSelect is wrapped into the non-null lambda that onClick
                    // needs, and if onSelect is null a tap does nothing. Keying remember on
                    // onSelect keeps the same lambda across recompositions and rebuilds it only
                    // when the callback changes.
                    val handleSelect: () -> Unit = remember(onSelect) { { onSelect?.invoke() } }
                    CustomIconButton(
                        icon = Icons.Default.LocalShipping,
                        contentDescription = "Pilih",
                        onClick = handleSelect,
                        tint = MaterialTheme.colorScheme.tertiary,
                        size = 28.dp,
                        description = "Fakturkan Sales Order ini"
                    )
                    Text(
                        "Ketuk untuk fakturkan",
                        modifier = Modifier.padding(start = CommonUiDimens.spacingXs),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.tertiary
                    )
                }
            }
        }
    }
}

/** Empty-state standar untuk daftar Sales Order kosong. */
@Composable
fun SalesOrderEmptyState(message: String, modifier: Modifier = Modifier) {
    // The column fills the width and centres its content, so the message sits in the middle of the
    // list area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(CommonUiDimens.spacingLg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
    ) {
        // A 320 dp cap on width keeps a long message wrapping into short lines on wide screens
        // instead of stretching across them.
        Text(
            message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.widthIn(max = 320.dp)
        )
    }
}
