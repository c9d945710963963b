/*
 * Maps the master account's type to package limits. The type is trimmed and lowercased, "small"
 * gets fixed caps, and anything else, including null, gets Int.MAX_VALUE for every cap, which the
 * helpers treat as unlimited.
 */
package snr.keikopos.services

import snr.keikopos.data.SessionManager

/**
 * Batas paket akun master menurut tipenya (`muType`). Paket "small" dibatasi; tipe lain tanpa batas.
 */
object TenantLimitService {
    data class TenantLimits(val maxItems: Int, val maxTransactionsPerDay: Int, val maxLocations: Int)

    private val TANPA_BATAS = TenantLimits(Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)

    /**
     * For example, " Small " matches "small" after trimming and lowercasing.
     */
    fun getLimitsForType(type: String?): TenantLimits = when (type?.trim()?.lowercase()) {
        "small" -> TenantLimits(maxItems = 500, maxTransactionsPerDay = 100, maxLocations = 1)
        else -> TANPA_BATAS
    }

    fun getLimitsFromSession(): TenantLimits = getLimitsForType(SessionManager.getInstance().muType)

    /** True bila [jumlah] sudah mencapai 80% dari [batas]. */
    fun isNearLimit(jumlah: Int, batas: Int): Boolean = batas != Int.MAX_VALUE && jumlah * 5L >= batas * 4L

    fun isWithinLocationsLimit(jumlah: Int, limits: TenantLimits): Boolean = jumlah <= limits.maxLocations

    fun describeLimits(limits: TenantLimits): String {
        // Int.MAX_VALUE is printed as "tanpa batas", matching the caps in TANPA_BATAS.
        fun teks(n: Int) = if (n == Int.MAX_VALUE) "tanpa batas" else n.toString()
        return "Batas paket: ${teks(limits.maxItems)} barang, ${teks(limits.maxTransactionsPerDay)} transaksi/hari, " +
            "${teks(limits.maxLocations)} lokasi."
    }
}
