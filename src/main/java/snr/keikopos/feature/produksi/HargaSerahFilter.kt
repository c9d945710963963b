/*
 * Keeps only digits, '.' and ',' from typed text before storing it as the handover price text, so
 * "Rp 1.500,00" becomes ".1.500,00".
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

internal class HargaSerahFilter(private val addMatHargaSerah: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { setHargaSerah(addMatHargaSerah, it.filter { c -> c.isDigit() || c == '.' || c == ',' }) }
}
