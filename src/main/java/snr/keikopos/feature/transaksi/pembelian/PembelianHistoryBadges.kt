/*
 * Shows a purchase header's optional details as wrapping badges in a flow row, each with a
 * tooltip. A badge appears only when its text is non-blank or its amount is above zero, so a
 * header with none of these set shows nothing. Due date and outstanding debt use the error colour,
 * the paid total uses primary, and the rest use secondary.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.models.BeliHeadModel

/* ---------- Badge history: Tempo, Sisa, Dibayar, Bayar, Biaya Perolehan, User, No DO, BG ---------- */

private class PembelianHistoryBadges(private val item: BeliHeadModel) {
    @Composable
    fun FlowRowScope.Badges() {
        if (!item.noDo.isNullOrBlank()) BadgeBox("No. DO: ${item.noDo}", MaterialTheme.colorScheme.secondary, tooltip = "Nomor delivery order pembelian ini")
        val jTempo = item.jTempo
        // jTempo is held in a local so the non-blank check smart-casts it to non-null for
        // formatDateTimeString.
        if (!jTempo.isNullOrBlank()) BadgeBox("Jatuh Tempo: ${jTempo.formatDateTimeString()}", MaterialTheme.colorScheme.error, tooltip = "Jatuh tempo pembayaran faktur pembelian")
        if ((item.sisa ?: 0.0) > 0) BadgeBox("Sisa (Hutang): ${formatCurrency(item.sisa)}", MaterialTheme.colorScheme.error, tooltip = "Sisa hutang faktur pembelian")
        // Null parts count as zero, so tunai 50000 with no nonTunai shows Dibayar for 50000.
        val dibayar = (item.tunai ?: 0.0) + (item.nonTunai ?: 0.0)
        if (dibayar > 0) BadgeBox("Dibayar: ${formatCurrency(dibayar)}", MaterialTheme.colorScheme.primary, tooltip = "Total bayar (tunai + non-tunai) yang tercatat")
        // The bank is appended in parentheses only when it is non-blank; otherwise the method is
        // shown alone.
        if (!item.metodeBayar.isNullOrBlank()) BadgeBox("Bayar: ${item.metodeBayar}${if (!item.bank.isNullOrBlank()) " (${item.bank})" else ""}", MaterialTheme.colorScheme.secondary, tooltip = "Metode pembayaran faktur pembelian")
        if ((item.biayaPerolehan ?: 0.0) > 0) BadgeBox("Biaya Perolehan: ${formatCurrency(item.biayaPerolehan)}", MaterialTheme.colorScheme.secondary, tooltip = "Ongkir/biaya lain yang dialokasikan (PSAK 14)")
        if (!item.userId.isNullOrBlank()) BadgeBox("Oleh: ${item.userId}", MaterialTheme.colorScheme.secondary, tooltip = "Pengguna yang mencatat pembelian")
        if (!item.noBG.isNullOrBlank()) BadgeBox("BG: ${item.noBG}", MaterialTheme.colorScheme.secondary, tooltip = "Nomor bilyet giro pembayaran")
    }
}
