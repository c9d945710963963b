/*
 * Copies data from an older database, read through SqlServerReader, into the store database that
 * is open. importMaster maps rows with SalesoftMapper and upserts them table by table inside
 * transactions, importStok does the same for stock, and history goes to HistoryImporter. importAll
 * runs master then stock, while importTerpilih runs only the parts in ImportOpsi.cakupan, in the
 * same order, and returns a text summary. Both public entry points switch to Dispatchers.IO.
 */
package snr.keikopos.import_data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper

/**
 * Impor data dari database program lama ([SqlServerReader]) ke database toko yang sedang dibuka:
 * master dan stok ([importAll]) atau bagian terpilih termasuk history transaksi ([importTerpilih]).
 * Baris dengan kunci yang sudah ada ditimpa, jadi impor boleh diulang.
 */
class DataImporter(private val reader: SqlServerReader) {

    /** Jumlah baris tersimpan per tabel. */
    data class ImportResult(
        val jenis: Int = 0,
        val lokasi: Int = 0,
        val barang: Int = 0,
        val barangMultiHarga: Int = 0,
        val tipeHarga: Int = 0,
        val barangHargaCustomer: Int = 0,
        val customer: Int = 0,
        val supplier: Int = 0,
        val stock: Int = 0,
    )

    /** Kabar kemajuan impor history: [pesan] untuk ditampilkan. */
    data class ImportProgress(val pesan: String)

    /**
     * The database is read on each access, so the importer writes to whichever database
     * DatabaseHelper holds at that moment.
     */
    private val database get() = DatabaseHelper.database

    /** Impor semua master dan stok. */
    suspend fun importAll(progress: (String) -> Unit): ImportResult = withContext(Dispatchers.IO) {
        // importMaster leaves stock at 0, and copy fills in the stock row count.
        importMaster(progress).copy(stock = importStok(progress))
    }

    /** Impor bagian [opsi] yang dipilih; hasilnya ringkasan teks. */
    suspend fun importTerpilih(opsi: ImportOpsi, progress: (String) -> Unit): String = withContext(Dispatchers.IO) {
        val baris = mutableListOf<String>()
        // Master runs before stock and history, so items and locations are written first.
        if (BagianImport.MASTER in opsi.cakupan) {
            val m = importMaster(progress)
            baris += "Master: ${m.jenis} jenis, ${m.lokasi} lokasi, ${m.barang} barang, ${m.barangMultiHarga} multi harga, " +
                "${m.barangHargaCustomer} harga tipe customer, ${m.customer} customer, ${m.supplier} supplier"
        }
        if (BagianImport.STOK in opsi.cakupan) baris += "Stok: ${importStok(progress)} baris"
        if (opsi.cakupan.any { it in HISTORY }) {
            // History is imported from one source, made of the reader and the chosen database
            // name, and its progress messages are passed on as plain text.
            val h = HistoryImporter(database).importSemua(listOf(HistoryImporter.Sumber(reader, opsi.database)), opsi) { progress(it.pesan) }
            baris += "History ${opsi.dari} s/d sebelum ${opsi.sampai}: beli ${h.beliHead} nota/${h.beliDetail} baris, " +
                "retur jual ${h.returJualHead}/${h.returJualDetail}, retur beli ${h.returBeliHead}/${h.returBeliDetail}"
            baris += "Qty dibuang ${h.qtyDibuang}, detail kembar digabung ${h.detailKembarDigabung}, nota tanpa detail ${h.notaKosongDilewati}"
            // Unknown locations are listed as "key value" pairs.
            if (h.lokasiTakDikenal > 0) baris += "Lokasi tak dikenal (jadi TK): " + h.lokasiTakDikenalRinci.entries.joinToString { "${it.key} ${it.value}" }
            if (h.customerYatim.isNotEmpty()) baris += "Customer tidak ada di master: " + h.customerYatim.joinToString()
        }
        // With nothing selected, the summary is a fixed message instead of an empty string.
        baris.joinToString("\n").ifEmpty { "Tidak ada bagian yang dipilih." }
    }

    private fun importMaster(progress: (String) -> Unit): ImportResult {
        // One timestamp is shared by every row of this run and passed to each mapper.
        val now = System.currentTimeMillis()
        // Reads all rows of one query and maps them, dropping rows for which the mapper returns
        // null. The rest are upserted in one transaction, and the returned list gives the count.
        fun <T : Any> simpan(judul: String, sql: String, peta: (Map<String, Any?>, Long) -> T?): List<T> {
            progress("Mengimpor $judul…")
            val isi = reader.query(sql).mapNotNull { peta(it, now) }
            database.transaksi { isi.forEach { database.upsert(it) } }
            return isi
        }
        // Rows with an empty code are rejected, because takeIf returns null for them.
        val jenis = simpan("jenis", SalesoftMapper.QUERY_JENIS) { r, t -> SalesoftMapper.toJenis(r, t).takeIf { it.kode.isNotEmpty() } }
        val lokasi = simpan("lokasi", SalesoftMapper.QUERY_LOKASI) { r, t -> SalesoftMapper.toLokasi(r, t).takeIf { it.kode.isNotEmpty() } }
        // Item rows are read once and reused for both items and per-customer prices; rows without
        // a KodeBrg are skipped.
        val barangBaris = reader.query(SalesoftMapper.QUERY_BARANG).filter { it["KodeBrg"]?.toString()?.isNotBlank() == true }
        progress("Mengimpor barang…")
        val barang = barangBaris.map { SalesoftMapper.toBarang(it, now) }
        val tipe = SalesoftMapper.tipeHarga(now)
        val hargaCustomer = barangBaris.flatMap { SalesoftMapper.toHargaCustomer(it, now) }
        // Items, price types and customer prices are written in a single transaction.
        database.transaksi { (barang + tipe + hargaCustomer).forEach { database.upsert(it) } }
        // Multi-price rows are written after the items they reference.
        val multi = simpan("multi harga", SalesoftMapper.QUERY_MULTI_HARGA) { r, t -> SalesoftMapper.toMultiHarga(r, t).takeIf { it.kodeBarang.isNotEmpty() } }
        val customer = simpan("customer", SalesoftMapper.QUERY_CUSTOMER) { r, t -> SalesoftMapper.toCustomer(r, t).takeIf { it.kode.isNotEmpty() } }
        val supplier = simpan("supplier", SalesoftMapper.QUERY_SUPPLIER) { r, t -> SalesoftMapper.toSupplier(r, t).takeIf { it.kode.isNotEmpty() } }
        return ImportResult(jenis.size, lokasi.size, barang.size, multi.size, tipe.size, hargaCustomer.size, customer.size, supplier.size)
    }

    private fun importStok(progress: (String) -> Unit): Int {
        progress("Mengimpor stok…")
        val now = System.currentTimeMillis()
        // A stock row needs both an item code and a location; any other row is dropped before
        // saving.
        val stok = reader.query(SalesoftMapper.QUERY_STOK).map { SalesoftMapper.toStock(it, now) }.filter { it.kode.isNotEmpty() && it.lokasi.isNotEmpty() }
        database.transaksi { stok.forEach { database.upsert(it) } }
        return stok.size
    }

    private companion object {
        /**
         * Choosing any of these parts triggers one history import that covers all the chosen
         * options.
         */
        val HISTORY = setOf(BagianImport.BELI, BagianImport.RETUR_JUAL, BagianImport.RETUR_BELI)
    }
}
