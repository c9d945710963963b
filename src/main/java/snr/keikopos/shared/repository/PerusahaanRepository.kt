/*
 * Reads the company profile from the current session. Saving replaces the session's company list
 * with a one-element list.
 */
package snr.keikopos.shared.repository

import snr.keikopos.data.SessionManager
import snr.keikopos.models.PerusahaanModel

/** Data perusahaan toko yang dimuat sesi dari pengaturan toko. */
class PerusahaanRepository {
    fun getPerusahaan(): PerusahaanModel? = SessionManager.getInstance().currentPerusahaan

    /** Simpan profil perusahaan toko (satu-satunya) ke pengaturan toko dan ke sesi. */
    suspend fun savePerusahaan(p: PerusahaanModel) = SessionManager.getInstance().replacePerusahaan(listOf(p))
}
