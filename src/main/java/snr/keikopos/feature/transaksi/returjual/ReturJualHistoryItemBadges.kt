/*
 * Builds the badge row for one retur jual history record. A badge appears only when its field
 * holds non-blank text or an amount above zero, so a sparse record shows few or no badges. Badges
 * keep the order of the checks below.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.ReturJualHeadModel

private class ReturJualHistoryItemBadges(
    private val item: ReturJualHeadModel
) {
    /**
     * This is declared as an extension on FlowRowScope, so it can only be called from inside a
     * FlowRow's content lambda, where the badges wrap onto new lines.
     */
    @Composable
    fun FlowRowScope.invoke() {
        if (!item.metodeBayar.isNullOrBlank()) {
            BadgeBox(
                text = "Metode: ${item.metodeBayar}",
                accentColor = MaterialTheme.colorScheme.secondary,
                helpMessage = "Metode pembayaran retur jual"
            )
        }
        // A null amount counts as 0.0, so a missing, zero or negative cash value draws nothing.
        // The non-cash and PPN badges use the same check.
        if ((item.tunai ?: 0.0) > 0.0) {
            BadgeBox(
                text = "Tunai: ${item.tunai.formatCurrency()}",
                accentColor = MaterialTheme.colorScheme.primary,
                helpMessage = "Nilai retur jual yang dibayar tunai"
            )
        }
        if ((item.nonTunai ?: 0.0) > 0.0) {
            // The bank name is appended in parentheses only when it is present and not blank. With
            // bank X the text reads "Non-Tunai: <formatted amount> (X)"; otherwise nothing is
            // added.
            BadgeBox(
                text = "Non-Tunai: ${item.nonTunai.formatCurrency()}${item.bank?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""}",
                accentColor = MaterialTheme.colorScheme.primary,
                helpMessage = "Nilai retur jual yang dibayar non-tunai (kartu/transfer/QRIS)"
            )
        }
        if ((item.ppnAmount ?: 0.0) > 0.0) {
            BadgeBox(
                text = "PPN: ${item.ppnAmount.formatCurrency()}",
                accentColor = MaterialTheme.colorScheme.secondary,
                helpMessage = "PPN retur jual"
            )
        }
        if (!item.userId.isNullOrBlank()) {
            BadgeBox(
                text = "Kasir: ${item.userId}",
                accentColor = MaterialTheme.colorScheme.secondary,
                helpMessage = "Pengguna yang mencatat retur jual"
            )
        }
        if (!item.noBG.isNullOrBlank()) {
            BadgeBox(
                text = "BG: ${item.noBG}",
                accentColor = MaterialTheme.colorScheme.secondary,
                helpMessage = "Nomor bilyet giro pembayaran"
            )
        }
    }
}
