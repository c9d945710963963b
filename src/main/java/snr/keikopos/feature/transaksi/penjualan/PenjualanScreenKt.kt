package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.theme.isianTegas

// Composables for the sales screen's top bar: the document title with its
// transaction number, the back button and the action strip.

// Transaction number, followed by the source sales order when there is one.
@Composable
private fun SubtitleText(state: PenjualanState) {
    val subtitleTopBar = buildString {
        append(state.noTrx)
        // When there is no source sales order, only the transaction number is shown, with no
        // separator.
        state.sourceNoOrder
            ?.let { append("  ·  dari SO ${it}") }
    }
    // The subtitle is kept to one unwrapped line and cut with an ellipsis, so a long order number
    // cannot push the bar taller.
    Text(
        text = subtitleTopBar,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        color = MaterialTheme.colorScheme.primary,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun DocumentHeader(
    isDesktop: Boolean,
    judulDokumen: String,
    state: PenjualanState,
) {
    // On desktop this header renders nothing at all, so the title and transaction number only
    // appear on non-desktop layouts.
    if (!isDesktop) {
        // On wide screens the column keeps at least 240dp, so a short title does not leave the
        // header collapsed; otherwise it has no minimum width.
        Column(
            modifier = Modifier
                .widthIn(min =
                    if (CommonUiDimens.isWideScreen) 240.dp else 0.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = judulDokumen,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Surface(
                shape = MaterialTheme.shapes.extraSmall,
                color = MaterialTheme.colorScheme.primaryContainer
                    .isianTegas(),
                modifier = Modifier.padding(top = 2.dp),
            ) {
                SubtitleText(state)
            }
        }
    }
}

@Composable
private fun BackButton(handleBack: () -> Unit) {
    CustomIconButton(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBackIos,
        onClick = handleBack,
        contentDescription = "Kembali",
        tooltip = "Kembali",
    )
}

/**
 * The RowScope receiver only lets this be called inside the app bar's row; the strip lambda itself
 * does not get RowScope.
 */
@Composable
private fun RowScope.TopAppBarActions(stripPintasan: @Composable () -> Unit) {
    stripPintasan()
}
