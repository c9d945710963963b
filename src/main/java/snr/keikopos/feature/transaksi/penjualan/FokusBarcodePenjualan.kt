/*
 * Global counter asking the cashier screen to refocus its barcode input. Any caller uses `minta`,
 * and the screen reacts when the observed value changes. Only the change matters, not the number
 * itself.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.mutableIntStateOf

/** Permintaan dari luar layar kasir agar isian barcode kembali difokus (jendela kasir dinaikkan). */
object FokusBarcodePenjualan {
    /** Bertambah setiap ada permintaan; layar kasir memfokus isian kode saat nilainya berubah. */
    val permintaan = mutableIntStateOf(0)

    /**
     * Int overflow wraps around, which still counts as a change.
     */
    fun minta() { permintaan.intValue += 1 }
}
