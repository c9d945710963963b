package snr.keikopos.feature.laporan.html_builder

import snr.keikopos.feature.laporan.generator.ANGKA_LAPORAN
import snr.keikopos.feature.laporan.generator.ListReportData

// HTML laporan dibuat sederhana (tabel, gaya dasar) agar terbaca penampil laporan program
// maupun peramban, dan bisa dicetak dari keduanya.

private const val GAYA = "body{font-family:sans-serif;font-size:10pt;margin:12px}" +
    "h2{font-size:14pt;margin:4px 0}h3{font-size:11pt;margin:10px 0 4px 0}" +
    ".kop{font-size:9pt;color:#444}.ket{font-size:9pt;color:#333;margin:2px 0}" +
    "table{border-collapse:collapse;width:100%}th{background:#e8e8e8;text-align:left}" +
    "td,th{border:1px solid #999;padding:2px 4px;font-size:9pt}td.n{text-align:right}" +
    "tr.total td{font-weight:bold;background:#f4f4f4}tr.danger td{color:#b00020}"


/** Escape & < > " untuk teks di HTML. */
internal fun esc(t: String?): String =
    t.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/** Kerangka halaman: kop toko, judul, keterangan lalu [isi]. */
internal fun halamanLaporan(
    judul: String,
    keterangan: List<String>,
    namaToko: String,
    alamatToko: String,
    teleponToko: String,
    isi: String,
): String = buildString {
    append("<html><head><meta charset=\"utf-8\"><title>").append(esc(judul)).append("</title><style>")
    append(GAYA).append("</style></head><body>")
    if (namaToko.isNotBlank()) append("<div class=\"kop\"><b>").append(esc(namaToko)).append("</b>")
    if (namaToko.isNotBlank()) {
        listOf(alamatToko, teleponToko).filter { it.isNotBlank() }.forEach { append("<br>").append(esc(it)) }
        append("</div>")
    }
    append("<h2>").append(esc(judul)).append("</h2>")
    keterangan.filter { it.isNotBlank() }.forEach { append("<div class=\"ket\">").append(esc(it)).append("</div>") }
    append(isi)
    append("</body></html>")
}

/** Tabel HTML: kepala [kolom], [baris] (gaya per baris opsional) dan baris total [kaki]. */
internal fun tabelHtml(
    kolom: List<String>,
    baris: List<List<String?>>,
    kaki: List<List<String>> = emptyList(),
    lebar: List<String> = emptyList(),
    gayaBaris: List<String> = emptyList(),
): String = buildString {
    append("<table cellspacing=\"0\" cellpadding=\"3\">")
    if (kolom.isNotEmpty()) {
        append("<tr>")
        kolom.forEachIndexed { i, k ->
            append("<th").append(lebar.getOrNull(i)?.let { " width=\"$it\"" } ?: "").append(">").append(esc(k)).append("</th>")
        }
        append("</tr>")
    }
    fun sel(t: String?) = (if (ANGKA_LAPORAN.matches(t.orEmpty())) "<td class=\"n\">" else "<td>") + esc(t) + "</td>"
    baris.forEachIndexed { i, b ->
        val g = gayaBaris.getOrNull(i).orEmpty()
        append(if (g.isNotBlank()) "<tr class=\"$g\">" else "<tr>")
        b.forEach { append(sel(it)) }
        append("</tr>")
    }
    kaki.forEach { k -> append("<tr class=\"total\">"); k.forEach { append(sel(it)) }; append("</tr>") }
    append("</table>")
}

/**
 * Dokumen HTML umum: judul, label dokumen, tabel siap pakai [tableHtml] dan blok keterangan.
 * Tidak ada pembuat kode QR di program, jadi [replaceRawUrlWithQr] membiarkan URL sebagai teks.
 */
fun buildReportHtml(
    title: String,
    docLabel: String,
    tableHtml: String,
    companyName: String,
    companyAddress: String,
    companyPhone: String,
    replaceRawUrlWithQr: Boolean = false,
    blocks: List<String> = emptyList(),
): String = halamanLaporan(title, listOf(docLabel) + blocks, companyName, companyAddress, companyPhone, tableHtml)

/** HTML satu laporan daftar: tabel utama, tiap kelompok dengan tabelnya, lalu baris total. */
fun buildListReportHtml(data: ListReportData): String {
    val isi = buildString {
        if (data.kolom.isNotEmpty() || data.rows.isNotEmpty()) {
            append(tabelHtml(data.kolom, data.rows, if (data.groups.isEmpty()) data.barisTotal else emptyList(), data.lebarKolom, data.rowStyles))
        }
        data.groups.forEach { g ->
            if (g.judul.isNotBlank()) append("<h3>").append(esc(g.judul)).append("</h3>")
            append(tabelHtml(g.kolom, g.baris, listOf(g.kaki).filter { it.isNotEmpty() }, g.columnWidths))
        }
        if (data.groups.isNotEmpty() && data.barisTotal.isNotEmpty()) {
            append("<h3>Total</h3>").append(tabelHtml(emptyList(), emptyList(), data.barisTotal))
        }
        if (data.kolom.isEmpty() && data.rows.isEmpty() && data.groups.isEmpty()) append("<p>Tidak ada data.</p>")
    }
    return halamanLaporan(data.title, data.keterangan, data.perusahaan, data.alamat, data.telepon, isi)
}
