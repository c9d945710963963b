package snr.keikopos.feature.transaksi.penjualan.ui

import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.util.bandingNomorTransaksi
import snr.keikopos.util.pembandingAngkaRiwayat
import snr.keikopos.util.pembandingTanggalRiwayat
import snr.keikopos.util.pembandingTeksRiwayat

/**
 * "Semua" comes first as the no-filter choice; the others are status values.
 */
private val SO_LIST_STATUS_OPTIONS = listOf("Semua", "OPEN", "TERKIRIM")
/**
 * Wide date bounds stand for an unfiltered range when no date is chosen.
 */
private const val SO_LIST_FROM_ANY = "2000-01-01"
private const val SO_LIST_TO_ANY = "2999-12-31"

/**
 * Returns "yyyy-MM-dd" in the device time zone. If reading the clock fails, it returns an empty
 * string rather than throwing.
 */
private fun soHariIni(): String = try {
    Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
}
catch (_: Exception) { "" }

/** Tanggal tanpa jam (10 karakter) diperluas menjadi akhir hari itu. */
fun batasAkhirTanggalSo(tanggal: String): String =
    if (tanggal.length == 10) "$tanggal 23:59:59" else tanggal

/**
 * Keys must match the first items of SO_LIST_SORT_OPTIONS so each sort choice finds its
 * comparator. Order numbers compare with the terminal id passed in.
 */
private fun pembandingSo(terminalId: String): Map<String, Comparator<JualOrderHeadEntity>> = mapOf(
    "tanggal" to pembandingTanggalRiwayat { it.tanggal },
    "noOrder" to Comparator<JualOrderHeadEntity> { a, b -> bandingNomorTransaksi(a.noOrder, b.noOrder, terminalId) },
    "pelanggan" to pembandingTeksRiwayat { it.pelanggan },
    "status" to pembandingTeksRiwayat { it.status },
    "salesman" to pembandingTeksRiwayat { it.salesman },
    "total" to pembandingAngkaRiwayat { it.total }
)

private val SO_LIST_SORT_OPTIONS = listOf(
    "tanggal" to "Tanggal",
    "noOrder" to "No. SO",
    "pelanggan" to "Pelanggan",
    "status" to "Status",
    "salesman" to "Salesman",
    "total" to "Total"
)
