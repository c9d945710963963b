/*
 * Holds the session's RepositorySwitcher and exposes its repositories. The switcher is either
 * built by bangunSwitcherSesi with the given mode and server, or built lazily on first access from
 * the mode stored in the session, falling back to STAND_ALONE.
 */
package snr.keikopos.db

import io.ktor.client.HttpClient
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher

/** Switcher repository sesi yang sedang berlaku, plus jalan pintas ke repository-nya. */
object RepositoryHelper {
    @Volatile
    private var aktif: RepositorySwitcher? = null

    /** Switcher sesi; dibangun dari mode tersimpan bila belum ada. */
    @get:JvmName("switcherValue")
    val switcher: RepositorySwitcher
        get() = aktif ?: synchronized(this) {
            // The value is checked again under the lock so that two threads arriving together
            // build only one switcher.
            aktif ?: RepositorySwitcher(modeTersimpan()).also { aktif = it }
        }

    fun getSwitcher(): RepositorySwitcher = switcher

    /** Buang switcher sesi (mis. mode koneksi diganti); akses berikutnya membangun yang baru. */
    fun resetSwitcher() {
        // The next read rebuilds from the stored mode, not from a mode passed earlier to
        // bangunSwitcherSesi.
        aktif = null
    }

    /**
     * Bangun switcher sesi untuk [mode] setelah login master; [baseUrl] = server cloud (akun
     * master). Server data ([rootUrl]) dibaca lapisan sinkron sendiri dari pengaturan sesi.
     */
    fun bangunSwitcherSesi(httpClient: HttpClient, baseUrl: String, rootUrl: String, mode: OperationMode): RepositorySwitcher =
        RepositorySwitcher(mode, httpClient, baseUrl).also { aktif = it }

    /** Antrean sinkron sesi; null di STAND_ALONE. */
    fun syncRepositoryAda() = switcher.syncRepository

    /**
     * Every accessor reads switcher anew, so after a reset or a new session the next call reaches
     * the new repositories.
     */
    val authRepository get() = switcher.authRepository
    /**
     * JvmName keeps the generated getter from clashing with the same-named get function beside it.
     */
    @get:JvmName("jualRepositoryValue") val jualRepository get() = switcher.jualRepository
    fun getJualRepository() = switcher.jualRepository
    @get:JvmName("barangRepositoryValue") val barangRepository get() = switcher.barangRepository
    fun getBarangRepository() = switcher.barangRepository
    @get:JvmName("lokasiRepositoryValue") val lokasiRepository get() = switcher.lokasiRepository
    fun getLokasiRepository() = switcher.lokasiRepository
    val dashboardRepository get() = switcher.dashboardRepository
    val labelQueueRepository get() = switcher.labelQueueRepository
    fun getJualOrderRepository() = switcher.jualOrderRepository
    fun getJurnalRepository() = switcher.getJurnalRepository()
    fun getServiceTicketRepository() = switcher.getServiceTicketRepository()
    @get:JvmName("boundedDeviceRepositoryValue") val boundedDeviceRepository get() = switcher.boundedDeviceRepository
    fun getBoundedDeviceRepository() = switcher.boundedDeviceRepository
    @get:JvmName("sumberDataLaporanValue") val sumberDataLaporan get() = switcher.sumberDataLaporan
    fun getSumberDataLaporan() = switcher.sumberDataLaporan

    /**
     * A stored name that is not an OperationMode constant, or any failure reading the session,
     * yields STAND_ALONE.
     */
    private fun modeTersimpan(): OperationMode =
        runCatching { OperationMode.valueOf(SessionManager.getInstance().operationMode) }.getOrDefault(OperationMode.STAND_ALONE)
}
