/*
 * Computes a selling price from cost plus a markup percentage in a small form and hands both
 * numbers back to the caller.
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
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.ingatTeksAngka

/** Harga jual dari [hpp] ditambah margin [marginPersen] persen. */
fun hargaDariMargin(hpp: Double, marginPersen: Double): Double = hpp * (1 + marginPersen / 100)

/**
 * Kalkulator harga jual: HPP dan margin (%) menghasilkan harga jual. [onConfirm] menerima
 * (HPP, harga jual).
 */
@Composable
fun CalculatorHargaScreen(onClose: () -> Unit, onConfirm: (Double, Double) -> Unit) {
    // Both inputs start at 0, so the shown price also starts at 0.
    var hpp by remember { mutableStateOf(0.0) }
    var margin by remember { mutableStateOf(0.0) }
    // Recomputed on every composition rather than stored. The margin is applied to cost, so hpp
    // 10000 with margin 25 gives 10000 × 1.25 = 12500.
    val harga = hargaDariMargin(hpp, margin)
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Kalkulator Harga", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // ingatTeksAngka pairs the field's text with a change handler; the lambda writes the
        // number into hpp, which drives the recompute above.
        val (hppTeks, ubahHpp) = ingatTeksAngka(hpp) { hpp = it }
        CustomInput(value = hppTeks, onValueChange = ubahHpp, label = "HPP", visualTransformation = ThousandSeparatorTransformation())
        val (marginTeks, ubahMargin) = ingatTeksAngka(margin) { margin = it }
        // Unlike HPP, the margin is shown without thousand separators.
        CustomInput(value = marginTeks, onValueChange = ubahMargin, label = "Margin (%)")
        Text("Harga jual: ${formatThousandSeparator(harga)}", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // onConfirm receives the current values before onClose runs, so the caller gets them
            // even if closing removes this form.
            CustomButton("PAKAI", { onConfirm(hpp, harga); onClose() })
            CustomOutlinedButton("TUTUP", onClose)
        }
    }
}
