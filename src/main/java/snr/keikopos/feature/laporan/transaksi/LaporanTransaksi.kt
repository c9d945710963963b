/*
 * Routes a report name to the builder that handles it and returns null for names outside this
 * group, so a caller can try another group. Every builder takes its day range and period caption
 * from periodeFilter, which cuts both dialog dates to their first ten characters. This file also
 * holds two builders. One groups purchase lines per supplier with batch expiry dates. The other is
 * a customer point card whose opening balances are rebuilt from the current points and the full
 * note history.
 */
package snr.keikopos.feature.laporan.transaksi

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.kartu.MutasiKartu
import snr.keikopos.feature.laporan.kartu.MutasiLawan
import snr.keikopos.feature.laporan.kartu.susunKartuMutasi
import snr.keikopos.feature.sections.FilterLaporan
import snr.keikopos.shared.repository.RepositorySwitcher

/** Isi laporan daftar [nama] dari kelompok ini, atau null bila bukan laporannya. */
internal fun dataLaporanTransaksi(nama: String, f: FilterLaporan, switcher: RepositorySwitcher): ListReportData? = when (nama) {
    "Daftar Sales Order", "Sales Order Belum Terkirim", "Rekap SO per Salesman" -> laporanSalesOrder(nama, f, switcher)
    "Penjualan per Meja", "Penjualan per Tipe Order", "Penjualan per Pelayan", "Hutang Pajak & Servis", "Penggunaan Stok" ->
        laporanResto(nama, f, switcher)
    "Opname", "Mutasi Stok", "Mutasi Stok Detail", "Stok per Varian", "Barang Tidak Bergerak", "Penjualan & Stok" ->
        laporanStok(nama, f, switcher)
    "Pembelian per Supplier/Batch" -> pembelianPerBatch(f, switcher)
    "Kartu Point" -> kartuPoint(f, switcher)
    else -> null
}

/** Periode dialog sebagai (awal hari, akhir hari) dan teks periodenya. */
internal fun periodeFilter(f: FilterLaporan): Triple<String, String, String> =
    Triple(f.dari.take(10), f.sampai.take(10), "Periode: ${f.dari.take(10)} s/d ${f.sampai.take(10)}")

/**
 * Baris beli periode per pemasok (opsional satu [FilterLaporan.supplier]) dengan nomor batch dan
 * tanggal kedaluwarsanya, untuk menelusuri asal batch saat recall.
 */
private fun pembelianPerBatch(f: FilterLaporan, switcher: RepositorySwitcher): ListReportData {
    val fmt = ::formatReportNumber
    val (dari, sampai, periode) = periodeFilter(f)
    val sumber = switcher.sumberDataLaporan
    // An empty supplier filter keeps every purchase note in the period.
    val heads = sumber.beliHeads(dari, sampai).filter { f.supplier.isEmpty() || it.supplier == f.supplier }
    // Details for all kept notes are fetched in one call and keyed by note number.
    val detail = sumber.beliDetailsPerNota(heads.map { it.noTrx })
    // Groups are labelled by supplier name, falling back to the supplier code and then "-", and
    // are sorted by that label. Two codes with the same name share one group.
    val groups = heads.groupBy { it.namaSupplier ?: it.supplier ?: "-" }.toSortedMap().map { (supplier, nota) ->
        val baris = nota.flatMap { h -> detail[h.noTrx].orEmpty().map { h to it } }
        // Each group's rows pair every note with its detail lines, in the order the notes were
        // returned.
        ReportGroup(
            headerData = listOf("Supplier: $supplier"),
            columnHeaders = listOf("Tanggal", "No. Nota", "Kode", "Nama", "No. Batch", "Expired", "Qty", "HPP", "Subtotal"),
            rows = baris.map { (h, d) ->
                val batch = d.noBatch?.takeIf { it.isNotBlank() }
                // A blank batch number counts as no batch. The expiry is looked up once per row by
                // batch number, cut to the date, and shown as "-" when it is missing or blank.
                listOf(h.tanggal.orEmpty().take(10), h.noTrx, d.kodeBarang, d.namaBarang.orEmpty(), batch ?: "-",
                    batch?.let { switcher.sumberDataStok.batchNoBatch(it)?.tglExpired }.orEmpty().take(10).ifBlank { "-" },
                    fmt(d.qty), fmt(d.hpp), fmt(d.subTotal))
            },
            totalRow = listOf("TOTAL", "", "", "", "", "", fmt(baris.sumOf { it.second.qty }), "", fmt(baris.sumOf { it.second.subTotal })),
        )
    }
    // The grand total sums every fetched detail list, so it matches the sum of the group totals.
    return ListReportData(
        title = "PEMBELIAN PER SUPPLIER / BATCH", periode = periode, landscape = true, groups = groups,
        grandTotalRow = listOf("GRAND TOTAL", "", "", "", "", "", fmt(detail.values.sumOf { l -> l.sumOf { it.qty } }), "",
            fmt(detail.values.sumOf { l -> l.sumOf { it.subTotal } })),
    )
}

/**
 * Kartu point per pelanggan: point didapat (debit) dan dipakai (kredit) tiap nota dengan nilai
 * belanjanya. Saldo awal = point pelanggan sekarang dikurangi semua mutasi nota, ditambah mutasi
 * sebelum periode.
 */
private fun kartuPoint(f: FilterLaporan, switcher: RepositorySwitcher): ListReportData {
    val fmt = ::formatReportNumber
    val (dari, sampai, _) = periodeFilter(f)
    // Reads every note ever made, using a date range wide enough to cover all of them, because
    // opening balances need the full history. Only notes with a customer and a non-zero point gain
    // or point use are kept, grouped by customer code.
    val nota = switcher.sumberDataLaporan.jualHeads("0001-01-01", "9999-12-31")
        .filter { !it.customer.isNullOrBlank() && ((it.pointGet ?: 0.0) != 0.0 || (it.pointPay ?: 0.0) != 0.0) }
        .groupBy { it.customer.orEmpty() }
    val lawan = DatabaseHelper.database.customerDao().selectAllList().mapNotNull { c ->
        val mutasi = nota[c.kode].orEmpty().map {
            MutasiKartu(it.tanggal.orEmpty(), it.noTrx, "Belanja ${fmt(it.total)}", it.pointGet ?: 0.0, it.pointPay ?: 0.0)
        }
        // Customers with zero points and no point movement inside the period are left out. The
        // period test compares the first ten characters of the date as strings.
        if ((c.point ?: 0.0) == 0.0 && mutasi.none { it.tanggal.take(10) in dari..sampai }) return@mapNotNull null
        // The opening figure removes every recorded movement from the current points. Example: 120
        // points now, with 150 gained and 50 used across all notes, gives 120 − 100 = 20.
        MutasiLawan(c.nama, mutasi, (c.point ?: 0.0) - mutasi.sumOf { it.debit - it.kredit })
    }
    return susunKartuMutasi("KARTU POINT", lawan, dari, sampai, "Customer", "Point Didapat", "Point Dipakai", fmt, false, null)
}
