/*
 * Builds tabular report data for customers, suppliers, receivables, payables and operating costs.
 * Each generator loads a full list from the database or the report data source inside runBlocking,
 * which blocks the calling thread until the query finishes. It then filters in memory, sorts dated
 * records by tanggal, and maps each record to a row of strings whose order matches the headers. An
 * empty selection string turns off the customer or supplier filter. Period bounds are compared as
 * strings and include both ends, so dari, sampai and the stored tanggal must share a format that
 * sorts in date order.
 */
package snr.keikopos.feature.laporan.master

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.transaksi.pembelian.ringkasanNotaBeliEntity
import snr.keikopos.shared.laporan.SumberDataLaporan

// Report data builders untuk master/lookup: customer & supplier.

// ==================== 11) DAFTAR CUSTOMER ====================
internal fun generateDaftarCustomer(
    selectedCustomer: String,
    fmt: (Double) -> String
): ListReportData {
    // Loads every customer and leaves the selection to the pure builder, so the same filtering and
    // mapping can be tested with a plain list.
    val semua = runBlocking { DatabaseHelper.database.customerDao().selectAllList() }
    return bangunDaftarCustomerReport(semua, selectedCustomer, fmt)
}

/** Pure builder dari list customer (unit-testable tanpa DB). */
internal fun bangunDaftarCustomerReport(
    semua: List<CustomerEntity>,
    selectedCustomer: String,
    fmt: (Double) -> String
): ListReportData {
    // An empty selectedCustomer keeps all customers; otherwise only exact kode matches remain, so
    // an unknown code gives headers with no rows.
    val items = semua.filter {
        selectedCustomer.isEmpty() || it.kode == selectedCustomer
    }

    // take(10) keeps only the first ten characters of registered and pointExpired, so a value
    // stored as a date followed by a time prints only its date part. A null point prints fmt(0.0),
    // while a null pointKonversi prints an empty cell.
    return ListReportData(
        title = "DAFTAR CUSTOMER",
        subTitle = "",
        headers = listOf("Kode", "Nama", "Alamat", "Telepon", "Tgl Register", "Point", "Expired", "Konversi"),
        rows = items.map { c ->
            listOf(
                c.kode, c.nama, c.alamat ?: "", c.telepon ?: "",
                c.registered?.take(10) ?: "", fmt(c.point ?: 0.0),
                c.pointExpired?.take(10) ?: "",
                c.pointKonversi?.let { fmt(it) } ?: ""
            )
        }
    )
}

// ==================== 12) DAFTAR PIUTANG ====================
internal fun generateDaftarPiutang(
    selectedCustomer: String,
    fmt: (Double) -> String
): ListReportData {
    // Only customers with a nonzero saldo are listed, which includes negative balances; a null
    // saldo counts as zero and is dropped.
    val customers = runBlocking { DatabaseHelper.database.customerDao().selectAllList() }
        .filter { (it.saldo ?: 0.0) != 0.0 && (selectedCustomer.isEmpty() || it.kode == selectedCustomer) }

    return ListReportData(
        title = "DAFTAR PIUTANG",
        subTitle = "",
        headers = listOf("Kode", "Nama", "Alamat", "Saldo"),
        rows = customers.map { c ->
            listOf(c.kode, c.nama, c.alamat ?: "", fmt(c.saldo ?: 0.0))
        }
    )
}

// ==================== 13) PENERIMAAN PIUTANG ====================
internal fun generatePenerimaanPiutang(
    dari: String, sampai: String,
    selectedCustomer: String,
    fmt: (Double) -> String
): ListReportData {
    // All receipts are fetched and the period is applied here; a record with a null tanggal is
    // always excluded.
    val items = runBlocking { RepositoryHelper.sumberDataLaporan.semuaPiutang() }
        .filter {
            val t = it.tanggal
            // The customer filter here compares namaCustomer, not kode, with selectedCustomer.
            t != null && t >= dari && t <= sampai &&
                    (selectedCustomer.isEmpty() || it.namaCustomer == selectedCustomer)
        }
        .sortedBy { it.tanggal }

    // The total is summed over the filtered rows only, with a null bayar counted as zero, so the
    // footer equals the Bayar column. For example, payments of 100 and 250 give a TOTAL of
    // fmt(350.0).
    val totalBayar = items.sumOf { it.bayar ?: 0.0 }

    // footerRow has four cells to line up with the four headers, and the total sits in the last
    // column.
    return ListReportData(
        title = "PENERIMAAN PIUTANG",
        subTitle = "Periode: $dari s/d $sampai",
        headers = listOf("Tanggal", "No.Trx", "Customer", "Bayar"),
        rows = items.map { p ->
            listOf(p.tanggal ?: "", p.noTrx, p.namaCustomer ?: "", fmt(p.bayar ?: 0.0))
        },
        footerRow = listOf("TOTAL", "", "", fmt(totalBayar))
    )
}

// ==================== 14) PIUTANG JATUH TEMPO ====================
internal fun generatePiutangJatuhTempo(
    dari: String, sampai: String,
    selectedCustomer: String,
    sumber: SumberDataLaporan,
    fmt: (Double) -> String
): ListReportData {
    // Ambil jual head dalam range periode, lalu ambil yang masih bersisa.
    val jual = runBlocking { sumber.jualHeads(dari, sampai) }
    // The period is left to jualHeads; here only heads with sisa above zero remain. The customer
    // filter matches the customer field, while the row displays namaCustomer.
    val items = jual
        .filter { (it.sisa ?: 0.0) > 0 && (selectedCustomer.isEmpty() || it.customer == selectedCustomer) }
        .sortedBy { it.tanggal }

    // Total is printed as stored on the head, while Sisa uses 0.0 when null.
    return ListReportData(
        title = "PIUTANG JATUH TEMPO",
        subTitle = "Periode: $dari s/d $sampai",
        headers = listOf("Tanggal", "No.Trx", "Customer", "J.Tempo", "Total", "Sisa"),
        rows = items.map { p ->
            listOf(p.tanggal ?: "", p.noTrx, p.namaCustomer ?: "", p.jTempo ?: "",
                fmt(p.total), fmt(p.sisa ?: 0.0))
        }
    )
}

// ==================== 15) DAFTAR SUPPLIER ====================
internal fun generateDaftarSupplier(selectedSupplier: String): ListReportData {
    // Suppliers are listed regardless of balance, and an empty selectedSupplier keeps all of them.
    val items = runBlocking { DatabaseHelper.database.supplierDao().selectAllList() }
        .filter { selectedSupplier.isEmpty() || it.kode == selectedSupplier }

    return ListReportData(
        title = "DAFTAR SUPPLIER",
        subTitle = "",
        headers = listOf("Kode", "Nama", "Alamat", "Telepon"),
        rows = items.map { p ->
            listOf(p.kode, p.nama ?: "", p.alamat ?: "", p.telepon ?: "")
        }
    )
}

// ==================== 16) DAFTAR HUTANG ====================
internal fun generateDaftarHutang(
    selectedSupplier: String,
    fmt: (Double) -> String
): ListReportData {
    // As in the piutang list, a nonzero saldo of either sign keeps the supplier, and a null saldo
    // counts as zero.
    val suppliers = runBlocking { DatabaseHelper.database.supplierDao().selectAllList() }
        .filter { (it.saldo ?: 0.0) != 0.0 && (selectedSupplier.isEmpty() || it.kode == selectedSupplier) }

    return ListReportData(
        title = "DAFTAR HUTANG",
        subTitle = "",
        headers = listOf("Kode", "Nama", "Alamat", "Telepon", "Saldo"),
        rows = suppliers.map { p ->
            listOf(p.kode, p.nama ?: "", p.alamat ?: "", p.telepon ?: "", fmt(p.saldo ?: 0.0))
        }
    )
}

// ==================== 18) PEMBAYARAN HUTANG ====================
internal fun generatePembayaranHutang(
    dari: String, sampai: String,
    selectedSupplier: String,
    fmt: (Double) -> String
): ListReportData {
    // Works like the receivable receipts: a full fetch, an inclusive string date range, null
    // tanggal excluded, and the supplier matched by namaSupplier.
    val items = runBlocking { RepositoryHelper.sumberDataLaporan.semuaHutang() }
        .filter {
            val t = it.tanggal
            t != null && t >= dari && t <= sampai &&
                    (selectedSupplier.isEmpty() || it.namaSupplier == selectedSupplier)
        }
        .sortedBy { it.tanggal }

    // The footer total covers only the payments that passed the filter.
    val totalBayar = items.sumOf { it.bayar ?: 0.0 }

    return ListReportData(
        title = "PEMBAYARAN HUTANG",
        subTitle = "Periode: $dari s/d $sampai",
        headers = listOf("Tanggal", "No.Trx", "Supplier", "Bayar"),
        rows = items.map { p ->
            listOf(p.tanggal ?: "", p.noTrx, p.namaSupplier ?: "", fmt(p.bayar ?: 0.0))
        },
        footerRow = listOf("TOTAL", "", "", fmt(totalBayar))
    )
}

// ==================== 19) HUTANG JATUH TEMPO ====================
internal fun generateHutangJatuhTempo(
    dari: String, sampai: String,
    selectedSupplier: String,
    sumber: SumberDataLaporan,
    fmt: (Double) -> String
): ListReportData {
    // Filter hutang bersisa dalam rentang periode; supplier dicocokkan dengan field supplier.
    val beli = runBlocking { sumber.beliHeads(dari, sampai) }
    val items = beli
        .filter {
            // The date range is checked again in memory on top of beliHeads(dari, sampai), so a
            // head outside the bounds or with a null tanggal never appears, even if the source
            // returns it.
            val t = it.tanggal
            (it.sisa ?: 0.0) > 0 && t != null && t >= dari && t <= sampai &&
                    (selectedSupplier.isEmpty() || it.supplier == selectedSupplier)
        }
        .sortedBy { it.tanggal }

    // Hitung total netto pakai ringkasan
    val detsByNota = runBlocking { sumber.beliDetailsPerNota(items.map { it.noTrx }) }

    // Details for all selected notes come from a single batch call keyed by noTrx.
    return ListReportData(
        title = "HUTANG JATUH TEMPO",
        subTitle = "Periode: $dari s/d $sampai",
        headers = listOf("Tanggal", "No.Trx", "Supplier", "J.Tempo", "Total", "Sisa"),
        rows = items.map { p ->
            val dets = detsByNota[p.noTrx] ?: emptyList()
            // A note with no details gets an empty list, and its Total comes from
            // ringkasanNotaBeliEntity over the head and those details rather than from a stored
            // field.
            val totalNetto = ringkasanNotaBeliEntity(p, dets).totalNetto
            listOf(p.tanggal ?: "", p.noTrx, p.namaSupplier ?: "", p.jTempo ?: "",
                fmt(totalNetto), fmt(p.sisa ?: 0.0))
        }
    )
}

// ==================== 20) BIAYA OPERASIONAL ====================
internal fun generateBiayaOperasional(
    dari: String, sampai: String,
    fmt: (Double) -> String
): ListReportData {
    // selectAll returns a Flow; first() takes the current list once and returns, so the report is
    // a snapshot and does not keep collecting.
    val items = runBlocking { DatabaseHelper.database.biayaOperasionalDao().selectAll().first() }
        .filter {
            val t = it.tanggal
            // This uses the same inclusive string comparison as the other period reports, and rows
            // with a null tanggal are skipped.
            t != null && t >= dari && t <= sampai
        }
        .sortedBy { it.tanggal }

    // A null jumlah counts as zero both in this sum and in its row, so the footer matches the
    // Total column.
    val totalBiaya = items.sumOf { it.jumlah ?: 0.0 }

    // The five-cell footer lines up with the five headers.
    return ListReportData(
        title = "BIAYA OPERASIONAL",
        subTitle = "Periode: $dari s/d $sampai",
        headers = listOf("Tanggal", "No.Trx", "Biaya", "Keterangan", "Total"),
        rows = items.map { p ->
            listOf(p.tanggal ?: "", p.noTrx, p.namaBiaya ?: "", p.keterangan ?: "", fmt(p.jumlah ?: 0.0))
        },
        footerRow = listOf("TOTAL", "", "", "", fmt(totalBiaya))
    )
}
