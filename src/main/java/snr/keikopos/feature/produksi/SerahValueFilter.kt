package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

/**
 * Menyaring input harga serah: hanya angka, titik dan koma yang disimpan.
 */
internal class SerahValueFilter(
    private val editingSerahValue: MutableState<String>
) : (String) -> Unit {

    override fun invoke(value: String) {
        // Both '.' and ',' are kept so either decimal mark can be typed; the save action turns ','
        // into '.' before parsing.
        val filtered = value.filter { it.isDigit() || it == '.' || it == ',' }
        editingSerahValue.setEditingSerahValue(filtered)
    }
}
