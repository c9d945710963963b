/*
 * Emulates Android's back handling on desktop, using one global AWT key post-processor and a stack
 * of registered handlers. Each BackHandler call adds its holder while it is in composition and
 * removes it on dispose. An Escape that reaches the post-processor unconsumed runs the newest
 * enabled holder.
 */
package snr.keikopos.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent

/**
 * Tombol kembali versi desktop: Escape yang belum dipakai komponen lain (dialog, menu, isian)
 * menjalankan [onBack] dari BackHandler aktif yang paling akhir terpasang, seperti tombol back
 * Android. Terlepas saat composable keluar dari komposisi.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Any?) {
    // Created once per call site. SideEffect refreshes enabled and onBack after each composition,
    // so the newest lambda runs without re-registering.
    val daftar = remember { PenanganKembali(enabled, onBack) }
    SideEffect {
        daftar.aktif = enabled
        daftar.aksi = onBack
    }
    DisposableEffect(daftar) {
        PenanganKembali.pasang(daftar)
        onDispose { PenanganKembali.lepas(daftar) }
    }
}

/** Escape di dalam elemen ini memanggil [onBack] bila anak-anaknya tidak memakainya. */
fun Modifier.escapeBack(onBack: () -> Unit): Modifier = onKeyEvent {
    if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) {
        onBack()
        true
    } else false
}

private class PenanganKembali(var aktif: Boolean, var aksi: () -> Any?) {
    companion object {
        private val tumpukan = mutableListOf<PenanganKembali>()
        private var terpasang = false

        fun pasang(p: PenanganKembali) {
            tumpukan.add(p)
            if (!terpasang) {
                terpasang = true
                // Installed only once and never removed. Post-processors see events after the
                // focused component, so an Escape already consumed by a field or dialog is
                // ignored.
                KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor { e ->
                    if (e.id != KeyEvent.KEY_PRESSED || e.keyCode != KeyEvent.VK_ESCAPE || e.isConsumed) return@addKeyEventPostProcessor false
                    // Disabled holders are skipped, so an older enabled one can still receive the
                    // key. Consuming the event and returning true stops any further handling.
                    val p = tumpukan.lastOrNull { it.aktif } ?: return@addKeyEventPostProcessor false
                    p.aksi()
                    e.consume()
                    true
                }
            }
        }

        fun lepas(p: PenanganKembali) {
            tumpukan.remove(p)
        }
    }
}
