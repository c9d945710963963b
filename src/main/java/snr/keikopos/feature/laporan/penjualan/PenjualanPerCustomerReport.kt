/*
 * Builds the per-customer sales report. It keeps the invoices whose day falls inside the period
 * and orders them by date, then by number. It groups them by customer code. Each group lists every
 * invoice's items followed by one summary line for that invoice. Group totals and the grand total
 * come from the stored invoice totals, not from the item rows.
 */
package snr.keikopos.feature.laporan.penjualan

import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.ReportPaper
import snr.keikopos.feature.laporan.generator.formatReportNumber

/**
 * These nine headers line up one-to-one with the nine widths below and with every row built here,
 * so add or remove a column in all three places.
 */
private val KOLOM_PER_CUSTOMER = listOf("No. Nota", "Tanggal", "Kode", "Nama Barang", "Satuan", "Qty", "Harga", "Disc", "Subtotal")
/**
 * The widths add up to exactly 100%.
 */
private val LEBAR_PER_CUSTOMER = listOf("12%", "9%", "10%", "25%", "8%", "7%", "10%", "8%", "11%")

/**
 * Penjualan per pelanggan: satu kelompok per pelanggan ([JualHeadEntity.customer]; kosong =
 * tanpa pelanggan) berisi item tiap nota dalam periode, lalu baris ringkas nota (disc akhir,
 * charge, bayar, sisa) bernilai total nota yang tersimpan. [labelHarga] memberi teks kolom Satuan tiap baris.
 */
fun generatePenjualanPerCustomer(
    tanggalDari: String,
    tanggalSampai: String,
    perusahaan: String,
    teleponPerusahaan: String,
    alamatPerusahaan: String,
    headPilihan: List<JualHeadEntity>,
    detailParents: Map<String, List<JualDetailEntity>>,
    labelHarga: (JualDetailEntity) -> String,
): ListReportData {
    val f = ::formatReportNumber
    // Only the first ten characters are kept, so a "yyyy-MM-dd HH:mm:ss" bound becomes
    // "yyyy-MM-dd". Plain string comparison then orders days correctly.
    val awal = tanggalDari.take(10)
    val akhir = tanggalSampai.take(10)
    // A null invoice date becomes an empty string, which falls outside any non-empty period. The
    // sort order also fixes the order of the groups, because `groupBy` keeps first appearance.
    val heads = headPilihan.filter { (it.tanggal ?: "").take(10) in awal..akhir }.sortedWith(compareBy({ it.tanggal }, { it.noTrx }))
    var grandTotal = 0.0; var grandBayar = 0.0; var grandSisa = 0.0
    // A null customer code and an empty one fall into the same group.
    val groups = heads.groupBy { it.customer.orEmpty() }.map { (_, nota) ->
        val nama = nota.first().namaCustomer?.takeIf { it.isNotBlank() } ?: "TANPA CUSTOMER"
        val rows = mutableListOf<List<String>>()
        nota.forEach { h ->
            detailParents[h.noTrx].orEmpty().sortedBy { it.idx }.forEach { d ->
                rows += listOf(h.noTrx, (h.tanggal ?: "").take(10), d.kodeBarang.orEmpty(), d.namaBarang.orEmpty(), labelHarga(d),
                    f(d.qty), f(d.harga), f(d.subDiscount), f(d.subTotal))
            }
            // The summary text sits in the Nama Barang column and the invoice total sits in
            // Subtotal. "disc akhir" adds `discount` and `discAkhir`, counting nulls as 0, so 5000
            // + 2000 gives 7000.
            rows += listOf("", "", "", "Total nota ${h.noTrx}: disc akhir ${f((h.discount ?: 0.0) + (h.discAkhir ?: 0.0))}, " +
                "charge ${f(h.charge ?: 0.0)}, bayar ${f(h.bayar ?: 0.0)}, sisa ${f(h.sisa ?: 0.0)}", "", "", "", "", f(h.total))
        }
        // These are stored header totals, so they can differ from the sum of the item subtotals
        // shown above.
        val total = nota.sumOf { it.total }
        val bayar = nota.sumOf { it.bayar ?: 0.0 }
        val sisa = nota.sumOf { it.sisa ?: 0.0 }
        // `map` runs eagerly, so the grand totals are complete before the return below reads them.
        grandTotal += total; grandBayar += bayar; grandSisa += sisa
        ReportGroup(
            headerData = listOf(nama, "Kode: ${nota.first().customer.orEmpty().ifBlank { "-" }}", "${nota.size} nota", "Total: ${f(total)}",
                "Bayar: ${f(bayar)}", "Sisa: ${f(sisa)}"),
            detailHeaders = KOLOM_PER_CUSTOMER,
            detailRows = rows,
            detailFooterData = listOf("", "", "", "Subtotal $nama", "", "", "", "", f(total)),
            columnWidths = LEBAR_PER_CUSTOMER,
        )
    }
    // The footer fields follow the same order as the group header: Total, Bayar, Sisa.
    return ListReportData(
        title = "LAPORAN PENJUALAN PER CUSTOMER",
        periode = "Periode: $awal s/d $akhir",
        groups = groups,
        footers = listOf("GRAND TOTAL", "Total: ${f(grandTotal)}", "Bayar: ${f(grandBayar)}", "Sisa: ${f(grandSisa)}"),
        landscape = true,
        paper = ReportPaper.LEGAL_LANDSCAPE,
        perusahaan = perusahaan,
        alamat = alamatPerusahaan,
        telepon = teleponPerusahaan,
    )
}
