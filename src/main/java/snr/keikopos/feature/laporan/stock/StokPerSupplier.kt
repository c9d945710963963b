/*
 * Builds the stock-per-supplier report. hitungStokPerSupplier merges the item view's per-location
 * rows into one row per item code and attaches qty sold. susunStokPerSupplier then groups those
 * rows by supplier into report groups, each with a subtotal, and adds a grand total of stock
 * value.
 */
package snr.keikopos.feature.laporan.stock

import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.models.v_BarangModel

/** Satu barang milik pemasok: qty terjual pada periode, stok sekarang (semua lokasi) dan HPP. */
data class StokPerSupplierBaris(
    val kode: String,
    val nama: String,
    val supplier: String,
    val satuan: String,
    val terjual: Double,
    val stok: Double,
    val hpp: Double,
) {
    /**
     * Computed on each read and never stored. For example, 8 units at an HPP of 1000 give 8000.
     */
    val nilaiStok: Double get() = stok * hpp
}

/**
 * Baris stok per pemasok dari view barang (satu baris per lokasi, dijumlah per kode) dan qty
 * terjual per kode barang; barang terhapus atau tanpa pemasok dilewati, [supplier] "" = semua.
 */
fun hitungStokPerSupplier(barang: List<v_BarangModel>, terjual: Map<String, Double>, supplier: String = ""): List<StokPerSupplierBaris> =
    barang.filter { it.isDeleted == 0 && !it.supplier.isNullOrBlank() && (supplier.isEmpty() || it.supplier == supplier) }
        .groupBy { it.kode }
        .map { (kode, b) ->
            val p = b.first()
            // Name, supplier, unit and HPP come from the first row for the code, while stock is
            // summed over all rows. For example, locations holding 3 and 5 give 8; a code missing
            // from terjual shows 0.
            StokPerSupplierBaris(kode, p.nama, p.supplier.orEmpty(), p.satuan.orEmpty(), terjual[kode] ?: 0.0, b.sumOf { it.stok }, p.effectiveHpp)
        }
        .sortedWith(compareBy({ it.supplier }, { it.nama }))

/** Laporan stok per pemasok: satu kelompok per pemasok dengan subtotal nilai stok. */
fun susunStokPerSupplier(baris: List<StokPerSupplierBaris>, namaSupplier: Map<String, String>, periode: String, fmt: (Double) -> String) =
    ListReportData(
        title = "STOK PER SUPPLIER",
        periode = periode,
        groups = baris.groupBy { it.supplier }.map { (s, b) ->
            ReportGroup(
                infoLabels = listOf("Supplier", "Jumlah Barang", "Nilai Stok"),
                infoValues = listOf(namaSupplier[s] ?: s, b.size.toString(), fmt(b.sumOf { it.nilaiStok })),
                columnHeaders = listOf("Kode", "Nama", "Satuan", "Terjual", "Stok", "HPP", "Nilai Stok"),
                rows = b.map { listOf(it.kode, it.nama, it.satuan, fmt(it.terjual), fmt(it.stok), fmt(it.hpp), fmt(it.nilaiStok)) },
                totalRow = listOf("", "Subtotal", "", fmt(b.sumOf { it.terjual }), fmt(b.sumOf { it.stok }), "", fmt(b.sumOf { it.nilaiStok })),
            )
        },
        grandTotalRow = listOf("GRAND TOTAL", fmt(baris.sumOf { it.nilaiStok })),
    )
