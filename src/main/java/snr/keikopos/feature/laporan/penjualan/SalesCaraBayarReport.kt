/*
 * Builds two sales reports from sale headers, formatting every amount with the caller's fmt. The
 * payment-method report filters by exact customer and sorts by date, then by note number. It
 * groups notes with kategoriCaraBayar and emits one ReportGroup per category, in enum order.
 * rincianBayar splits each note into cash, debit/QRIS, credit card and MDR charge for its row and
 * for the subtotals, and the subtotals are summed into a grand total. The point-redemption report
 * keeps notes with positive pointPay and emits a single group whose subtotal equals its grand
 * total.
 */
package snr.keikopos.feature.laporan.penjualan

import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.ReportPaper
import snr.keikopos.feature.transaksi.penjualan.CaraBayarNota
import snr.keikopos.feature.transaksi.penjualan.caraBayarNota
import snr.keikopos.feature.transaksi.penjualan.logic.NotaPembayaran

// Kategori yang tetap dicetak walau tidak ada notanya.
private val KATEGORI_SELALU_CETAK =
    listOf(KategoriCaraBayar.TUNAI, KategoriCaraBayar.DEBET_QRIS, KategoriCaraBayar.KARTU_KREDIT)

const val SALES_CARA_BAYAR_TITLE = "LAPORAN PENJUALAN CARA BAYAR"

private val CARA_BAYAR_HEADERS =
    listOf("No. Nota", "Tanggal", "Customer", "Tunai", "Debet/QRIS", "Kartu Kredit", "Charge MDR", "Point", "Akun", "Nama Akun EDC", "Total", "Sisa")
/**
 * These are zero-based indices into CARA_BAYAR_HEADERS (Tunai is 3 after No. Nota, Tanggal,
 * Customer), so reordering the headers means updating them.
 */
private const val KOL_TUNAI = 3
private const val KOL_DEBET = 4
private const val KOL_KARTU = 5
private const val KOL_MDR = 6
private const val KOL_POINT = 7
private const val KOL_TOTAL = 10
private const val KOL_SISA = 11
/**
 * There are twelve widths, one per header, and together they sum to 100%.
 */
private val CARA_BAYAR_WIDTHS =
    listOf("10%", "8%", "11%", "9%", "9%", "9%", "8%", "6%", "9%", "8%", "7%", "6%")


fun kategoriCaraBayar(head: JualHeadEntity): KategoriCaraBayar =
    kategoriCaraBayar(head.metodeBayar, head.bayar, head.nonTunai, head.pointPay)

/**
 * The when has no else, so any new CaraBayarNota value must get a branch here before this
 * compiles.
 */
fun kategoriCaraBayar(
    metodeBayar: String?,
    bayar: Double?,
    nonTunai: Double?,
    pointPay: Double?,
): KategoriCaraBayar =
    when (caraBayarNota(metodeBayar, bayar, nonTunai, pointPay)) {
        CaraBayarNota.TUNAI -> KategoriCaraBayar.TUNAI
        CaraBayarNota.DEBET_QRIS -> KategoriCaraBayar.DEBET_QRIS
        CaraBayarNota.KARTU_KREDIT -> KategoriCaraBayar.KARTU_KREDIT
        CaraBayarNota.BG -> KategoriCaraBayar.BG
        CaraBayarNota.POINT -> KategoriCaraBayar.POINT
        CaraBayarNota.MIX -> KategoriCaraBayar.MIX
        CaraBayarNota.PIUTANG -> KategoriCaraBayar.PIUTANG
    }

/**
 * The whole nonTunai amount goes to one column: credit card when the trimmed, lowercased method is
 * kartu_kredit, no column for bg, and debit/QRIS otherwise. For example, nonTunai 150000 with "
 * Kartu_Kredit " gives kartuKredit 150000, debetQris 0 and the head's charge as MDR. A null method
 * gives debetQris 150000.
 */
fun rincianBayar(head: JualHeadEntity): RincianBayar {
    val tunai = NotaPembayaran.tunaiMasukLaci(head.bayar, head.nonTunai, head.pointPay, head.change)
    val gabungan = head.nonTunai ?: 0.0
    val metode = head.metodeBayar?.trim()?.lowercase()
    // Non tunai masuk kartu kredit bila metodenya kartu_kredit; selain BG, sisanya Debet/QRIS.
    val kartuKredit = if (metode == "kartu_kredit") gabungan else 0.0
    val debetQris = if (kartuKredit > 0.0 || metode == "bg") 0.0 else gabungan
    val chargeKartu = if (metode == "kartu_kredit") head.charge ?: 0.0 else 0.0
    return RincianBayar(tunai, debetQris, kartuKredit, chargeKartu)
}

/**
 * Splits on the first " - ": "A01 - Kasir" gives ("A01", "Kasir"), "A01" with no separator gives
 * ("A01", ""), and null or blank gives ("", "").
 */
fun pisahAkunBank(bank: String?): Pair<String, String> {
    val teks = bank?.trim().orEmpty()
    if (teks.isEmpty()) return "" to ""
    val kode = teks.substringBefore(" - ").trim()
    val nama = teks.substringAfter(" - ", "").trim()
    return kode to nama
}

fun susunCaraBayar(
    heads: List<JualHeadEntity>,
    dari: String,
    sampai: String,
    fmt: (Double) -> String,
    customerFilter: String = "",
    namaAkunEdc: Map<String, String> = emptyMap(),
): ListReportData {
    // This matches the customer field exactly, unlike the point report's name substring. A null
    // tanggal sorts first as "".
    val fHeads = heads.filter { customerFilter.isEmpty() || (it.customer ?: "") == customerFilter }
        .sortedWith(compareBy({ it.tanggal ?: "" }, { it.noTrx }))

    // groupBy keeps the sorted order inside each category.
    val perKategori = fHeads.groupBy { kategoriCaraBayar(it) }

    val groups = buildList<ReportGroup> {
        var grandJumlah = 0.0; var grandTunai = 0.0
        var grandDebet = 0.0; var grandKartu = 0.0
        var grandMdr = 0.0; var grandPoint = 0.0; var grandSisa = 0.0

        // Groups follow the declaration order of KategoriCaraBayar. An empty category listed in
        // KATEGORI_SELALU_CETAK still prints, with no rows and zero subtotals.
        KategoriCaraBayar.entries.forEach { kategori ->
            val nota = perKategori[kategori].orEmpty()
            if (nota.isEmpty() && kategori !in KATEGORI_SELALU_CETAK) return@forEach
            val rows = nota.map { head ->
                val r = rincianBayar(head)
                // Account columns are filled only when the note has a debit/QRIS or card amount,
                // so cash-only and BG notes leave them blank even when bank is set.
                val pakaiAkunBank = r.debetQris > 0.0 || r.kartuKredit > 0.0
                val (kodeAkun, namaDariNota) =
                    if (pakaiAkunBank) pisahAkunBank(head.bank) else "" to ""
                // Cells follow CARA_BAYAR_HEADERS order. tanggal keeps its first 10 characters,
                // and the EDC name from the note wins over the namaEkunEdc lookup by code.
                listOf(
                    head.noTrx,
                    head.tanggal.orEmpty().take(10),
                    head.namaCustomer ?: "UMUM",
                    fmt(r.tunai),
                    fmt(r.debetQris),
                    fmt(r.kartuKredit),
                    fmt(r.chargeKartuKredit),
                    fmt(head.pointPay ?: 0.0),
                    kodeAkun,
                    namaDariNota.ifBlank { namaAkunEdc[kodeAkun] ?: "" },
                    fmt(head.total),
                    fmt(head.sisa ?: 0.0),
                )
            }
            // Subtotals call rincianBayar again for each sum, so they add up exactly the raw
            // values shown in the rows, before formatting.
            val total = nota.sumOf { it.total }
            val tunai = nota.sumOf { rincianBayar(it).tunai }
            val debet = nota.sumOf { rincianBayar(it).debetQris }
            val kartu = nota.sumOf { rincianBayar(it).kartuKredit }
            val mdr = nota.sumOf { rincianBayar(it).chargeKartuKredit }
            val point = nota.sumOf { it.pointPay ?: 0.0 }
            val sisa = nota.sumOf { it.sisa ?: 0.0 }
            // Every filtered note falls in some category, and skipped categories are empty, so the
            // grand totals cover all filtered notes.
            grandJumlah += total
            grandTunai += tunai
            grandDebet += debet
            grandKartu += kartu
            grandMdr += mdr
            grandPoint += point
            grandSisa += sisa
            // The Charge MDR value is appended only when the subtotal is positive; otherwise
            // infoValues has three entries against four labels.
            add(ReportGroup(
                infoLabels = listOf("Cara Bayar", "Jumlah Nota", "Total", "Charge MDR"),
                infoValues = listOf(kategori.label, "${nota.size} nota", fmt(total)) +
                    if (mdr > 0.0) listOf(fmt(mdr)) else emptyList(),
                columnHeaders = CARA_BAYAR_HEADERS,
                rows = rows,
                totalRow = barisTotal(
                    mapOf(
                        1 to "SUBTOTAL ${nota.size} nota", KOL_TUNAI to fmt(tunai), KOL_DEBET to fmt(debet),
                        KOL_KARTU to fmt(kartu), KOL_MDR to fmt(mdr), KOL_POINT to fmt(point),
                        KOL_TOTAL to fmt(total), KOL_SISA to fmt(sisa),
                    )
                ),
                columnWidths = CARA_BAYAR_WIDTHS,
            ))
        }

        // This text is passed as periode, so the period line also carries the definitions of the
        // Tunai, card, MDR and BG columns.
        val catatan =
            "Periode: $dari s/d $sampai — Tunai = uang yang benar-benar diterima (bayar − non tunai − point). " +
            "Kartu kredit = metode bayar 'kartu_kredit', sisanya Debet/QRIS. " +
            "Charge MDR = biaya bank kartu kredit saja (charge resto/pajak daerah tidak ikut; charge Debet/QRIS yang kini bisa diisi di panel penjualan TIDAK masuk kolom ini karena kolom charge non-tunai juga dipakai resto), jadi uang masuk rekening ≈ Kartu Kredit − Charge MDR. " +
            "BG bukan uang masuk (dilacak di menu BG)."
        // buildList is inline, so this return leaves susunCaraBayar directly, and groups = this
        // passes on the list being built.
        return ListReportData(
            title = SALES_CARA_BAYAR_TITLE,
            periode = catatan,
            grandTotalRow = barisTotal(
                mapOf(
                    0 to "GRAND TOTAL", KOL_TUNAI to fmt(grandTunai), KOL_DEBET to fmt(grandDebet),
                    KOL_KARTU to fmt(grandKartu), KOL_MDR to fmt(grandMdr), KOL_POINT to fmt(grandPoint),
                    KOL_TOTAL to fmt(grandJumlah), KOL_SISA to fmt(grandSisa),
                )
            ),
            groups = this,
            paper = ReportPaper.A4_PORTRAIT,
        )
    }
}

/**
 * Produces a row as wide as the headers, with empty cells where the map has no key. The subtotal
 * label sits in column 1 and the grand total label in column 0.
 */
private fun barisTotal(nilai: Map<Int, String>): List<String> =
    List(CARA_BAYAR_HEADERS.size) { nilai[it] ?: "" }

/**
 * Laporan khusus transaksi tukar point: hanya nota dengan `pointPay > 0`.
 * Kolom Tunai memakai `tunaiMasukLaci`, yaitu bayar − non tunai − point.
 */
fun susunTransaksiTukarPoint(
    heads: List<JualHeadEntity>,
    dari: String,
    sampai: String,
    fmt: (Double) -> String,
    customerFilter: String = "",
): ListReportData {
    // A null pointPay counts as 0, so such notes are excluded.
    val fHeads = heads
        .filter { (it.pointPay ?: 0.0) > 0.0 }
        .filter {
            // The filter is a case-insensitive substring match on namaCustomer, so "toko" matches
            // "Toko Maju".
            customerFilter.isEmpty() ||
                (it.namaCustomer ?: "").contains(customerFilter, ignoreCase = true)
        }
        .sortedWith(compareBy({ it.tanggal ?: "" }, { it.noTrx }))

    // The eight headers must line up with the eight cells from tukarPointRow and
    // tukarPointTotalRow and with the eight widths below.
    val headers = listOf("No. Nota", "Tanggal", "Customer", "Total", "Tunai", "Non Tunai", "Point", "Sisa")
    val rows = fHeads.map { h -> tukarPointRow(fmt, h) }

    // One pass sums all columns, with tunai computed the same way as the row cells so the totals
    // agree with the rows.
    var total = 0.0; var tunai = 0.0; var nonTunai = 0.0;var point = 0.0; var sisa = 0.0
    fHeads.forEach { h ->
        total += h.total
        tunai += NotaPembayaran.tunaiMasukLaci(h.bayar, h.nonTunai, h.pointPay, h.change)
        nonTunai += h.nonTunai ?: 0.0
        point += h.pointPay ?: 0.0
        sisa += h.sisa ?: 0.0
    }

    // With only one group, the subtotal and the grand total carry the same sums and differ only in
    // label.
    return ListReportData(
        title = "LAPORAN TRANSAKSI TUKAR POINT",
        periode = "Periode: $dari s/d $sampai" +
            (if (customerFilter.isNotBlank()) " — Customer: $customerFilter" else "") +
            " — Tunai = uang yang benar-benar diterima (bayar − non tunai − point).",
        groups = listOf(
            ReportGroup(
                infoLabels = listOf("Laporan Transaksi Tukar Point", "Jumlah Nota", "Total"),
                infoValues = listOf("Transaksi Tukar Point", "${fHeads.size} nota", fmt(total)),
                columnHeaders = headers,
                rows = rows,
                totalRow = tukarPointTotalRow(fmt, "SUBTOTAL ${fHeads.size} nota", total, tunai, nonTunai, point, sisa),
                columnWidths = listOf("12%", "10%", "18%", "12%", "12%", "12%", "12%", "12%"),
            )
        ),
        grandTotalRow = tukarPointTotalRow(fmt, "GRAND TOTAL", total, tunai, nonTunai, point, sisa),
        paper = ReportPaper.A4_PORTRAIT,
    )
}

/**
 * The cell order must match the headers above: Total, then Tunai, Non Tunai, Point and Sisa.
 */
private fun tukarPointRow(fmt: (Double) -> String, h: JualHeadEntity): List<String> = buildList {
    add(h.noTrx); add(h.tanggal.orEmpty().take(10)); add(h.namaCustomer ?: "UMUM")
    add(fmt(h.total))
    add(fmt(NotaPembayaran.tunaiMasukLaci(h.bayar, h.nonTunai, h.pointPay, h.change)))
    add(fmt(h.nonTunai ?: 0.0)); add(fmt(h.pointPay ?: 0.0)); add(fmt(h.sisa ?: 0.0))
}

private fun tukarPointTotalRow(
    fmt: (Double) -> String,
    label: String,
    total: Double,
    tunai: Double,
    nonTunai: Double,
    point: Double,
    sisa: Double,
): List<String> = buildList {
    // Dua sel kosong agar label jatuh di kolom Customer dan jumlah sel sama dengan header.
    add(""); add(""); add(label)
    // The five amounts follow the header order from Total to Sisa.
    add(fmt(total)); add(fmt(tunai)); add(fmt(nonTunai)); add(fmt(point)); add(fmt(sisa))
}
