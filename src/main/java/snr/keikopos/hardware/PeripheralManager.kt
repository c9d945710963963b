/*
 * Drives the customer pole display and the cash drawer from session settings. PoleFormat fits text
 * to the 2 x 20 display, and showWelcome and showOnPole send two lines behind a clear-screen
 * prefix. Both drawer methods send the ESC p pulse through the receipt printer. Each output is
 * skipped when its support flag is off.
 */
package snr.keikopos.hardware

import snr.keikopos.data.SessionManager
import java.awt.Toolkit

/** Teks dua baris untuk pole display (2 x 20 karakter). */
object PoleFormat {
    const val LEBAR = 20

    /** Baris 1 = [status], baris 2 = [keterangan], masing-masing dipotong/diisi spasi sampai 20 karakter. */
    fun status(status: String, keterangan: String): Pair<String, String> = baris(status) to baris(keterangan)

    /**
     * Longer text is cut and shorter text padded, so each line is exactly 20 characters and the
     * second line starts on the display's second row.
     */
    internal fun baris(teks: String) = teks.take(LEBAR).padEnd(LEBAR)
}

/** Perangkat kasir selain printer struk: pole display dan laci kas, sesuai pengaturan sesi. */
object PeripheralManager {
    /** Sambutan di pole display saat aplikasi mulai. */
    fun showWelcome(sessionManager: SessionManager) =
        showOnPole(sessionManager, PoleFormat.baris(tengah("SELAMAT DATANG", PoleFormat.LEBAR)) to
            PoleFormat.baris(tengah(sessionManager.storeName, PoleFormat.LEBAR)))

    /**
     * Tampilkan dua baris di pole display bila didukung: ESC @ dan CLR (0x0C) mengosongkan layar,
     * lalu 40 karakter mengisi baris 1 dan 2. Perangkatnya dinamai menurut port COM di pengaturan.
     */
    fun showOnPole(sessionManager: SessionManager, baris: Pair<String, String>) {
        if (!sessionManager.supportPoleDisplay) return
        // A blank COM port setting gives the device name "pole-display".
        val port = sessionManager.poleDisplayComPort.ifBlank { "display" }
        // The lines are padded again here, so callers may pass text of any length.
        kirimKePerangkat("pole-$port", EscPos.bytes("\u001B@\u000C" + PoleFormat.baris(baris.first) + PoleFormat.baris(baris.second)))
    }

    /**
     * Buka laci kas (pulsa ESC p lewat printer struk) bila laci didukung dan ada uang tunai.
     * Pemanggil menamai argumennya (grandTotal, sessionManager) atau (nominalUang, session).
     */
    fun openCashDrawerIfConfigured(
        grandTotal: Double = 0.0,
        sessionManager: SessionManager? = null,
        nominalUang: Double = grandTotal,
        session: SessionManager? = sessionManager,
    ) {
        // The two parameter pairs alias each other through their defaults, so either naming style
        // reaches the same values. With no session given, the singleton is used.
        val s = session ?: SessionManager.getInstance()
        // No pulse is sent when the drawer is unsupported, the cash amount is zero or negative, or
        // no receipt printer is set, since the pulse travels through that printer.
        if (!s.supportCashDrawer || nominalUang <= 0.0 || s.printerName.isBlank()) return
        kirimKePerangkat(s.printerName, EscPos.bytes(EscPos.BUKA_LACI))
    }

    /** Buka laci kas tanpa transaksi (tombol laci di kasir) bila laci didukung. */
    fun openCashDrawer(session: SessionManager) {
        if (!session.supportCashDrawer || session.printerName.isBlank()) return
        kirimKePerangkat(session.printerName, EscPos.bytes(EscPos.BUKA_LACI))
    }
}

/** Bunyi peringatan kasir (mis. barang tidak ditemukan); diam bila tidak ada perangkat suara. */
fun bunyiPeringatanKasir() {
    // runCatching swallows any error thrown by the toolkit, e.g. in a headless environment.
    runCatching { Toolkit.getDefaultToolkit().beep() }
}
