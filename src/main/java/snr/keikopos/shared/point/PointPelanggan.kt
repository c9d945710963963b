/*
 * Works out whether member points have expired and builds the matching label. Only the first ten
 * characters of each date are compared, as text.
 */
package snr.keikopos.shared.point

/** Masa berlaku point member pelanggan. */
object PointPelanggan {
    /**
     * True bila tanggal berlaku point ([pointExpired], `yyyy-MM-dd...`) sudah lewat pada [hariIni]:
     * point masih berlaku sampai akhir tanggal itu. Tanggal kosong = tidak pernah kedaluwarsa.
     */
    fun pointKedaluwarsa(pointExpired: String?, hariIni: String): Boolean {
        val batas = pointExpired?.trim()?.take(10)?.takeIf { it.isNotEmpty() } ?: return false
        // Comparing yyyy-MM-dd text gives the same order as the calendar. An equal day is not
        // greater, so points are still valid on the expiry day itself.
        return hariIni.trim().take(10) > batas
    }

    /** Keterangan masa berlaku untuk kartu pelanggan; kosong untuk pelanggan non-point atau tanpa tanggal. */
    fun keteranganKedaluwarsa(pointExpired: String?, hariIni: String, nonPoint: Int?): String {
        // A non-point customer gets no label, and the dates are never checked.
        if (nonPoint == 1) return ""
        val batas = pointExpired?.trim()?.take(10)?.takeIf { it.isNotEmpty() } ?: return ""
        return if (pointKedaluwarsa(pointExpired, hariIni)) "Point berakhir $batas" else "Point berlaku s/d $batas"
    }
}
