/*
 * Records each request the local server answers in a bounded, newest-first Compose list that the
 * monitor window reads. pastikanAktif hooks catat into ServerManager as its observer, and every
 * call after that stamps the current time and puts the record at the front.
 */
package snr.keikopos.monitor

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.Snapshot
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import snr.keikopos.services.ServerManager

/** Satu permintaan yang dijawab server lokal. [pembayaran]: penjualan yang dikirim perangkat kasir. */
data class CatatanMonitor(val jam: String, val metode: String, val jalur: String, val status: Int) {
    val pembayaran: Boolean get() = metode == "POST" && jalur.startsWith("/sync/JualHead")
}

/** Perekam permintaan server lokal ([ServerManager]) untuk jendela monitor; menyimpan [BATAS] terakhir. */
object MonitorRecorder {
    const val BATAS = 200
    private val format = DateTimeFormatter.ofPattern("HH:mm:ss")

    /** Terbaru di depan. */
    val catatan = mutableStateListOf<CatatanMonitor>()

    /** Pasang perekam pada server lokal (sekali; berlaku juga untuk server yang dinyalakan nanti). */
    fun pastikanAktif() {
        ServerManager.pengamat = ::catat
    }

    internal fun catat(metode: String, jalur: String, status: Int) {
        val baru = CatatanMonitor(LocalTime.now().format(format), metode, jalur, status)
        // Adding and trimming inside one snapshot lets server threads change the list while the UI
        // sees both changes together; at 201 entries, removeRange(200, 201) drops the oldest.
        Snapshot.withMutableSnapshot {
            catatan.add(0, baru)
            if (catatan.size > BATAS) catatan.removeRange(BATAS, catatan.size)
        }
    }
}
