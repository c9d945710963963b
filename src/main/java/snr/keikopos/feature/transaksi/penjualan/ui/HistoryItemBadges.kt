/*
 * Draws the summary badges for one sales history invoice inside a FlowRow, as a composable that
 * takes the FlowRowScope. A badge appears only when its field has content: nonblank text, or an
 * amount above zero with null counted as zero. The badges come in a fixed order, so the row shows
 * only what applies to that invoice.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import snr.keikopos.feature.transaksi.penjualan.akunBankNota
import snr.keikopos.feature.transaksi.penjualan.labelCaraBayarNota
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.JualHeadModel

// Badge ringkasan faktur di dalam FlowRow item riwayat penjualan.

internal class HistoryItemBadges(
    private val item: JualHeadModel
) : @Composable (FlowRowScope) -> Unit {

    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        if (item.noOrder.isNullOrBlank().not()) {
            BadgeBox(
                text = "No. SO: ${item.noOrder}",
                color = MaterialTheme.colorScheme.secondary,
                tipText = "Nomor Sales Order asal faktur ini"
            )
        }
        // A null or zero remaining balance shows nothing; only a positive sisa, formatted with
        // thousand separators, gets the error-coloured badge.
        if ((item.sisa ?: 0.0) > 0.0) {
            BadgeBox(
                text = "Sisa: ${item.sisa.formatThousandSeparator()}",
                color = MaterialTheme.colorScheme.error,
                tipText = "Sisa tagihan (piutang) faktur ini"
            )
        }
        if (item.jTempo.isNullOrBlank().not()) {
            BadgeBox(
                text = "Jatuh Tempo: ${item.jTempo?.formatDateTimeString()}",
                color = MaterialTheme.colorScheme.error,
                tipText = "Jatuh tempo pembayaran faktur ini"
            )
        }
        // When labelCaraBayarNota returns null, no payment badge is drawn; the bank account is
        // looked up only after a label exists.
        val labelBayar = labelCaraBayarNota(item.metodeBayar, item.bayar, item.nonTunai, item.pointPay)
        if (labelBayar != null) {
            // nonTunai is passed as 0.0 when null here, unlike the label call above, which
            // receives it unchanged.
            val akun = akunBankNota(item.metodeBayar, item.bank, item.nonTunai ?: 0.0)
            // The account is appended in parentheses only if it is nonblank, e.g. "Bayar: <label>
            // (<akun>)"; otherwise the label stands alone.
            BadgeBox(
                text = "Bayar: $labelBayar" + (if (!akun.isNullOrBlank()) " ($akun)" else ""),
                color = MaterialTheme.colorScheme.secondary,
                tipText = "Metode pembayaran faktur ini"
            )
        }
        // Discount, charge and PPN below follow the same rule as sisa: null counts as 0.0, and
        // only values above zero are shown.
        if ((item.discAkhir ?: 0.0) > 0.0) {
            BadgeBox(
                text = "Diskon: ${item.discAkhir.formatThousandSeparator()}",
                color = MaterialTheme.colorScheme.error,
                tipText = "Potongan akhir faktur"
            )
        }
        if ((item.charge ?: 0.0) > 0.0) {
            BadgeBox(
                text = "Biaya Lain: ${item.charge.formatThousandSeparator()}",
                color = MaterialTheme.colorScheme.secondary,
                tipText = "Biaya tambahan faktur (charge)"
            )
        }
        if ((item.ppnAmount ?: 0.0) > 0.0) {
            BadgeBox(
                text = "PPN: ${item.ppnAmount.formatThousandSeparator()}",
                color = MaterialTheme.colorScheme.secondary,
                tipText = "PPN faktur ini"
            )
        }
        if (item.noBG.isNullOrBlank().not()) {
            BadgeBox(
                text = "BG: ${item.noBG}",
                color = MaterialTheme.colorScheme.secondary,
                tipText = "Nomor bilyet giro pembayaran"
            )
        }
    }
}
