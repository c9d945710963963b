package snr.keikopos

import snr.keikopos.data.SessionManager
import snr.keikopos.services.ServerManager

/** Jalankan server embedded bila mesin ini adalah host LAN yang tercatat di sesi. */
internal suspend fun hostLanCheck(sessionManager: SessionManager) {
    val hostIp = sessionManager.localServerIp
    // The blank check comes first, so an empty IP never reaches the own-machine address test and
    // no server starts.
    if (sessionManager.operationMode == "LOCAL_LAN" &&
        hostIp.isNotBlank() &&
        ServerManager.isSupported() &&
        ServerManager.apakahAlamatMesinSendiri(hostIp)
    ) {
        ServerManager.startServer()
        // The logged port is fixed at 8080 here, whatever port startServer actually uses.
        println("[App] host LAN: server embedded siap di http://$hostIp:8080 (otomatis)")
    }
}
