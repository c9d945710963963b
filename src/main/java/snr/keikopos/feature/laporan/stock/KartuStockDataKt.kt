/*
 * Builds stock-card report data. It finds the opening stock in one of two ways: by undoing the
 * period's movement totals from the current stock, or by working back from the earliest Opname
 * row's absolute balance. It then combines a subtitle and the built table into ListReportData. It
 * also turns a variant id into a display label.
 */
package snr.keikopos.feature.laporan.stock

import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.html_builder.StockCardRow
import snr.keikopos.feature.laporan.html_builder.susunKartuStockTabel
import snr.keikopos.shared.laporan.SumberDataStok

/**
 * Undoes the period's movements. Example: current 50, in 20, out 5, opname 3 gives 50 - 20 + 5 - 3
 * = 32.
 */
internal fun hitungStokAwalKartuStok(
    stokSekarang: Double,
    totalMasuk: Double,
    totalKeluar: Double,
    totalOpname: Double
): Double {
    // Mutlak / plus, dan minus keluar: stok_awal = stok_sekarang - mutlak - plus + keluar
    return stokSekarang - totalMasuk + totalKeluar - totalOpname
}

// Stok awal dari baris Opname paling awal (selisih efektif dari aktivitas sebelumnya).
internal fun hitungStokAwalKartuStokDariOpname(
    rows: List<StockCardRow>
): Double? {
    val baris = rows.sortedBy { it.tanggal }
    // Rows are sorted by date first, so "first" means the earliest Opname row that has an absolute
    // balance. It returns null when there is none.
    val idxPertama = baris.indexOfFirst { it.tipe == "Opname" && it.saldoMutlak != null }
    if (idxPertama < 0) return null
    val pertama = baris[idxPertama]
    val saldo = pertama.saldoMutlak ?: return null
    val mutasiSebelum = baris.take(idxPertama).sumOf { it.masuk - it.keluar }
    // The Opname row's own net is removed as well as the earlier rows' net. Example: saldo 40, row
    // in 2, earlier net +10 gives 28.
    return saldo - mutasiSebelum - (pertama.masuk - pertama.keluar)
}

// Subtitle: periode, lalu stok aplikasi, stok buku dan selisih bila keduanya tersedia.
internal fun subtitleKartuStock(periode: String, data: KartuStockData): String = buildString {
    append(periode)
    val buku = data.stokBukuSekarang
    val selisih = data.selisihStokSekarang
    if (buku != null && selisih != null) {
        // Example: book 12 and difference -2 give application stock 10.
        val aplikasi = buku + selisih
        append(" | Stok aplikasi: ${formatReportNumber(aplikasi)}")
        append(" | Buku: ${formatReportNumber(buku)}")
        append(" | Selisih: ${formatReportNumber(selisih)}")
    }
}

internal fun kartuStockToListReportData(
    title: String,
    subtitle: String,
    barangKode: String,
    barangNama: String,
    data: KartuStockData
): ListReportData {
    val subtitleFull = buildString {
        append(subtitleKartuStock(subtitle, data))
        if (barangKode.isNotBlank()) append(" | Barang: $barangKode - $barangNama")
        append(" | Stok Awal: ${formatReportNumber(data.stokAwal)}")
    }
    // Kolom dinamis dari tabel kartu stok
    val kolomDynamic = susunKartuStockTabel(data.rows, data.stokAwal)
    return ListReportData(
        title = title,
        subtitle = subtitleFull,
        headers = kolomDynamic.kolom.map { it.label },
        rows = kolomDynamic.baris,
        totalRow = kolomDynamic.totalRow,
        variasiHeader = kolomDynamic.kolom.map { "${it.persen}%" }
    )
}

internal suspend fun resolveVarianLabel(sumberStok: SumberDataStok, varianId: String?): String {
    if (varianId == null) return ""
    // A missing variant or any exception gives an empty label. Otherwise the label is nilai1, plus
    // " / nilai2" when nilai2 is present.
    return try {
        val v = sumberStok.varianById(varianId)
        if (v != null) buildString { append(v.nilai1 ?: ""); if (v.nilai2 != null) append(" / ${v.nilai2}") } else ""
    } catch (_: Exception) { "" }
}
