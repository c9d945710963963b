/*
 * Lets the user add other non-empty carts to the current one and pay them as one bill. The chosen
 * cart keys live in a remembered set. On every recomposition the merged list is rebuilt from the
 * current cart plus the chosen carts, taxes are recomputed from the summed price times quantity,
 * and the grand total is shown. Confirming passes the merged figures and the chosen keys out.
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
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.feature.transaksi.resto.CartItem
import snr.keikopos.feature.transaksi.resto.RestoTaxConfig
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.global.formatCurrency

/**
 * Gabung bill: keranjang [currentMejaId] ditambah keranjang meja/slot lain yang dipilih, dihitung
 * ulang dengan [taxConfig]. [onConfirm] menerima semua baris, subtotal, pajak daerah, service,
 * PPN, total dan kunci keranjang yang digabung (tanpa [currentMejaId]).
 */
@Composable
fun GabungBillDialog(
    cartPerMeja: Map<String, List<CartItem>>,
    listMeja: List<MejaEntity>,
    currentMejaId: String,
    taxConfig: RestoTaxConfig,
    onDismiss: () -> Unit,
    onConfirm: (items: List<CartItem>, subtotal: Double, pajakDaerah: Double, service: Double, ppn: Double, total: Double, selectedIds: Set<String>) -> Unit,
) {
    // Keys can only be toggled in from lain, and lain never contains currentMejaId.
    var dipilih by remember { mutableStateOf(emptySet<String>()) }
    // Carts with no lines are not offered, and the keys are sorted as strings.
    val lain = cartPerMeja.filter { (k, v) -> k != currentMejaId && v.isNotEmpty() }.keys.sorted()
    val items = cartPerMeja[currentMejaId].orEmpty() + dipilih.flatMap { cartPerMeja[it].orEmpty() }
    // Taxes are computed once on the merged subtotal. For example, carts of 20000 and 30000 at 10%
    // and 5% give 50000 + 5000 + 2500 = 57500.
    val tax = taxConfig.hitung(items.sumOf { it.harga * it.qty })
    // Confirming with an empty merged list does nothing and leaves the dialog open.
    CustomDialog(
        title = "Gabung Bill",
        onConfirm = { if (items.isNotEmpty()) onConfirm(items, tax.subtotal, tax.pajakDaerah, tax.service, tax.ppn, tax.grandTotal, dipilih) },
        onDismiss = onDismiss,
        confirmText = "Bayar Gabungan", dismissText = "Batal", type = DialogType.INFO,
    ) {
        Column(Modifier.fillMaxWidth()) {
            if (lain.isEmpty()) Text("Tidak ada pesanan lain untuk digabung")
            lain.forEach { id ->
                val cek = id in dipilih
                // Falls back to the raw key when no table has that id.
                val nama = listMeja.firstOrNull { it.id == id }?.let { "Meja ${it.nomor}" } ?: id
                Row(
                    Modifier.fillMaxWidth().clickable { dipilih = if (cek) dipilih - id else dipilih + id },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(cek, { dipilih = if (it) dipilih + id else dipilih - id })
                    Text(nama, Modifier.weight(1f))
                    // The amount in each row is that cart's own pre-tax subtotal.
                    Text(formatCurrency(cartPerMeja[id].orEmpty().sumOf { it.harga * it.qty }))
                }
            }
            Text(
                "Total gabungan: Rp ${formatCurrency(tax.grandTotal)}",
                Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
            )
        }
    }
}
