package snr.keikopos.feature.laporan.generator

/** Ukuran dan arah kertas cetak laporan. */
enum class ReportPaper { A4_PORTRAIT, LEGAL_LANDSCAPE }

/**
 * Satu kelompok laporan bertabel. Dua bentuk dipakai pembuat laporan: info (pasangan
 * [infoLabels]/[infoValues], tabel [columnHeaders]/[rows]/[totalRow]) atau kepala (teks
 * [headerData], tabel [detailHeaders]/[detailRows]/[detailFooterData]).
 */
data class ReportGroup(
    val infoLabels: List<String> = emptyList(),
    val infoValues: List<String> = emptyList(),
    val columnHeaders: List<String> = emptyList(),
    val rows: List<List<String?>> = emptyList(),
    val totalRow: List<String> = emptyList(),
    val columnWidths: List<String> = emptyList(),
    val headerData: List<String> = emptyList(),
    val detailHeaders: List<String> = emptyList(),
    val detailRows: List<List<String?>> = emptyList(),
    val detailFooterData: List<String> = emptyList(),
) {
    val headData: List<String> get() = headerData
    val detailColumnWidths: List<String> get() = columnWidths

    /** Judul kelompok: pasangan info "label: nilai", atau teks kepala. */
    val judul: String
        get() = if (infoLabels.isNotEmpty()) infoLabels.zip(infoValues).joinToString(" | ") { "${it.first}: ${it.second}" }
        else headerData.joinToString(" | ")
    val kolom: List<String> get() = columnHeaders.ifEmpty { detailHeaders }
    val baris: List<List<String?>> get() = rows.ifEmpty { detailRows }
    val kaki: List<String> get() = totalRow.ifEmpty { detailFooterData }
}

/**
 * Isi laporan daftar: judul, keterangan periode, tabel ([headers]/[columns] dan [rows]) dan/atau
 * [groups], baris total, serta data toko untuk kop.
 */
data class ListReportData(
    val title: String = "",
    val subtitle: String = "",
    val subTitle: String = "",
    val periode: String = "",
    val headers: List<String> = emptyList(),
    val columns: List<String> = emptyList(),
    val rows: List<List<String?>> = emptyList(),
    val footers: List<String> = emptyList(),
    val footerRow: List<String> = emptyList(),
    val footerData: List<String> = emptyList(),
    val totalRow: List<String> = emptyList(),
    val grandTotalRow: List<String> = emptyList(),
    val rowStyles: List<String> = emptyList(),
    val colWidths: List<String> = emptyList(),
    /** Lebar kolom dinamis (persen) dari tabel kartu stok. */
    val variasiHeader: List<String> = emptyList(),
    val groups: List<ReportGroup> = emptyList(),
    val landscape: Boolean = false,
    val paper: ReportPaper = ReportPaper.A4_PORTRAIT,
    val perusahaan: String = "",
    val alamat: String = "",
    val telepon: String = "",
) {
    /** Keterangan di bawah judul. */
    val keterangan: List<String> get() = listOf(subtitle, subTitle, periode).filter { it.isNotBlank() }
    val kolom: List<String> get() = headers.ifEmpty { columns }
    val lebarKolom: List<String> get() = colWidths.ifEmpty { variasiHeader }

    /** Baris-baris total yang terisi. */
    val barisTotal: List<List<String>>
        get() = listOf(totalRow, footerRow, footerData, footers, grandTotalRow).filter { it.isNotEmpty() }
}
