package snr.keikopos.shared.repository

/** Mode operasi sesi (nilai [snr.keikopos.data.SessionManager.operationMode]). */
enum class OperationMode { STAND_ALONE, LOCAL_LAN, CLOUD_VPS }
