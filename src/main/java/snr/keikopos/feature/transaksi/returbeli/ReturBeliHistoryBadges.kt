/*
 * Renders badges that summarise one ReturBeliHeadModel: payment method, cash and non-cash amounts,
 * PPN, recording user and giro number, always in that order. Content is an extension on
 * FlowRowScope, so it must be called inside a FlowRow, which wraps the badges. Each badge appears
 * only when its text field is non-blank or its amount is above zero. Amount badges use the primary
 * colour and the others use secondary.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.ReturBeliHeadModel

private class ReturBeliHistoryBadges(private val item: ReturBeliHeadModel) {
    @Composable
    fun FlowRowScope.Content() {
        if (!(item.metodeBayar.isNullOrBlank())) {
            BadgeBox(text="Metode: ${item.metodeBayar}", bgColor=MaterialTheme.colorScheme.secondary,
                    contentDescription="Metode pembayaran retur beli")
        }

        // A null amount counts as 0.0, so a null, zero or negative amount all hide the badge.
        if ((item.tunai ?: 0.0) > 0.0) {
            BadgeBox(text="Tunai: ${formatCurrency(item.tunai)}",
                    bgColor=MaterialTheme.colorScheme.primary,
                    contentDescription="Nilai retur beli yang dibayar tunai")
        }

        if ((item.nonTunai ?: 0.0) > 0.0) {
            // A null or blank bank gives no suffix. For example, bank "A" appends " (A)" after the
            // formatted amount, while a blank bank leaves only the amount.
            var bankSuffix = if (item.bank.isNullOrBlank()) {
                null
            }
            else {
                " (${item.bank})"
            }
            // Turns the null case into an empty string so the badge text never shows "null".
            if (bankSuffix == null) {
                bankSuffix = ""
            }
            val bankInfo = bankSuffix
            BadgeBox(text="Non-Tunai: ${formatCurrency(item.nonTunai)}$bankInfo",
                    bgColor=MaterialTheme.colorScheme.primary,
                    contentDescription="Nilai retur beli yang dibayar non-tunai (kartu/transfer/QRIS)")
        }

        if ((item.ppnAmount ?: 0.0) > 0.0) {
            BadgeBox(text="PPN: ${formatCurrency(item.ppnAmount)}",
                    bgColor=MaterialTheme.colorScheme.secondary,
                    contentDescription="PPN retur beli")
        }

        // Shows userId as stored under the Kasir label.
        if (!(item.userId.isNullOrBlank())) {
            BadgeBox(text="Kasir: ${item.userId}", bgColor=MaterialTheme.colorScheme.secondary,
                    contentDescription="Pengguna yang mencatat retur beli")
        }

        if (!(item.noBG.isNullOrBlank())) {
            BadgeBox(text="BG: ${item.noBG}", bgColor=MaterialTheme.colorScheme.secondary,
                    contentDescription="Nomor bilyet giro pembayaran")
        }
    }
}
