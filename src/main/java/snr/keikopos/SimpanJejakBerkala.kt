package snr.keikopos

import kotlinx.coroutines.delay
import snr.keikopos.services.JejakSync

/** Simpan jejak bila berubah, diulang setiap 30 detik. */
internal suspend fun simpanJejakBerkala() {
    // This loop never ends by itself; it stops only when the calling coroutine is cancelled.
    while (true) {
        JejakSync.simpanBilaBerubah()
        delay(30_000)
    }
}
