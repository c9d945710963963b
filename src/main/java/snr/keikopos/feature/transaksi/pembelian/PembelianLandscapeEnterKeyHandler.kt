package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import snr.keikopos.global.isEnterFisik

/**
 * Menangkap Enter fisik (saat KeyDown) lalu memindahkan fokus ke field
 * berikutnya; event lain diteruskan.
 */
class PembelianLandscapeEnterKeyHandler(
    private val focusManager: FocusManager,
) : (KeyEvent) -> Boolean {

    override fun invoke(it: KeyEvent): Boolean {
        // Only the KeyDown of a physical Enter is handled, so focus moves once per press; KeyUp
        // and all other keys return false and pass on.
        if (it.type != KeyEventType.KeyDown || !it.isEnterFisik) return false
        focusManager.moveFocus(FocusDirection.Next)
        // Returning true consumes the Enter so no other handler acts on it.
        return true
    }
}
