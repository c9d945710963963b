/*
 * Forwards each new material-code text to setKode, which updates addMatKode.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

internal class AddMatKodeChangeHandler(private val addMatKode: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { setKode(addMatKode, it) }
}
