/*
 * Computes a tax-inclusive price from a pre-tax amount and a PPN rate. It shows both the tax and
 * the total, and hands the pre-tax amount and the total back to the caller.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.ingatTeksAngka

/** Harga setelah PPN [tarifPersen] persen dari harga sebelum pajak [dpp]. */
fun hargaDenganPpn(dpp: Double, tarifPersen: Double): Double = dpp * (1 + tarifPersen / 100)

/**
 * Kalkulator PPN: harga sebelum pajak dan tarif PPN (bawaan tarif perusahaan, atau 11%)
 * menghasilkan harga termasuk PPN. [onConfirm] menerima (harga sebelum PPN, harga termasuk PPN).
 */
@Composable
fun CalculatorPPNScreen(onClose: () -> Unit, onConfirm: (Double, Double) -> Unit) {
    // Falls back to 11.0 when there is no current company or it has no ppnVal.
    val tarifAwal = LocalSessionManager.current.currentPerusahaan?.ppnVal ?: 11.0
    var dpp by remember { mutableStateOf(0.0) }
    // remember keeps only the first tarifAwal, so a later change of company does not reset a rate
    // already shown.
    var tarif by remember { mutableStateOf(tarifAwal) }
    // Example: dpp 100000 at tarif 11 gives 100000 × 1.11 = 111000.
    val total = hargaDenganPpn(dpp, tarif)
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Kalkulator PPN", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        val (dppTeks, ubahDpp) = ingatTeksAngka(dpp) { dpp = it }
        CustomInput(value = dppTeks, onValueChange = ubahDpp, label = "Harga sebelum PPN", visualTransformation = ThousandSeparatorTransformation())
        // A typed rate replaces the company default for this form only; it lives in local state
        // and is not written anywhere.
        val (tarifTeks, ubahTarif) = ingatTeksAngka(tarif) { tarif = it }
        CustomInput(value = tarifTeks, onValueChange = ubahTarif, label = "Tarif PPN (%)")
        // The PPN amount is derived as total minus dpp, which is 11000 in the example above.
        Text("PPN: ${formatThousandSeparator(total - dpp)}  ·  Harga termasuk PPN: ${formatThousandSeparator(total)}", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Returns the pre-tax amount and the total, not the tax; onClose runs after onConfirm.
            CustomButton("PAKAI", { onConfirm(dpp, total); onClose() })
            CustomOutlinedButton("TUTUP", onClose)
        }
    }
}
