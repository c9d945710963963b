/*
 * Callable that starts serah price editing for one material row, setting its kodeBahan as the
 * edited code and prefilling the text field.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionMaterialUseEntity

internal class EditSerahAction(
    private val m: ProductionMaterialUseEntity,
    private val editingSerahKode: MutableState<String?>,
    private val editingSerahValue: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        editingSerahKode.setEditingSerahKode(m.kodeBahan)
        // A price of 0.0 or less prefills an empty field; otherwise the fraction is dropped, so
        // 1250.75 prefills "1250".
        editingSerahValue.setEditingSerahValue(
            if (m.hargaSerah > 0.0) m.hargaSerah.toLong().toString() else ""
        )
    }
}
