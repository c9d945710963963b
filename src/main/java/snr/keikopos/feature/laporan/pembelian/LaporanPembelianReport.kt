/*
 * Builds the purchase and sales report tables that the report generator renders, as ListReportData
 * made of a title, a period text, ReportGroup blocks or flat rows, and footer cells. The generate
 * functions fetch heads and details through SumberDataLaporan with runBlockingK. Purchase heads
 * are filtered here by a string period check, and optionally by supplier, customer, user or
 * barang. Details are matched to their head by noTrx. generatePembelianByBarang and
 * generateGroupByNota only fetch data and pass the lists to the pure builders
 * bangunPembelianPerBarangItemized and bangunGroupByNota, which can be called directly with
 * prepared lists. Every amount is formatted through the fmt callback, and the two flat summaries
 * parse that formatted text back to sort rows and sum the grand total.
 */
package snr.keikopos.feature.laporan.pembelian

import kotlinx.coroutines.runBlockingK
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.transaksi.pembelian.KonvensiSubTotalBeli
import snr.keikopos.feature.transaksi.pembelian.konvensiSubTotalBeliEntity
import snr.keikopos.feature.transaksi.pembelian.ringkasanNotaBeliEntity
import snr.keikopos.feature.transaksi.pembelian.subTotalBrutoBeli
import snr.keikopos.feature.transaksi.pembelian.totalNettoNotaBeli
import snr.keikopos.shared.laporan.SumberDataLaporan

// Generator laporan pembelian (per nota/supplier/barang) dan penjualan per nota/user.
// Filter periode + supplier + customer + user dilakukan di sini.

fun generatePembelianByNota(
    dari: String,
    sampai: String,
    selectedSupplier: String,
    sumber: SumberDataLaporan,
    fmt: (Double) -> String,
): ListReportData {
    // Satu group per nota: header ringkas, baris detail, subtotal per nota.
    val vHead = runBlockingK { sumber.beliSemuaHeads() }
        .filter { it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai }
        .filter { selectedSupplier.isEmpty() || it.supplier == selectedSupplier }
        .sortedBy { it.tanggal ?: "" }
    val allDet = runBlockingK { sumber.beliSemuaDetails() }
    // All purchase details are loaded, not only those of the filtered heads. Grouping them by
    // noTrx lets each nota find its lines with one map lookup, and a head with no details gets an
    // empty list.
    val detsByNota = allDet.groupBy { it.noTrx }
    // The Lok column appears only when more than one lokasi exists. With zero or one lokasi it is
    // left out of the detail headers and rows.
    val showLokasi = runBlockingK { DatabaseHelper.database.lokasiDao().selectAllList() }.size > 1

    val groups = mutableListOf<ReportGroup>()
    // Adds up each nota's totalBruto from ringkasanNotaBeliEntity, so the grand total matches the
    // Total shown in every nota header and footer.
    var totalAllByTotal = 0.0

    for (h in vHead) {
        val dets = detsByNota[h.noTrx] ?: emptyList()
        // The konvensi is derived once from all of the nota's details and applied to every row, so
        // all lines of one nota are read by the same subtotal rule.
        val konvensi = konvensiSubTotalBeliEntity(dets)
        val ringkasan = ringkasanNotaBeliEntity(h, dets)
        // The discount and total come from the nota summary instead of being summed from the rows
        // here. Header, footer and grand total therefore share one source.
        val notaDisc = ringkasan.potonganItem
        val totalNota = ringkasan.totalBruto
        // A null qty counts as 0.0, so lines with qty 2.0, null and 3.5 give notaQty 5.5.
        val notaQty = dets.sumOf { it.qty ?: 0.0 }
        totalAllByTotal += totalNota

        // HEADER: vary info — Nota/Tgl/Supp (+ jTempo jika ada + discount + total).
        val headParts = buildList {
            add("Nota: ${h.noTrx}")
            add("Tgl: ${h.tanggal ?: ""}")
            add("Supp: ${h.namaSupplier ?: "-"}")
            // Optional parts appear only when they have a value: JTempo when not blank, discounts
            // when nonzero, and Sisa only when strictly positive, so a fully paid nota shows no
            // Sisa.
            if (!h.jTempo.isNullOrBlank()) add("JTempo: ${h.jTempo}")
            if ((h.discount ?: 0.0) != 0.0) add("Disc: ${fmt(notaDisc)}")
            if ((h.discAkhir ?: 0.0) != 0.0) add("DiscAkhir: ${fmt(h.discAkhir ?: 0.0)}")
            add("Total: ${fmt(totalNota)}")
            add("Bayar: ${fmt(h.totalBayar ?: 0.0)}")
            if ((h.sisa ?: 0.0) > 0) add("Sisa: ${fmt(h.sisa ?: 0.0)}")
        }
        // The parts are joined with " | " into one string, so the group header is a single cell
        // such as "Nota: X | Tgl: ... | Supp: ... | Total: ...".
        val headData = listOf(headParts.joinToString(" | "))

        val detHeaders = buildList {
            add("#"); add("Kode"); add("Nama Barang")
            add("HPP"); add("Qty"); add("Sat")
            add("Disc"); add("Subtotal")
            if (showLokasi) add("Lok")
        }
        // Numbering restarts at 1 for each nota and follows the order in which the source returns
        // the details.
        val detRows = dets.mapIndexed { idx, d ->
            buildList {
                add((idx + 1).toString())
                // The kode is cut to its first 15 characters, and a null kode becomes empty.
                add((d.kodeBarang ?: "").take(15))
                add(d.namaBarang ?: "")
                add(fmt(d.hpp ?: 0.0))
                add(fmt(d.qty ?: 0.0))
                // The unit prefers satuan2, then falls back to satuan, then to an empty string.
                add(d.satuan2 ?: d.satuan ?: "")
                add(fmt(d.subDiscount ?: 0.0))
                // Subtotal bruto per item sesuai konvensi nota.
                add(fmt(subTotalBrutoBeli(d.subTotal, d.subDiscount, konvensi)))
                if (showLokasi) add(d.lokasi ?: "")
            }
        }
        // FOOTER per-nota: totalQty + notaDisc + totalNota.
        val footParts = buildList {
            // The footer cells line up with the detail columns by position: the label sits under
            // Nama Barang, qty under Qty, discount under Disc and the nota total under Subtotal.
            add("")              // #
            add("")              // Kode
            add("Subtotal")      // Nama Barang
            add("")              // HPP kosong
            add(fmt(notaQty))
            add("")              // Sat kosong
            add(fmt(notaDisc))   // Disc
            add(fmt(totalNota))  // Subtotal
        }
        // Each nota becomes one group. Groups come in ascending tanggal order, and heads with a
        // null tanggal were already dropped by the period filter.
        groups.add(ReportGroup(
            headerData = headData,
            detailHeaders = detHeaders,
            detailRows = detRows,
            detailFooterData = footParts,
        ))
    }

    // GRAND footer total semua nota.
    val gtParts = buildList {
        // The grand footer fills only the label and the Subtotal position. Qty and discount stay
        // empty because they are shown in each nota's footer.
        add("TOTAL SEMUA")
        add(""); add(""); add("")           // Kode, Nama, HPP
        add("")                              // Qty (kosong di grand)
        add("")                              // Sat
        add("")                              // Disc (total di row group)
        add(fmt(totalAllByTotal))            // Subtotal grand
    }
    return ListReportData(
        title = "LAPORAN PEMBELIAN PER NOTA",
        periode = "Periode: $dari s/d $sampai",
        footerData = gtParts,
        groups = groups,
    )
}

// Rekapitulasi 1 row per supplier dengan 5 col
// (Supplier | Jml Nota | Total | Bayar | Sisa).
fun generatePembelianBySupplier(
    dari: String,
    sampai: String,
    sumber: SumberDataLaporan,
    fmt: (Double) -> String,
): ListReportData {
    // There is no supplier filter and no head sort here. Every supplier name with at least one
    // nota in the period gets exactly one row.
    val vHead = runBlockingK { sumber.beliSemuaHeads() }
        .filter { it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai }
    // Heads are keyed by namaSupplier, not by the supplier code, and a null name groups under an
    // empty string. Two codes that share one name therefore merge into a single row.
    val grouped = vHead.groupBy { it.namaSupplier ?: "" }
    // Rows are built first and then sorted by Total, highest first. The sort parses the formatted
    // Total text after removing commas, and text that still cannot be parsed sorts as 0.0.
    val rows = grouped.map { (supp, hds) ->
        // Total netto per nota via helper totalNettoNotaBeli.
        val total = hds.sumOf {
            // Total is the sum of each nota's netto from totalNettoNotaBeli, applied to the head
            // total and its two discounts.
            totalNettoNotaBeli(it.total, it.discount, it.discAkhir)
        }
        val bayar = hds.sumOf { it.totalBayar ?: 0.0 }
        // Bayar and Sisa are plain sums of the head fields, with null counted as 0.0.
        val sisa = hds.sumOf { it.sisa ?: 0.0 }
        listOf(supp, hds.size.toString(), fmt(total), fmt(bayar), fmt(sisa))
    }.sortedByDescending { it[2].replace(",", "").toDoubleOrNull() ?: 0.0 }

    // The GRAND TOTAL is summed from the same parsed Total texts, so it follows what the rows
    // display. For example, rows showing 1,500 and 2,000 give 3,500 when fmt uses commas for
    // grouping.
    return ListReportData(
        title = "PEMBELIAN PER SUPPLIER",
        periode = "Periode: $dari s/d $sampai",
        headers = listOf("Supplier", "Jml Nota", "Total", "Bayar", "Sisa"),
        rows = rows,
        // Grand total = jumlah kolom Total (diparse dari teks terformat).
        footerData = listOf(
            "GRAND TOTAL", "",
            fmt(rows.sumOf { it[2].replace(",", "").toDoubleOrNull() ?: 0.0 }),
            "", "",
        ),
    )
}

// Filter barang opsional; laporan adalah histori per-pembelian,
// dikelompokkan per barang (group subtotal).
fun generatePembelianByBarang(
    dari: String,
    sampai: String,
    selectedBarang: String,
    sumber: SumberDataLaporan,
    fmt: (Double) -> String,
): ListReportData = bangunPembelianPerBarangItemized(
    heads = runBlockingK { sumber.beliSemuaHeads() },
    details = runBlockingK { sumber.beliSemuaDetails() },
    dari = dari, sampai = sampai, selectedBarang = selectedBarang,
    showLokasi = runBlockingK { DatabaseHelper.database.lokasiDao().selectAllList() }.size > 1,
    fmt = fmt,
)

// Versi itemized per barang: group detail per kode barang, di mana tiap baris
// = 1 pembelian (bukan rekap agregat per nota).
fun bangunPembelianPerBarangItemized(
    heads: List<BeliHeadEntity>,
    details: List<BeliDetailEntity>,
    dari: String,
    sampai: String,
    selectedBarang: String,
    showLokasi: Boolean,
    fmt: (Double) -> String,
): ListReportData {
    // The period check compares tanggal as strings and includes both bounds. Heads without a date
    // are dropped. The check matches calendar order only when date text sorts in the same order as
    // the dates.
    val headsPeriode = heads.filter {
        it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai
    }
    // This map serves two purposes: it is the period filter for details, and it is the lookup for
    // each row's tanggal and supplier. If a noTrx repeats, associateBy keeps the last head.
    val headByNoTrx = headsPeriode.associateBy { it.noTrx }

    // Filter barang (jika dipilih) + hanya nota yg masuk periode, sort per kodeBarang
    // lalu tanggal.
    val baris = details
        .filter { headByNoTrx.containsKey(it.noTrx) }
        .filter { selectedBarang.isEmpty() || it.kodeBarang == selectedBarang }
        .sortedWith(compareBy({ it.kodeBarang ?: "" }, { headByNoTrx[it.noTrx]?.tanggal ?: "" }))

    // One header list is shared by every barang group, and Lok is added only when showLokasi is
    // true.
    val headers = buildList {
        add("Tanggal"); add("No. Nota"); add("Supplier")
        add("Qty"); add("Sat"); add("HPP"); add("Disc"); add("Subtotal")
        if (showLokasi) add("Lok")
    }

    // Konvensi bruto per-nota dihitung dari SEMUA detail nota tsb (bukan hanya baris
    // yg tampil).
    val notaDetails = details.filter { headByNoTrx.containsKey(it.noTrx) }
        .groupBy { it.noTrx }
    // The konvensi is derived from all details of each in-period nota, not from the filtered rows.
    // Selecting a single barang therefore does not change how that barang's subtotal is read.
    val konvensiPerNota = notaDetails.mapValues { konvensiSubTotalBeliEntity(it.value) }

    val groups = mutableListOf<ReportGroup>()
    // The grand figures are accumulated group by group, after each group's rows are built.
    var grandQty = 0.0; var grandNilai = 0.0; var grandDisc = 0.0

    // The groups follow the sort of baris: by kodeBarang, then by the head's tanggal. A null kode
    // groups under an empty string, and groupBy keeps first-seen order, so groups stay in kode
    // order.
    baris.groupBy { it.kodeBarang ?: "" }.forEach { (kode, barisBarang) ->
        val nama = barisBarang.firstOrNull()?.namaBarang ?: "-"
        var qty = 0.0; var nilai = 0.0; var disc = 0.0

        val detRows = barisBarang.map { d ->
            val konvensi = konvensiPerNota[d.noTrx] ?: KonvensiSubTotalBeli.BRUTO
            val bruto = subTotalBrutoBeli(d.subTotal, d.subDiscount, konvensi)
            // The totals are updated as a side effect inside map, so they are complete only after
            // detRows is built. For example, two rows with qty 2 and 3 and bruto 10,000 and 15,000
            // give qty 5 and nilai 25,000.
            qty += d.qty ?: 0.0; nilai += bruto; disc += d.subDiscount ?: 0.0
            buildList {
                add(headByNoTrx[d.noTrx]?.tanggal ?: "")
                add(d.noTrx)
                // The supplier column prefers namaSupplier, then the supplier code, then "-".
                add(headByNoTrx[d.noTrx]?.namaSupplier ?: headByNoTrx[d.noTrx]?.supplier ?: "-")
                add(fmt(d.qty ?: 0.0))
                add(d.satuan2 ?: d.satuan ?: "")
                add(fmt(d.hpp ?: 0.0))
                add(fmt(d.subDiscount ?: 0.0))
                add(fmt(bruto))
                if (showLokasi) add(d.lokasi ?: "")
            }
        }
        grandQty += qty; grandNilai += nilai; grandDisc += disc

        // Footer group: Qty, Disc, Subtotal sejajar kolom header.
        val footParts = buildList {
            // The footer fills the same eight positions as the headers: the label under Supplier,
            // qty under Qty, discount under Disc and value under Subtotal, plus an empty Lok cell
            // when that column is shown.
            add(""); add(""); add("Subtotal $nama"); add(fmt(qty))
            add(""); add(""); add(fmt(disc)); add(fmt(nilai))
            if (showLokasi) add("")
        }
        groups.add(ReportGroup(
            headerData = listOf("$kode — $nama", "${barisBarang.size} pembelian", fmt(qty), fmt(nilai)),
            detailHeaders = headers,
            detailRows = detRows,
            detailFooterData = footParts,
        ))
    }

    // The grand footer aligns with the same columns and leaves Lok empty when that column is
    // shown.
    val gtParts = buildList {
        add("GRAND TOTAL"); add(""); add(""); add(fmt(grandQty)); add(""); add("")
        add(fmt(grandDisc)); add(fmt(grandNilai))
        if (showLokasi) add("")
    }
    // The title names the selected kode only when a barang filter is set.
    val judul = if (selectedBarang.isEmpty()) "LAPORAN PEMBELIAN PER BARANG"
        else "LAPORAN PEMBELIAN PER BARANG — $selectedBarang"
    return ListReportData(
        title = judul,
        periode = "Periode: $dari s/d $sampai",
        footerData = gtParts,
        groups = groups,
    )
}

// Group per supplier; tiap nota dirinci per barang dengan subtotal nota,
// lalu total per supplier dan grand total netto.
fun generatePembelianBySupplierGrouped(
    dari: String,
    sampai: String,
    selectedSupplier: String,
    sumber: SumberDataLaporan,
    fmt: (Double) -> String,
): ListReportData {
    // Null dates are removed by the first filter, so the sort only compares real tanggal values.
    val fHeads = runBlockingK { sumber.beliSemuaHeads() }
        .filter { it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai }
        .filter { selectedSupplier.isEmpty() || it.supplier == selectedSupplier }
        .sortedBy { it.tanggal }
    // The supplier filter matches the code, while grouping uses namaSupplier, with "-" standing
    // for a null name.
    val g = fHeads.groupBy { it.namaSupplier ?: "-" }
    val allDet = runBlockingK { sumber.beliSemuaDetails() }
    val detsByNota = allDet.groupBy { it.noTrx }

    val groups = mutableListOf<ReportGroup>()
    var totalAllNetto = 0.0

    for ((supplier, hList) in g) {
        // Baris per item nota (Nota + Tanggal + Barang + Qty + Harga + netto), lalu subtotal nota.
        val detRows = mutableListOf<List<String?>>()
        // Collects each nota's netto: the head netto for a nota without lines, or otherwise the
        // sum of its line netto values.
        var totalSupplier = 0.0
        for (h in hList) {
            val dets = detsByNota[h.noTrx] ?: emptyList()
            // A nota without details still counts. It gets one summary row holding its head netto
            // and "-" for barang, qty and harga, and it gets no Subtotal Nota row.
            if (dets.isEmpty()) {
                // Nota tanpa detail → row ringkasan.
                val nettoHead = totalNettoNotaBeli(h.total, h.discount, h.discAkhir)
                detRows.add(listOf(h.noTrx, h.tanggal ?: "", "-", "-", "-", fmt(nettoHead)))
                totalSupplier += nettoHead
            } else {
                val notaKonvensi = konvensiSubTotalBeliEntity(dets)
                var notaTotal = 0.0
                // Each line's netto is its bruto under the nota konvensi minus subDiscount, with a
                // null discount counted as 0.0. For example, bruto 12,000 with subDiscount 2,000
                // gives 10,000.
                dets.forEachIndexed { idx, d ->
                    val nettoBaris = subTotalBrutoBeli(d.subTotal, d.subDiscount, notaKonvensi) -
                        (d.subDiscount ?: 0.0)
                    notaTotal += nettoBaris
                    detRows.add(listOf(
                        h.noTrx,
                        h.tanggal ?: "",
                        "${idx + 1} - ${d.kodeBarang ?: ""} ${d.namaBarang ?: ""}",
                        fmt(d.qty ?: 0.0),
                        fmt(d.hpp ?: 0.0),
                        fmt(nettoBaris),
                    ))
                }
                // The nota subtotal row goes into the same detail list right after that nota's
                // lines, so within a supplier group the line rows and subtotal rows alternate.
                detRows.add(listOf("", "", "Subtotal Nota", "", "", fmt(notaTotal)))
                totalSupplier += notaTotal
            }
        }
        // The grand total netto is the sum of all supplier totals, which is why it fills only the
        // last footer cell.
        totalAllNetto += totalSupplier
        // The group header and the group footer both show totalSupplier.
        groups.add(ReportGroup(
            headerData = listOf(supplier, fmt(totalSupplier)),
            detailHeaders = listOf("Nota", "Tanggal", "Barang", "Qty", "Harga", "Subtotal"),
            detailRows = detRows,
            detailFooterData = listOf("", "", "TOTAL $supplier", "", "", fmt(totalSupplier)),
        ))
    }

    // Grand footer: total netto semua supplier.
    return ListReportData(
        title = "LAPORAN PEMBELIAN PER SUPPLIER",
        periode = "Periode: $dari s/d $sampai",
        footerData = listOf("GRAND TOTAL", "", "", "", "", fmt(totalAllNetto)),
        groups = groups,
    )
}

// Detail per nota × per barang dengan qty/harga/disc, plus ringkasan agregat
// (total disc, disc akhir, bayar, sisa, DPP, PPN) sebagai group terakhir.
fun generatePembelianByNotaFull(
    dari: String,
    sampai: String,
    selectedSupplier: String,
    sumber: SumberDataLaporan,
    fmt: (Double) -> String,
): ListReportData {
    // Uses the same period, supplier and date-order selection as generatePembelianByNota.
    val vHead = runBlockingK { sumber.beliSemuaHeads() }
        .filter { it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai }
        .filter { selectedSupplier.isEmpty() || it.supplier == selectedSupplier }
        .sortedBy { it.tanggal ?: "" }
    val allDet = runBlockingK { sumber.beliSemuaDetails() }
    val detsByNota = allDet.groupBy { it.noTrx }
    val showLokasi = runBlockingK { DatabaseHelper.database.lokasiDao().selectAllList() }.size > 1

    val groups = mutableListOf<ReportGroup>()
    var totalAllQty = 0.0
    var totalAllByTotal = 0.0

    for (h in vHead) {
        val dets = detsByNota[h.noTrx] ?: emptyList()
        val ringkasan = ringkasanNotaBeliEntity(h, dets)
        val konvensi = konvensiSubTotalBeliEntity(dets)
        val notaDisc = ringkasan.potonganItem
        val totalNota = ringkasan.totalBruto
        totalAllByTotal += totalNota

        val headParts = buildList {
            add("Nota: ${h.noTrx}")
            add("Tgl: ${h.tanggal ?: ""}")
            add("Supp: ${h.namaSupplier ?: "-"}")
            if (!h.jTempo.isNullOrBlank()) add("JTempo: ${h.jTempo}")
            // Here Disc is shown when the summary's item discount is nonzero. Tunai and NonTunai
            // appear only when positive, and DPP and PPN only when nonzero, with the PPN rate
            // written into the label.
            if (notaDisc != 0.0) add("Disc: ${fmt(notaDisc)}")
            if ((h.discAkhir ?: 0.0) != 0.0) add("DiscAkhir: ${fmt(h.discAkhir ?: 0.0)}")
            add("Total: ${fmt(totalNota)}")
            add("Bayar: ${fmt(h.totalBayar ?: 0.0)}")
            if ((h.sisa ?: 0.0) > 0) add("Sisa: ${fmt(h.sisa ?: 0.0)}")
            if ((h.tunai ?: 0.0) > 0) add("Tunai: ${fmt(h.tunai ?: 0.0)}")
            if ((h.nonTunai ?: 0.0) > 0) add("NonTunai: ${fmt(h.nonTunai ?: 0.0)}")
            if ((h.dpp ?: 0.0) != 0.0) add("DPP: ${fmt(h.dpp ?: 0.0)}")
            if ((h.ppnRate ?: 0.0) != 0.0) add("PPN ${fmt(h.ppnRate ?: 0.0)}%: ${fmt(h.ppnAmount ?: 0.0)}")
        }
        val headData = listOf(headParts.joinToString(" | "))

        val detHeaders = buildList {
            add("#"); add("Kode"); add("Nama Barang")
            add("HPP"); add("Qty"); add("Sat")
            add("Disc"); add("Subtotal")
            if (showLokasi) add("Lok")
        }
        val notaQty = dets.sumOf { it.qty ?: 0.0 }
        val detRows = mutableListOf<List<String>>()
        // A nota without details gets one row of "-" placeholders. The row has the same width as
        // the headers, including Lok when shown, so the group is never empty.
        if (dets.isEmpty()) {
            detRows.add(buildList {
                add("-"); add("-"); add("-"); add("-")
                add("-"); add("-"); add("-"); add("-")
                if (showLokasi) add("-")
            })
        } else {
            dets.forEachIndexed { idx, d ->
                totalAllQty += d.qty ?: 0.0
                detRows.add(buildList {
                    add((idx + 1).toString())
                    add((d.kodeBarang ?: "").take(15))
                    add(d.namaBarang ?: "")
                    add(fmt(d.hpp ?: 0.0))
                    add(fmt(d.qty ?: 0.0))
                    add(d.satuan2 ?: d.satuan ?: "")
                    add(fmt(d.subDiscount ?: 0.0))
                    add(fmt(subTotalBrutoBeli(d.subTotal, d.subDiscount, konvensi)))
                    if (showLokasi) add(d.lokasi ?: "")
                })
            }
        }
        // Unlike generatePembelianByNota, this footer adds an empty Lok cell when showLokasi is
        // true, so it stays as wide as the rows.
        val footParts = buildList {
            add("")
            add("")
            add("Subtotal")
            add("")
            add(fmt(notaQty))
            add("")
            add(fmt(notaDisc))
            add(fmt(totalNota))
            if (showLokasi) add("")
        }
        groups.add(ReportGroup(
            headerData = headData,
            detailHeaders = detHeaders,
            detailRows = detRows,
            detailFooterData = footParts,
        ))
    }

    // Ringkasan info agregat sebagai group terakhir.
    val totalDisc = vHead.sumOf { it.discount ?: 0.0 }
    // The discount, payment, DPP and PPN totals are summed from head fields over all filtered
    // notas, with null counted as 0.0.
    val totalDiscAkhir = vHead.sumOf { it.discAkhir ?: 0.0 }
    val totalBayar = vHead.sumOf { it.totalBayar ?: 0.0 }
    val totalSisa = vHead.sumOf { it.sisa ?: 0.0 }
    val totalDpp = vHead.sumOf { it.dpp ?: 0.0 }
    val totalPpn = vHead.sumOf { it.ppnAmount ?: 0.0 }
    // grand total = total bruto - disc - discAkhir
    val grandTotal = totalAllByTotal - totalDisc - totalDiscAkhir

    // Labels and values are two parallel lists matched by position. Grand Total is bruto minus
    // head discount minus discAkhir, for example 100,000 - 5,000 - 2,000 = 93,000.
    val rh = mutableListOf("Jml Nota", "Total Bruto", "Grand Total", "Total Disc", "Total Disc Akhir", "Total Bayar", "Total Sisa")
    val rv = mutableListOf(
        vHead.size.toString(),
        fmt(totalAllByTotal), fmt(grandTotal),
        fmt(totalDisc), fmt(totalDiscAkhir), fmt(totalBayar), fmt(totalSisa),
    )
    // DPP and PPN are appended to both lists, and only when nonzero, so labels and values stay
    // aligned.
    if (totalDpp != 0.0) { rh.add("DPP"); rv.add(fmt(totalDpp)) }
    if (totalPpn != 0.0) { rh.add("PPN"); rv.add(fmt(totalPpn)) }
    // The RINGKASAN group has no detail rows. Its labels go in detailHeaders and its values in
    // detailFooterData.
    groups.add(ReportGroup(headerData = listOf("RINGKASAN"), detailHeaders = rh, detailFooterData = rv))

    // This report sets no top-level footer, because the totals live in the RINGKASAN group.
    return ListReportData(
        title = "LAPORAN PEMBELIAN PER NOTA",
        periode = "Periode: $dari s/d $sampai",
        groups = groups,
    )
}

// Penjualan per nota + detail items. Layout mirip generatePembelianByNota:
// group per nota (header ringkas), baris detail (qty/harga/disc/subtotal),
// footer per-nota, lalu group RINGKASAN agregat.
fun generateGroupByNota(
    dari: String, sampai: String,
    selectedCustomer: String, selectedUserId: String, selectedBarang: String,
    sumber: SumberDataLaporan,
    fmt: (Double) -> String,
): ListReportData = bangunGroupByNota(
    heads = runBlockingK { sumber.jualHeads(dari, sampai) },
    allDetails = runBlockingK { sumber.jualDetailsPeriode(dari, sampai) },
    selectedCustomer = selectedCustomer,
    selectedUserId = selectedUserId,
    selectedBarang = selectedBarang,
    showLokasi = runBlockingK { DatabaseHelper.database.lokasiDao().selectAllList() }.size > 1,
    fmt = fmt,
    periode = "Periode: $dari s/d $sampai",
)

// Versi data-in (pure): heads + allDetails sudah difilter periode.
// generateGroupByNota di atas membaca data lalu memanggil fungsi ini.
fun bangunGroupByNota(
    heads: List<JualHeadEntity>,
    allDetails: List<JualDetailEntity>,
    selectedCustomer: String, selectedUserId: String, selectedBarang: String,
    showLokasi: Boolean,
    fmt: (Double) -> String,
    periode: String = "",
): ListReportData {
    // Filter heads by customer + userId (barang di filter di detail level).
    val fHeads = heads
        .filter { selectedCustomer.isEmpty() || it.customer == selectedCustomer }
        .filter { selectedUserId.isEmpty() || (it.userId ?: "") == selectedUserId }
        .sortedBy { it.tanggal }

    // Detail basis = periode lengkap (semua nota), difilter per vNoTrx lalu barang.
    val vNoTrx = fHeads.map { it.noTrx }.toSet()
    // Details are limited to the filtered notas, then to the selected barang. A nota whose lines
    // are all filtered out keeps its group, but it shows a placeholder row and zero totals.
    val detsByNota = allDetails
        .filter { it.noTrx in vNoTrx }
        .filter { selectedBarang.isEmpty() || it.kodeBarang == selectedBarang }
        .groupBy { it.noTrx }

    val groups = mutableListOf<ReportGroup>()
    for (h in fHeads) {
        val dets = detsByNota[h.noTrx] ?: emptyList()
        // The nota total is the sum of the shown lines' subTotal. With a barang filter it covers
        // only that barang, for example lines of 10,000 and 5,000 give 15,000.
        val totalNota = dets.sumOf { it.subTotal ?: 0.0 }

        val headParts = buildList {
            add("Nota: ${h.noTrx}")
            add("Tgl: ${h.tanggal ?: ""}")
            // A null customer name is shown as UMUM.
            add("Cust: ${h.namaCustomer ?: "UMUM"}")
            if ((h.discount ?: 0.0) != 0.0) add("Disc: ${fmt(h.discount ?: 0.0)}")
            if ((h.discAkhir ?: 0.0) != 0.0) add("DiscAkhir: ${fmt(h.discAkhir ?: 0.0)}")
            if ((h.charge ?: 0.0) != 0.0) add("Charge: ${fmt(h.charge ?: 0.0)}")
            add("Total: ${fmt(totalNota)}")
            add("Bayar: ${fmt(h.bayar ?: 0.0)}")
            if ((h.sisa ?: 0.0) > 0) add("Sisa: ${fmt(h.sisa ?: 0.0)}")
            if ((h.tunai ?: 0.0) > 0) add("Tunai: ${fmt(h.tunai ?: 0.0)}")
            if ((h.nonTunai ?: 0.0) > 0) add("NonTunai: ${fmt(h.nonTunai ?: 0.0)}")
            if ((h.dpp ?: 0.0) != 0.0) add("DPP: ${fmt(h.dpp ?: 0.0)}")
            if ((h.ppnRate ?: 0.0) != 0.0) add("PPN ${fmt(h.ppnRate ?: 0.0)}%: ${fmt(h.ppnAmount ?: 0.0)}")
            if ((h.pointPay ?: 0.0) != 0.0) add("PointPay: ${fmt(h.pointPay ?: 0.0)}")
            if ((h.pointGet ?: 0.0) != 0.0) add("PointGet: ${fmt(h.pointGet ?: 0.0)}")
        }
        val headData = listOf(headParts.joinToString(" | "))

        val detHeaders = buildList {
            add("#"); add("Kode"); add("Nama Barang")
            add("Harga"); add("Qty"); add("Sat")
            add("Disc"); add("Subtotal")
            if (showLokasi) add("Lok")
        }
        val detRows = mutableListOf<List<String>>()
        val notaQty = dets.sumOf { it.qty ?: 0.0 }
        val notaDisc = dets.sumOf { it.subDiscount ?: 0.0 }
        // A nota with no matching lines gets one "-" row of the same width as the headers.
        if (dets.isEmpty()) {
            detRows.add(buildList {
                add("-"); add("-"); add("-"); add("-")
                add("-"); add("-"); add("-"); add("-")
                if (showLokasi) add("-")
            })
        } else {
            dets.forEachIndexed { idx, d ->
                detRows.add(buildList {
                    add((idx + 1).toString())
                    add((d.kodeBarang ?: "").take(15))
                    add(d.namaBarang ?: "")
                    add(fmt(d.harga ?: 0.0))
                    add(fmt(d.qty ?: 0.0))
                    add(d.satuan2 ?: d.satuan ?: "")
                    add(fmt(d.subDiscount ?: 0.0))
                    add(fmt(d.subTotal ?: 0.0))
                    if (showLokasi) add(d.lokasi ?: "")
                })
            }
        }
        val footParts = buildList {
            add("")
            add("")
            add("Subtotal")
            add("")
            add(fmt(notaQty))
            add("")
            add(fmt(notaDisc))
            add(fmt(totalNota))
            if (showLokasi) add("")
        }
        groups.add(ReportGroup(
            headerData = headData,
            detailHeaders = detHeaders,
            detailRows = detRows,
            detailFooterData = footParts,
        ))
    }

    // Ringkasan agregat sebagai group terakhir.
    val totalAll = fHeads.sumOf { it.total }
    // The summary totals are summed from head fields over every filtered nota, not from the shown
    // lines. With a barang filter they can therefore differ from the sum of the group footers.
    val totalDisc = fHeads.sumOf { it.discount ?: 0.0 }
    val totalCharge = fHeads.sumOf { it.charge ?: 0.0 }
    val totalBayar = fHeads.sumOf { it.bayar ?: 0.0 }
    val totalSisa = fHeads.sumOf { it.sisa ?: 0.0 }
    val totalPointPay = fHeads.sumOf { it.pointPay ?: 0.0 }
    val totalPointGet = fHeads.sumOf { it.pointGet ?: 0.0 }
    val totalDpp = fHeads.sumOf { it.dpp ?: 0.0 }
    val totalPpn = fHeads.sumOf { it.ppnAmount ?: 0.0 }

    // The six base labels match the six values: nota count, the sum of head total, discount,
    // charge, bayar and sisa. DPP, PPN, PointPay and PointGet are then appended in that order,
    // each only when nonzero.
    val rh = mutableListOf("Total Nota", "Grand Total", "Total Disc", "Total Charge", "Total Bayar", "Total Sisa")
    val rv = mutableListOf(
        fHeads.size.toString(),
        fmt(totalAll), fmt(totalDisc), fmt(totalCharge),
        fmt(totalBayar), fmt(totalSisa),
    )
    if (totalDpp != 0.0) { rh.add("DPP"); rv.add(fmt(totalDpp)) }
    if (totalPpn != 0.0) { rh.add("PPN"); rv.add(fmt(totalPpn)) }
    if (totalPointPay != 0.0) { rh.add("PointPay"); rv.add(fmt(totalPointPay)) }
    if (totalPointGet != 0.0) { rh.add("PointGet"); rv.add(fmt(totalPointGet)) }
    groups.add(ReportGroup(headerData = listOf("RINGKASAN"), detailHeaders = rh, detailFooterData = rv))

    return ListReportData(
        title = "LAPORAN PENJUALAN PER NOTA",
        periode = periode,
        groups = groups,
    )
}

/**
 * Summarises sales per userId, giving one row per user with the nota count, the number of item
 * lines, the total and the laba.
 */
fun generateGroupByUser(
    dari: String, sampai: String,
    sumber: SumberDataLaporan,
    fmt: (Double) -> String,
): ListReportData {
    // Heads and details are requested for the period from the source. No customer or barang filter
    // applies here.
    val heads = runBlockingK { sumber.jualHeads(dari, sampai) }
    val allDetails = runBlockingK { sumber.jualDetailsPeriode(dari, sampai) }
    // Heads with a null userId are grouped under "Unknown".
    val g = heads.groupBy { it.userId ?: "Unknown" }
    // Each user's lines are found through that user's set of nota numbers. Rows are then sorted by
    // the Total text parsed after removing commas, highest first.
    val rows = g.map { (user, hList) ->
        val noTrxs = hList.map { it.noTrx }.toSet()
        val dets = allDetails.filter { it.noTrx in noTrxs }
        val total = dets.sumOf { it.subTotal ?: 0.0 }
        val hpp = dets.sumOf { it.subHpp ?: 0.0 }
        // Laba is the line total minus the summed subHpp, for example 50,000 - 35,000 = 15,000.
        val laba = total - hpp
        listOf(user, hList.size.toString(), dets.size.toString(), fmt(total), fmt(laba))
    }.sortedByDescending { it[3].replace(",", "").toDoubleOrNull() ?: 0.0 }

    // The grand total is summed only for the Total column, parsed from the row text, and the Laba
    // column gets no total.
    return ListReportData(
        title = "PENJUALAN PER USER",
        periode = "Periode: $dari s/d $sampai",
        headers = listOf("User", "Nota", "Item", "Total", "Laba"),
        rows = rows,
        footerData = listOf(
            "GRAND TOTAL", "", "",
            fmt(rows.sumOf { it[3].replace(",", "").toDoubleOrNull() ?: 0.0 }), "",
        ),
    )
}
