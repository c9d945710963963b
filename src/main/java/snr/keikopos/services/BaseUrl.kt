/*
 * Builds server base addresses from the current session on every read, so changed settings apply
 * without a restart.
 */
package snr.keikopos.services

import snr.keikopos.data.SessionManager

/**
 * Alamat server menurut pengaturan sesi. [BASE_URL] = server cloud toko (login master, lisensi),
 * dibaca dari [SessionManager.cloudServerUrl]; [ROOT_URL] = server data mode aktif (server LAN
 * di `http://<ip>:8080` untuk LOCAL_LAN, selain itu server cloud).
 */
object BaseUrl {
    val BASE_URL: String get() = SessionManager.getInstance().cloudServerUrl.trim().trimEnd('/')

    /**
     * Only LOCAL_LAN builds the LAN address, from the trimmed IP and ServerManager.PORT;
     * STAND_ALONE, CLOUD_VPS and any unrecognized mode fall back to BASE_URL.
     */
    val ROOT_URL: String
        get() = SessionManager.getInstance().let { hitungRootUrl(it.operationMode, it.localServerIp) }

    /** Server data untuk [mode] dengan IP server lokal [ip]. */
    fun hitungRootUrl(mode: String, ip: String): String =
        if (ModeKoneksi.memakaiServerLokal(mode)) "http://${ip.trim()}:${ServerManager.PORT}" else BASE_URL
}

/** Pilihan mode operasional di pengaturan koneksi. */
object ModeKoneksi {
    val OPSI: List<String> = listOf("STAND_ALONE", "LOCAL_LAN", "CLOUD_VPS")

    fun memakaiServerLokal(mode: String): Boolean = mode == "LOCAL_LAN"
}
