package snr.keikopos.shared.repository

import snr.keikopos.services.PerangkatTerikat
import snr.keikopos.services.TerminalIdPerangkat

/** Perangkat yang terikat ke Terminal ID di daftar toko (dipegang server data mode sesi). */
class BoundedDeviceRepository {
    /** Perangkat yang memakai [terminalId], atau null bila belum dipakai. */
    suspend fun getByTerminalId(terminalId: String): PerangkatTerikat? = TerminalIdPerangkat.cari(terminalId)
}
