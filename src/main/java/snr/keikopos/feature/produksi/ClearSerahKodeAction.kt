/*
 * Callable that ends serah price editing by clearing the selected material code to null.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

internal class ClearSerahKodeAction(
    private val editingSerahKode: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        editingSerahKode.setEditingSerahKode(null)
    }
}
