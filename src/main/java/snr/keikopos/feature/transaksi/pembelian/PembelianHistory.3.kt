package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.formatCurrency

@Composable
fun PembelianHistorySummaryRow(
    label: String,
    value: Double,
    isTotal: Boolean = false,
    isError: Boolean = false
) {
    // SpaceBetween pushes the label to the left edge and the amount to the right. Top alignment
    // keeps both on the first line when either text wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            fontWeight = if (isTotal) FontWeight.Bold else FontWeight.Normal,
            style = if(isTotal) MaterialTheme.typography.labelMedium
            else MaterialTheme.typography.labelSmall
        )
        // isTotal is checked before isError, so a total row is always drawn in the primary color
        // even when isError is true. The weight and style match the label, so both texts stay the
        // same size.
        Text(
            text = formatCurrency(value),
            color = if (isTotal) MaterialTheme.colorScheme.primary
            else if (isError) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (isTotal) FontWeight.Bold else FontWeight.Normal,
            style = if(isTotal) MaterialTheme.typography.labelMedium
            else MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * The default Color.Unspecified lets the amount take the usual text color unless a caller passes
 * one.
 */
@Composable
fun SummaryItem(label: String, value: Double, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall)
        Text(
            text = formatCurrency(value),
            color = color,
            fontWeight = FontWeight.Bold
        )
    }
}
