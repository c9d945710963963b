/*
 * Builds three sales-order reports from a single fetch of the period's orders, sorted by date and
 * then order number. The only variation in the fetch is the last getFiltered argument, which is
 * true only for the undelivered report. Any name other than the first two falls through to the
 * per-salesman recap.
 */
package snr.keikopos.feature.laporan.transaksi

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.sections.FilterLaporan
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Laporan sales order periode: daftar semua SO, SO OPEN yang belum difakturkan (dengan hari
 * keterlambatan dari tanggal kirim), dan rekap nilai pesanan per salesman.
 */
internal fun laporanSalesOrder(nama: String, f: FilterLaporan, switcher: RepositorySwitcher): ListReportData {
    val fmt = ::formatReportNumber
    val (dari, sampai, periode) = periodeFilter(f)
    val so = switcher.jualOrderRepository.getFiltered("", dari, sampai, null, nama == "Sales Order Belum Terkirim")
        .sortedWith(compareBy({ it.tanggal }, { it.noOrder }))
    // A null or blank salesman is shown as "-". In the recap, all such orders therefore form one
    // group.
    val salesman = { s: String? -> s?.takeIf { it.isNotBlank() } ?: "-" }
    return when (nama) {
        "Daftar Sales Order" -> ListReportData(
            title = "DAFTAR SALES ORDER", periode = periode, landscape = true,
            headers = listOf("No. SO", "Tanggal", "Customer", "Salesman", "Tgl Kirim", "Status", "No. Faktur", "Nilai"),
            rows = so.map {
                listOf(it.noOrder, it.tanggal.take(10), it.pelanggan, salesman(it.salesman), it.tglKirim.orEmpty().take(10), it.status,
                    it.noTrx ?: "-", fmt(it.total))
            },
            footerRow = listOf("TOTAL", "${so.size} SO", "", "", "", "", "", fmt(so.sumOf { it.total })),
        )
        "Sales Order Belum Terkirim" -> {
            // Today is parsed from the first ten characters of todayStr and is the reference for
            // lateness.
            val hariIni = LocalDate.parse(todayStr().take(10))
            // Returns the number of days the delivery date lies before today, or null when there
            // is no date, the date cannot be parsed, or it is today or later. Example: a delivery
            // date three days ago gives 3, and today's date gives 0, which becomes null.
            fun terlambat(tglKirim: String?) = tglKirim?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
                ?.let { ChronoUnit.DAYS.between(it, hariIni) }?.takeIf { it > 0 }
            // The footer counts only orders with a non-null lateness, and the rows show "-" for
            // the others.
            ListReportData(
                title = "SALES ORDER BELUM TERKIRIM", periode = periode, landscape = true,
                headers = listOf("No. SO", "Tanggal", "Customer", "Salesman", "Tgl Kirim", "Terlambat (hari)", "Nilai"),
                rows = so.map {
                    listOf(it.noOrder, it.tanggal.take(10), it.pelanggan, salesman(it.salesman), it.tglKirim.orEmpty().take(10),
                        terlambat(it.tglKirim)?.toString() ?: "-", fmt(it.total))
                },
                footerRow = listOf("TOTAL", "${so.size} SO", "", "", "", "${so.count { terlambat(it.tglKirim) != null }} terlambat",
                    fmt(so.sumOf { it.total })),
            )
        }
        else -> {
            // The sorted map lists salesmen in string order, with the "-" group placed wherever
            // that order puts it.
            val rekap = so.groupBy { salesman(it.salesman) }.toSortedMap()
            // Example: 250 invoiced out of 1,000 ordered gives the formatted 25 plus "%". A zero
            // order value gives "-" instead of dividing by zero.
            fun persen(a: Double, b: Double) = if (b != 0.0) fmt(a / b * 100.0) + "%" else "-"
            // An order counts as invoiced once it has a noTrx, in the per-salesman rows as well as
            // the footer.
            val faktur = so.filter { it.noTrx != null }
            ListReportData(
                title = "REKAP SALES ORDER PER SALESMAN", periode = periode,
                headers = listOf("Salesman", "Jumlah SO", "Nilai Pesanan", "SO Difakturkan", "Nilai Difakturkan", "% Difakturkan"),
                rows = rekap.map { (s, l) ->
                    val fk = l.filter { it.noTrx != null }
                    listOf(s, l.size.toString(), fmt(l.sumOf { it.total }), fk.size.toString(), fmt(fk.sumOf { it.total }),
                        persen(fk.sumOf { it.total }, l.sumOf { it.total }))
                },
                footerRow = listOf("TOTAL", so.size.toString(), fmt(so.sumOf { it.total }), faktur.size.toString(),
                    fmt(faktur.sumOf { it.total }), persen(faktur.sumOf { it.total }, so.sumOf { it.total })),
            )
        }
    }
}
