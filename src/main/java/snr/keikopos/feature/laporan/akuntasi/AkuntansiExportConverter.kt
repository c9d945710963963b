/*
 * Converts accounting results from the repository into ListReportData tables, so one shape serves
 * the report screen, HTML printing and Excel. Every amount goes through formatReportNumber, which
 * keeps numeric cells matching the pattern used for right alignment and Excel number cells. The
 * income statement and balance sheet append rows in order through local helpers, adding a
 * comparison column only when `compare` is set. The other reports map one row per input item and
 * end with a footer row.
 */
package snr.keikopos.feature.laporan.akuntasi

import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.shared.repository.ArusKasData
import snr.keikopos.shared.repository.BarisLabaRugiBulanan
import snr.keikopos.shared.repository.BarisNeracaMutasi
import snr.keikopos.shared.repository.BukuBesarData
import snr.keikopos.shared.repository.LabaRugiData
import snr.keikopos.shared.repository.PerubahanModalData
import snr.keikopos.shared.repository.SaldoAkun

/**
 * Month labels used as headers in the same order as indices 0..11 of each row's `nilai`.
 */
private val BULAN = listOf("Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")

/** Laporan akuntansi sebagai [ListReportData] (tabel) untuk tampilan, cetak dan ekspor Excel. */
object AkuntansiExportConverter {
    private fun f(v: Double) = formatReportNumber(v)

    // For each section the function adds a title row, indented account rows filtered by golongan
    // and a total row taken from the data's own function, called with false for the current period
    // and true for the comparison.
    fun labaRugiToReportData(data: LabaRugiData, periode: String, compare: Boolean): ListReportData {
        val rows = mutableListOf<List<String>>()
        fun baris(kode: String, nama: String, nilai: Double, banding: Double) =
            rows.add(listOf(kode, nama, f(nilai)) + if (compare) listOf(f(banding)) else emptyList())
        fun bagian(judul: String, golongan: List<Int>, total: String, nilai: (Boolean) -> Double) {
            rows.add(listOf("", judul, "") + if (compare) listOf("") else emptyList())
            data.baris.filter { it.golongan in golongan }.forEach { baris(it.kodeAkun, "   ${it.namaAkun}", it.nilai, it.nilaiBanding) }
            baris("", total, nilai(false), nilai(true))
        }
        bagian("PENDAPATAN", listOf(4, 7), "Total Pendapatan") { data.pendapatan(it) }
        bagian("HARGA POKOK PENJUALAN", listOf(5), "Total HPP") { data.hpp(it) }
        // Gross profit sits between the HPP and expense sections rather than inside either.
        baris("", "LABA KOTOR", data.labaKotor(), data.labaKotor(true))
        bagian("BEBAN", listOf(6, 8, 9), "Total Beban") { data.beban(it) }
        baris("", "LABA (RUGI) BERSIH", data.labaBersih(), data.labaBersih(true))
        return ListReportData(
            title = "LAPORAN LABA RUGI", periode = periode,
            columns = listOf("Kode", "Akun", "Periode Ini") + if (compare) listOf("Pembanding") else emptyList(),
            rows = rows,
        )
    }

    fun neracaToReportData(data: List<SaldoAkun>, periode: String, compare: Boolean): ListReportData {
        val rows = mutableListOf<List<String>>()
        fun baris(kode: String, nama: String, saldo: String, lalu: String) = rows.add(listOf(kode, nama, saldo) + if (compare) listOf(lalu) else emptyList())
        // Returns the current and previous totals of one golongan; e.g. accounts with saldo 100
        // and 250 give 350 as the first value.
        fun bagian(judul: String, golongan: Int): Pair<Double, Double> {
            baris("", judul, "", "")
            val isi = data.filter { it.golongan == golongan }
            isi.forEach { baris(it.kodeAkun, "   ${it.namaAkun}", f(it.saldo), f(it.saldoLalu)) }
            val t = isi.sumOf { it.saldo } to isi.sumOf { it.saldoLalu }
            // The label becomes sentence case, e.g. "KEWAJIBAN" → "Total Kewajiban".
            baris("", "Total ${judul.lowercase().replaceFirstChar { it.uppercase() }}", f(t.first), f(t.second))
            return t
        }
        // Asset totals are not kept; the last row adds only liabilities and equity.
        bagian("ASET", 1)
        val kw = bagian("KEWAJIBAN", 2)
        val md = bagian("MODAL", 3)
        baris("", "TOTAL KEWAJIBAN DAN MODAL", f(kw.first + md.first), f(kw.second + md.second))
        return ListReportData(
            title = "NERACA", periode = periode,
            columns = listOf("Kode", "Akun", "Saldo") + if (compare) listOf("Bulan Lalu") else emptyList(),
            rows = rows,
        )
    }

    // An opening-balance row comes first. The footer sums debit and credit over the entries but
    // takes the closing balance from `saldoAkhir`.
    fun bukuBesarToReportData(data: BukuBesarData, periode: String): ListReportData = ListReportData(
        title = "BUKU BESAR", periode = "$periode — Akun ${data.kodeAkun} ${data.namaAkun}",
        columns = listOf("Tanggal", "No. Jurnal", "Keterangan", "Debet", "Kredit", "Saldo"),
        rows = listOf(listOf("", "", "Saldo Awal", "", "", f(data.saldoAwal))) +
            data.baris.map { listOf(it.tanggal, it.jurnalNo, it.keterangan, f(it.debet), f(it.kredit), f(it.saldo)) },
        footerRow = listOf("", "", "TOTAL", f(data.baris.sumOf { it.debet }), f(data.baris.sumOf { it.kredit }), f(data.saldoAkhir)),
    )

    // The footer sums only debit and credit; both balance columns stay blank.
    fun neracaMutasiToReportData(data: List<BarisNeracaMutasi>, periode: String): ListReportData = ListReportData(
        title = "NERACA MUTASI", periode = periode,
        columns = listOf("Kode", "Akun", "Saldo Awal", "Debet", "Kredit", "Saldo Akhir"),
        rows = data.map { listOf(it.kodeAkun, it.namaAkun, f(it.saldoAwal), f(it.debet), f(it.kredit), f(it.saldoAkhir)) },
        footerRow = listOf("", "TOTAL MUTASI", "", f(data.sumOf { it.debet }), f(data.sumOf { it.kredit }), ""),
    )

    // The footer places the closing cash balance as text in the account column, next to total
    // inflow and outflow.
    fun arusKasToReportData(data: ArusKasData, periode: String): ListReportData = ListReportData(
        title = "LAPORAN ARUS KAS", periode = periode,
        columns = listOf("Kode", "Akun Lawan", "Kas Masuk", "Kas Keluar"),
        rows = listOf(listOf("", "Saldo Kas Awal", f(data.saldoAwal), "")) +
            data.baris.map { listOf(it.kodeAkun, it.namaAkun, f(it.masuk), f(it.keluar)) },
        footerRow = listOf("", "Saldo Kas Akhir: ${f(data.saldoAkhir)}", f(data.totalMasuk), f(data.totalKeluar)),
    )

    fun perubahanModalToReportData(data: PerubahanModalData, periode: String): ListReportData = ListReportData(
        title = "LAPORAN PERUBAHAN MODAL", periode = periode,
        columns = listOf("Keterangan", "Nilai"),
        rows = listOf(
            listOf("Modal Awal", f(data.modalAwal)),
            listOf("Laba (Rugi) Bersih Periode", f(data.labaBersih)),
            listOf("Setoran / Pengambilan Modal", f(data.perubahanModal)),
        ),
        footerRow = listOf("Modal Akhir", f(data.modalAkhir)),
    )

    // Each month's profit is the golongan 4 and 7 sum minus the golongan 5, 6, 8 and 9 sum at that
    // index, e.g. income 1,000 and costs 600 in January → 400. Each row's Total is the sum of its
    // `nilai` list.
    fun labaRugiMultiBulanToReportData(data: List<BarisLabaRugiBulanan>, tahun: Int): ListReportData {
        fun jumlah(gol: List<Int>, i: Int) = data.filter { it.golongan in gol }.sumOf { it.nilai[i] }
        val laba = (0..11).map { jumlah(listOf(4, 7), it) - jumlah(listOf(5, 6, 8, 9), it) }
        return ListReportData(
            title = "LABA RUGI MULTI-BULAN", periode = "Tahun $tahun", landscape = true,
            columns = listOf("Kode", "Akun") + BULAN + "Total",
            rows = data.map { b -> listOf(b.kodeAkun, b.namaAkun) + b.nilai.map { f(it) } + f(b.nilai.sum()) },
            footerRow = listOf("", "LABA (RUGI) BERSIH") + laba.map { f(it) } + f(laba.sum()),
        )
    }
}
