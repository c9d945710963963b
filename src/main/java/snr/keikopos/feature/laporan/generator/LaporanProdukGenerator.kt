/*
 * Writes the product list report: susun flattens each product into one table row, and the HTML and
 * Excel paths both render that same ListReportData. Multi-price tiers and per-customer-type prices
 * are each packed into a single text cell joined with "; ".
 */
package snr.keikopos.feature.laporan.generator

import java.io.File
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.feature.laporan.html_builder.buildListReportHtml
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel

/** Satu produk di laporan Daftar Produk: barangnya, multi harga, harga per tipe customer dan data farmasinya. */
data class LaporanProdukReport(
    val produk: v_BarangModel,
    val multiPrice: List<BarangMultiPriceModel>,
    val hargaTipeCustomer: Map<String, Double>,
    val farmasi: BarangFarmasiEntity?,
)

/** Penulis laporan Daftar Produk ke HTML atau Excel. */
class LaporanProdukGenerator {
    fun generateHtml(data: List<LaporanProdukReport>, outPath: String) {
        // Resolving to an absolute path gives a bare file name a parent directory, which is
        // created if missing.
        File(outPath).absoluteFile.parentFile?.mkdirs()
        File(outPath).writeText(buildListReportHtml(susun(data)))
    }

    /**
     * Excel output uses the same table as HTML, written as a single sheet.
     */
    fun generateXlsx(data: List<LaporanProdukReport>, outPath: String) = ListReportGenerator().generateXlsxSheets(listOf(susun(data)), outPath)

    /** Tabel produk; kolom golongan obat hanya bila ada data farmasi. */
    internal fun susun(data: List<LaporanProdukReport>): ListReportData {
        val f = ::formatReportNumber
        // The Golongan column is added to every row when any product has pharmacy data, and
        // products without it get an empty cell.
        val farmasi = data.any { it.farmasi != null }
        return ListReportData(
            title = "DAFTAR PRODUK",
            subtitle = "${data.size} produk",
            landscape = true,
            headers = listOf("Kode", "Nama", "Jenis", "Satuan", "Stok", "HPP", "Harga", "Multi Harga", "Harga per Tipe") +
                if (farmasi) listOf("Golongan") else emptyList(),
            rows = data.map { r ->
                val p = r.produk
                // Amounts use the report number format, with a missing price shown as 0. Tiers
                // render like "≥10 pcs: 9,500".
                listOf(p.kode, p.nama, p.jenis.orEmpty(), p.satuan.orEmpty(), f(p.stok), f(p.effectiveHpp), f(p.harga ?: 0.0),
                    r.multiPrice.joinToString("; ") { "≥${f(it.qty)} ${it.satuan.orEmpty()}: ${f(it.harga ?: 0.0)}" },
                    r.hargaTipeCustomer.entries.joinToString("; ") { "${it.key}: ${f(it.value)}" }) +
                    if (farmasi) listOf(r.farmasi?.golongan.orEmpty()) else emptyList()
            },
        )
    }
}
