/*
 * Renders one warranty as a row. A text column holds the item name with a status badge, the code
 * and warranty length, the date range with remaining days, and an optional invoice line, and the
 * action buttons follow it. The row only formats values: the caller passes the remaining days and
 * the looked-up item, and either may be null. The badge colour comes from warrantyStatusColor. The
 * claim button appears only for active warranties, while edit and delete are always shown.
 */
package snr.keikopos.feature.master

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
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.WarrantyEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.v_BarangModel
import snr.keikopos.theme.NeonAqua

/**
 * Draws one warranty row. Klaim, edit and hapus call [onKlaim], [onEdit] and [onDelete]; the dialog
 * or action that follows belongs to the caller.
 */
@Composable
fun WarrantyRow(
    w: WarrantyEntity,
    sisaHari: Long?,
    barang: v_BarangModel?,
    onKlaim: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val entity = w
    // The display name falls back from the item name to the item code and then to "-", so the row
    // never shows an empty title.
    val nama = barang?.nama ?: entity.kodeBarang ?: "-"
    // The code line uses only the stored code, so a missing code shows "-" even when the title
    // uses the item name.
    val kode = entity.kodeBarang ?: "-"
    // Dates are shown as stored text without parsing, with "-" for a missing value.
    val start = entity.tglMulai ?: "-"
    val end = entity.tglSelesai ?: "-"
    // A negative sisaHari is turned positive and shown as past due, e.g. -3 gives " • lewat 3
    // hari", and 0 still reads "sisa 0 hari". A null value leaves no suffix at all.
    val sisaText = sisaHari?.let {
        if (it >= 0L) " • sisa ${it} hari" else " • lewat ${-it} hari"
    }.orEmpty()

    Row(
        modifier = Modifier
            .padding(12.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // The weight lets the text column take the leftover width, which keeps the buttons at the
        // trailing edge.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = nama,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.width(8.dp))
                // warrantyStatusColor gives AKTIF and KLAIM their own colours and maps any other
                // status to onSurfaceVariant.
                BadgeBox(entity.status, warrantyStatusColor(entity.status))
            }
            // lamaGaransi is printed as is, e.g. "Kode: B01 • Garansi: 30 hari".
            Text(
                text = "Kode: $kode • Garansi: ${entity.lamaGaransi} hari",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // With sisaHari 5 this reads "<start> s/d <end> • sisa 5 hari"; with null only the
            // range shows.
            Text(
                text = "$start s/d $end$sisaText",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // A null or whitespace-only invoice number hides this line completely.
            if (!entity.serviceNoTrx.isNullOrBlank()) {
                Text(
                    text = "Invoice: ${entity.serviceNoTrx}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // Top alignment keeps the buttons at the upper edge when the text column grows to three or
        // four lines.
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // Only an exact "AKTIF" status shows the claim button, and the match is
            // case-sensitive.
            if (entity.status == "AKTIF") {
                CustomIconButton(
                    icon = Icons.Default.Verified,
                    onClick = onKlaim,
                    label = "Klaim",
                    tint = NeonAqua,
                    contentDescription = "Klaim garansi"
                )
            }
            // Edit and delete appear for every status, including claimed warranties.
            CustomIconButton(
                icon = Icons.Default.Edit,
                onClick = onEdit,
                label = "Edit",
                contentDescription = "Edit garansi"
            )
            CustomIconButton(
                icon = Icons.Default.Delete,
                onClick = onDelete,
                label = "Hapus",
                tint = MaterialTheme.colorScheme.error,
                contentDescription = "Hapus garansi"
            )
        }
    }
}
