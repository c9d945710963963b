/*
 * Builds a separate bill from chosen cart lines and prices it with the whole cart's tax ratio.
 * totalSplit scales the subtotal of the chosen lines by the cart's grand total over its subtotal.
 * The dialog keeps a bill name and a set of chosen line ids, and recomputes the split total on
 * every recomposition.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.transaksi.resto.CartItem
import snr.keikopos.feature.transaksi.resto.TaxResult
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType
import snr.keikopos.global.formatCurrency

/**
 * Tagihan bagian [items] dari keranjang yang pajaknya [tax]: subtotal bagian dikali rasio
 * grand total / subtotal keranjang (pajak dan service ikut sebanding). 0 bila keranjang kosong.
 */
internal fun totalSplit(items: List<CartItem>, tax: TaxResult): Double {
    val sub = items.sumOf { it.harga * it.qty }
    // Example: a cart with subtotal 100000 and grand total 115000 has a ratio of 1.15, so lines
    // worth 40000 give 46000.00. Each split is rounded on its own, so several splits can add up to
    // a few cents more or less than the grand total.
    return if (tax.subtotal > 0) Math.rint(sub * tax.grandTotal / tax.subtotal * 100.0) / 100.0 else 0.0
}

/** Pilih baris keranjang untuk dicetak sebagai bill terpisah bernama [onConfirm]'s billName. */
@Composable
fun SplitBillDialog(
    cartItems: List<CartItem>,
    tax: TaxResult,
    onDismiss: () -> Unit,
    onConfirm: (billName: String, items: List<CartItem>, total: Double) -> Unit,
) {
    var nama by remember { mutableStateOf("Split 1") }
    var dipilih by remember { mutableStateOf(emptySet<String>()) }
    // The chosen lines keep cart order, whatever order they were clicked in.
    val items = cartItems.filter { it.id in dipilih }
    // The total is 0.0 while nothing is chosen or the cart subtotal is zero.
    val total = totalSplit(items, tax)
    // A blank name is sent as "Split". Confirming with no lines chosen does nothing.
    CustomDialog(
        title = "Split Bill",
        onConfirm = { if (items.isNotEmpty()) onConfirm(nama.ifBlank { "Split" }, items, total) },
        onDismiss = onDismiss,
        confirmText = "Cetak Split", dismissText = "Batal", type = DialogType.INFO,
    ) {
        Column(Modifier.fillMaxWidth()) {
            CustomInput(value = nama, onValueChange = { nama = it }, label = "Nama bill", modifier = Modifier.fillMaxWidth())
            cartItems.forEach { ci ->
                val cek = ci.id in dipilih
                Row(
                    Modifier.fillMaxWidth().clickable { dipilih = if (cek) dipilih - ci.id else dipilih + ci.id },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(cek, { dipilih = if (it) dipilih + ci.id else dipilih - ci.id })
                    Text("${ci.qty} x ${ci.namaBarang}", Modifier.weight(1f))
                    // The row shows the line's pre-tax amount, not its share of taxes.
                    Text(formatCurrency(ci.harga * ci.qty))
                }
            }
            Text(
                "Total split: Rp ${formatCurrency(total)}",
                Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
            )
        }
    }
}
