/*
 * Describes what an impor terpilih covers: BagianImport lists the data parts that can be picked,
 * and ImportOpsi bundles the chosen parts with the source database name and the history date
 * range.
 */
package snr.keikopos.import_data

/** Bagian data yang bisa dipilih di impor terpilih. */
enum class BagianImport(val label: String) {
    MASTER("Master: jenis, lokasi, barang, multi harga, harga per tipe customer, customer, supplier"),
    STOK("Stok per lokasi"),
    BELI("History pembelian"),
    RETUR_JUAL("History retur penjualan"),
    RETUR_BELI("History retur pembelian"),
}

/**
 * Pilihan impor terpilih: [cakupan] bagian yang diimpor, [database] nama database sumber (dipakai
 * sebagai awalan nomor transaksi history), rentang tanggal history [dari] (inklusif) sampai
 * [sampai] (eksklusif), format yyyy-MM-dd.
 */
data class ImportOpsi(
    val cakupan: Set<BagianImport>,
    val database: String,
    val dari: String,
    val sampai: String,
) {
    companion object {
        /**
         * Returns a new set of every BagianImport entry, which is the cakupan for a full import; a
         * newly added enum entry is included automatically.
         */
        fun semuaBagian(): Set<BagianImport> = BagianImport.entries.toSet()
    }
}
