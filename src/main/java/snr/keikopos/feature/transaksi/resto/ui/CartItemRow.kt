/*
 * Shows one cart row by adapting four separate callbacks to CartItemContent.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.runtime.Composable
import snr.keikopos.feature.transaksi.resto.CartItem

/** Satu baris keranjang di [CartPanel], digambar oleh [CartItemContent]. */
@Composable
internal fun CartItemRow(
    item: CartItem,
    compact: Boolean,
    onRemove: () -> Unit,
    onNoteClick: () -> Unit,
    onDecrement: () -> Unit,
    onIncrement: () -> Unit,
) {
    // Only the sign of delta matters: a negative delta calls onDecrement, and zero or positive
    // calls onIncrement. The returned composable is invoked at once.
    CartItemContent(compact, item, { onNoteClick() }, { onRemove() }, { _, delta -> if (delta < 0) onDecrement() else onIncrement() })()
}
