/*
 * Builds the legal-paper, landscape cashier recap report, with one row per RekapKasirHarian. Each
 * row is the user id followed by the 17 values from angkaRekap, formatted by the caller's fmt. The
 * same unformatted values are summed column by column into the GRAND TOTAL footer. A recap with a
 * non-zero selisih gets the "danger" row style. The order of values in angkaRekap, the headers
 * after "Kasir", the size of the total array and the column widths must all stay aligned.
 */
package snr.keikopos.feature.laporan.penjualan

import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportPaper
import snr.keikopos.feature.laporan.rekap_kasir.KunciKomponen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirHarian

/**
 * Totals are summed from raw doubles before formatting, so fmt only changes how numbers are shown
 * and never the GRAND TOTAL arithmetic.
 */
fun susunRekapKasirPerUser(
    daftar: List<RekapKasirHarian>,
    dari: String,
    sampai: String,
    fmt: (Double) -> String
): ListReportData {
    val periode = "Periode: $dari s/d $sampai"
    val keterangan = "Komponen rekap kasir per kasir: modal, penjualan " +
        "(tunai/non tunai/kredit/point), terima piutang, bayar hutang, " +
        "pembelian, biaya, retur, kas masuk/keluar, total kas, setoran, " +
        "selisih. Tunai = uang yang benar-benar diterima (bayar − non tunai − point); point BUKAN kas."

    // With no recaps, the report keeps its title and puts the no-transaction note in the subtitle,
    // with no columns, rows or footers.
    if (daftar.isEmpty()) {
        return ListReportData(
            title = "REKAP KASIR PER USER",
            subtitle = "$periode — Tidak ada transaksi pada periode ini",
            headers = emptyList(), rows = emptyList(), footers = emptyList(),
        )
    }

    val headers = listOf(
        "Kasir", "Modal", "Penjualan", "Tunai", "Non Tunai", "Kredit", "Point",
        "Terima Piutang", "Bayar Hutang", "Pembelian", "Biaya", "Retur Jual",
        "Retur Beli", "Kas Keluar", "Kas Masuk", "Total Kas", "Setoran", "Selisih"
    )
    val rows = daftar.map { h -> listOf(h.userId) + h.angkaRekap().map { fmt(it) } }

    // The array is sized to the 17 values that angkaRekap returns. For example, two cashiers with
    // modal 100000 and 50000 leave 150000 in total[0].
    val total = DoubleArray(17)
    daftar.forEach { h -> h.angkaRekap().forEachIndexed { i, v -> total[i] += v } }
    val footers = listOf("GRAND TOTAL") + total.map { fmt(it) }

    // Baris dengan selisih kas ≠ 0 ditandai danger.
    val rowStyles = daftar.map { h -> if ((h.rekap.selisih ?: 0.0) != 0.0) "danger" else "" }

    val subtitle = "$periode — $keterangan"
    // There are eighteen widths, one per header, and they add up to 100%.
    val colWidths = listOf("7%", "6%", "6%", "5%", "5%", "5%", "5%", "6%", "6%",
        "6%", "5%", "5%", "5%", "5%", "5%", "7%", "6%", "5%")
    return ListReportData(
        title = "REKAP KASIR PER USER",
        subtitle = subtitle,
        headers = headers, rows = rows, footers = footers,
        rowStyles = rowStyles, colWidths = colWidths, landscape = true,
        paper = ReportPaper.LEGAL_LANDSCAPE
    )
}

/** Nilai komponen dengan kunci tertentu, 0.0 bila komponen tidak ada. */
fun RekapKasirHarian.nilaiKomponen(kunci: String): Double = komponen(kunci)?.nilai ?: 0.0

// Urutan angka rekap per user, sesuai kolom header setelah kolom Kasir.
private fun RekapKasirHarian.angkaRekap(): List<Double> = listOf(
    rekap.modal ?: 0.0,
    nilaiKomponen(KunciKomponen.PENJUALAN),
    nilaiKomponen(KunciKomponen.JUAL_TUNAI),
    nilaiKomponen(KunciKomponen.JUAL_NONTUNAI),
    nilaiKomponen(KunciKomponen.JUAL_KREDIT),
    nilaiKomponen(KunciKomponen.JUAL_POINT),
    nilaiKomponen(KunciKomponen.PIUTANG_TUNAI),
    nilaiKomponen(KunciKomponen.HUTANG_TUNAI),
    nilaiKomponen(KunciKomponen.BELI_TUNAI),
    nilaiKomponen(KunciKomponen.BIAYA_TUNAI),
    nilaiKomponen(KunciKomponen.RETUR_JUAL_TUNAI),
    nilaiKomponen(KunciKomponen.RETUR_BELI_TUNAI),
    nilaiKomponen(KunciKomponen.KAS_KELUAR),
    nilaiKomponen(KunciKomponen.KAS_MASUK),
    rekap.totalDenganModal,
    rekap.setoran ?: 0.0,
    rekap.selisih ?: 0.0
)
