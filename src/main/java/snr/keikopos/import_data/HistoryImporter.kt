package snr.keikopos.import_data

import snr.keikopos.db.AppDatabase
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.db.entities.TransferStockDetailEntity

/**
 * Importer histori transaksi dari sumber SalesOft.
 */
class HistoryImporter(private val db: AppDatabase? = null) {

    // Audit qty: jumlah dan contoh baris detail yang dibuang saringQty.
    private var qtyDibuangTotal = 0
    private val qtyDibuangContoh = mutableListOf<String>()
    private var kembarDigabungTotal = 0 // jumlah baris detail kembar yang tergabung

    private fun <T> bersihkanDetail(
        baris: List<T>,
        noTrx: (T) -> String,
        idx: (T) -> Int,
        qty: (T) -> Double?,
        salinQty: (T, Double) -> T
    ): List<T> {
        // The transaction number is paired with each QtyBaris so the filter result can be traced
        // back to its source row.
        val qb = baris.map { noTrx(it) to QtyBaris(noTrx(it), idx(it), qty(it)) }
        val (lolos, dibuang) = saringQty(qb)
        if (dibuang.isNotEmpty()) {
            qtyDibuangTotal += dibuang.size
            // The sample list holds at most 20 entries across all calls; only the running total
            // keeps growing after that.
            if (qtyDibuangContoh.size < 20) {
                qtyDibuangContoh += dibuang.take(20 - qtyDibuangContoh.size)
                    .map { "${it.noTrx}#${it.idx} kode=${it.kode} qty=${it.qty}" }
            }
        }
        // Original rows are matched back by the (noTrx, idx) pair, so every input row sharing a
        // surviving key is kept, not just the one that was checked.
        val kunciLolos = lolos.map { it.second.noTrx to it.second.idx }.toSet()
        val kandidat = baris.filter { noTrx(it) to idx(it) in kunciLolos }
        // Baris yang lolos saringan lalu digabung bila kembar; selisih jumlah baris dicatat.
        val hasilGabung = gabungDetailKembar(kandidat, noTrx, idx, qty, salinQty)
        // Each merge shrinks the list by one, so this difference is the number of rows absorbed
        // into another row.
        kembarDigabungTotal += kandidat.size - hasilGabung.size
        return hasilGabung
    }

    // Konversi aman nilai kolom sumber ke Double: selain Number diparse dari teks
    // (koma dibuang), gagal atau null menjadi 0.
    private fun numOr0(v: Any?): Double = when (v) {
        // Commas are treated as thousands separators, so "1,234.5" becomes 1234.5 and unparseable
        // text becomes 0.
        null -> 0.0
        is Number -> v.toDouble()
        else -> v.toString().trim().replace(",", "").toDoubleOrNull() ?: 0.0
    }

    // Teks tanggal dipotong 19 karakter; kosong menjadi null.
    private fun tgl19(v: Any?): String? = v?.toString()?.trim()?.take(19)?.ifEmpty { null }

    /** Ambil daftar KODE lokasi dari sumber; bila gagal, daftar kosong. */
    private fun lokasiDariSumber(reader: SqlServerReader?): List<String> {
        // Without a reader no locations are available, and that is not treated as an error.
        if (reader == null) return emptyList()
        return try {
            // Codes are trimmed and uppercased and blanks are dropped; any Throwable, not only SQL
            // errors, yields an empty list.
            reader.query(SalesoftMapper.QUERY_LOKASI)
                .mapNotNull { it["kode"]?.toString()?.trim()?.uppercase()?.takeIf { k -> k.isNotEmpty() } }
        } catch (e: Throwable) { emptyList() }
    }

    /**
     * A code with no merge mapping is used unchanged.
     */
    private fun importSemuaKodeBarang(petaBarangMerged: Map<String, String>, kode: String): String =
        petaBarangMerged[kode] ?: kode
    private fun importSemuaNamaBarang(
        barangLokal: Map<String, BarangEntity>,
        petaBarangMerged: Map<String, String>, kode: String): String? =
        barangLokal[importSemuaKodeBarang(petaBarangMerged, kode)]?.nama
    private fun importSemuaSatuanBarang(
        barangLokal: Map<String, BarangEntity>,
        petaBarangMerged: Map<String, String>, kode: String): String? =
        barangLokal[importSemuaKodeBarang(petaBarangMerged, kode)]?.satuan
    private fun importSemuaNamaCustomerDb(customerLokal: Map<String, CustomerEntity>, kode: String): String? =
        customerLokal[kode]?.nama
    private fun importSemuaNamaSupplierDb(supplierLokal: Map<String, SupplierEntity>, kode: String): String? =
        supplierLokal[kode]?.nama

    // Lokasi terpetakan, atau "TK" bila peta menghasilkan null.
    private fun importSemuaLokasi(petaLokasiNullable: (String?) -> String?, nilai: String?): String =
        petaLokasiNullable(nilai) ?: "TK"

    // Nilai lokasi yang tak terpetakan dicatat (tanpa duplikat, kosong sebagai "<kosong>") lalu menghasilkan null.
    private fun importSemuaLokasiDicatat(
        petaLokasiMurni: (String?) -> String?,
        lokasiTakDikenalNilai: LinkedHashSet<String>,
        nilai: String?
    ): String? {
        val m = petaLokasiMurni(nilai)
        return if (m == null) {
            // Null and blank values are both recorded as "<kosong>", and the set keeps each value
            // once in first-seen order.
            lokasiTakDikenalNilai += nilai?.trim()?.ifEmpty { "<kosong>" } ?: "<kosong>"
            null
        } else m
    }

    private fun importSemuaCustomerAda(customerLokal: Map<String, CustomerEntity>, k: String): Boolean =
        customerLokal.containsKey(k)
    private fun importSemuaTrimKey(k: String): String = k.trim()
    /**
     * The key is trimmed before lookup, so " A01" and "A01" resolve to the same merged code.
     */
    private fun importSemuaKodeBarangKey(petaBarangMerged: Map<String, String>, k: String): String =
        importSemuaKodeBarang(petaBarangMerged, k.trim())

    // Pengambil kunci/qty dan penyalin qty per jenis detail, untuk bersihkanDetail.
    private fun importSemuaBeliNoTrx(d: BeliDetailEntity)       = d.noTrx
    private fun importSemuaBeliIdx(d: BeliDetailEntity)         = d.idx
    private fun importSemuaBeliQty(d: BeliDetailEntity)         = d.qty
    private fun importSemuaBeliSalinQty(d: BeliDetailEntity, q: Double) = d.copy(qty = q)
    private fun importSemuaJualNoTrx(d: JualDetailEntity)       = d.noTrx
    private fun importSemuaJualIdx(d: JualDetailEntity)         = d.idx
    private fun importSemuaJualQty(d: JualDetailEntity)         = d.qty
    private fun importSemuaJualSalinQty(d: JualDetailEntity, q: Double) = d.copy(qty = q)
    private fun importSemuaStokNoTrx(d: TransferStockDetailEntity) = d.noTrx
    private fun importSemuaStokIdx(d: TransferStockDetailEntity)  = d.idx
    private fun importSemuaStokQty(d: TransferStockDetailEntity)  = d.qty
    private fun importSemuaStokSalinQty(d: TransferStockDetailEntity, q: Double) = d.copy(qty = q)
    /**
     * Progress updates passed here are ignored.
     */
    private fun importSemuaProgressUnit(it: DataImporter.ImportProgress) {}

}
