package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.theme.successSoft

// This piece builds the bottom bar: the cart button with its count badge, the item count
// and total, and the order-and-pay button. Members used here, declared in other parts:
// fun currentCart(cartPerMeja: SnapshotStateMap<String, List<CartItem>>, currentMejaId: String): List<CartItem>
// fun allOrdered(cartPerMeja: SnapshotStateMap<String, List<CartItem>>, currentMejaId: String): Boolean
// fun onOrderAndPayClick(sudahOrder: Boolean, scope: CoroutineScope, cartPerMeja: SnapshotStateMap<String, List<CartItem>>, currentMejaId: String, selectedMeja: MutableState<String>, tipeOrder: MutableState<String>, namaPelayan: MutableState<String>, restoCartDao: RestoCartDao, snackbarHostState: SnackbarHostState, showPaymentDialog: MutableState<Boolean>)
@Composable
private fun RestoOrderBottomBar(
    currentMejaId: String,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    showCartSheet: MutableState<Boolean>,
    tax: TaxResult,
    selectedMeja: MutableState<String>,
    restoCartDao: RestoCartDao,
    namaPelayan: MutableState<String>,
    tipeOrder: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    showPaymentDialog: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    // ── Bottom Bar ────────────────────────────────────────────────────────────
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        // Keranjang untuk meja ini
        Box {
            // The click only sets showCartSheet; the sheet itself is opened by whoever observes
            // that state.
            CustomIconButton(
                vector = Icons.Default.ShoppingCart,
                color = MaterialTheme.colorScheme.primary,
                size = 44.dp,
                padding = 8.dp,
                onClick = { showCartSheet.value = true },
                contentDescription = "Tampilkan pesanan / belanja",
                tooltip = "Tampilkan Belanja"
            )
            // Reading cartPerMeja here subscribes this composable to the snapshot map, so the
            // badge and count recompose when the table's cart changes. An empty cart shows no
            // badge rather than a "0".
            if (currentCart(cartPerMeja, currentMejaId).isNotEmpty()) {
                // Aligning to TopEnd inside the Box overlays the badge on the icon's corner
                // without changing the button's size.
                Box(Modifier.align(Alignment.TopEnd)) {
                    // The badge counts CartItem entries, not summed quantities; two units of one
                    // entry show as 1.
                    BadgeBox(
                        text = currentCart(cartPerMeja, currentMejaId).size.toString(),
                        bg = successSoft,
                        fontSize = MaterialTheme.typography.labelSmall.fontSize,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Spacer(Modifier.width(10.dp))

        // weight(1f) takes all leftover width, which pushes the order button to the far end.
        Column(Modifier.weight(1f)) {
            Text(
                text  = "${currentCart(cartPerMeja, currentMejaId).size} items",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )
            // The total comes from tax.grandTotal, not from the cart list, so it can differ from
            // the item count's source if the two fall out of step.
            Text(
                text       = "Rp ${formatCurrency(tax.grandTotal)}",
                color      = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.ExtraBold,
                style      = MaterialTheme.typography.headlineSmall
            )
        }

        Spacer(Modifier.width(4.dp))

        // Single button: kirim order ke dapur lalu buka sheet metode bayar
        val sudahOrder = allOrdered(cartPerMeja, currentMejaId)
        // sudahOrder is read once per composition and captured by the click lambda, so a tap
        // passes the value from the latest recomposition. It also drives the label, colour and
        // description, so these always agree with what the click sends.
        CustomButton(
            text = if (sudahOrder) "Checkout" else "Pesan & Bayar",
            onClick = {
                onOrderAndPayClick(
                    sudahOrder = sudahOrder, scope = scope,
                    cartPerMeja = cartPerMeja, currentMejaId = currentMejaId,
                    selectedMeja = selectedMeja, tipeOrder = tipeOrder, namaPelayan = namaPelayan,
                    restoCartDao = restoCartDao, snackbarHostState = snackbarHostState,
                    showPaymentDialog = showPaymentDialog
                )
            },
            backgroundColor = if (sudahOrder) MaterialTheme.colorScheme.primary
                              else successSoft,
            contentDescription = if (sudahOrder) "Semua item sudah dikirim ke dapur — lanjut bayar"
                                 else "Kirim order ke dapur lalu buka pembayaran"
        )
    }
}
