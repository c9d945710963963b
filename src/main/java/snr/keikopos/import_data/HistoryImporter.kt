/*
 * Imports purchase, sales-return and purchase-return history from one or more SQL Server sources
 * into the local database for a date range. For each source, importSemua builds location and
 * item-code mappers. The local impor function then runs each selected part: it queries the details
 * and cleans them through bersihkanDetail (the saringQty filter, then a merge of duplicates). It
 * drops headers that have no surviving detail and upserts headers and details in one transaction.
 * Location values found in neither the source nor the local database become "TK" and are tallied.
 * Counts from every source are summed into a Hasil, together with the qty and merge audit kept in
 * instance fields.
 */
package snr.keikopos.import_data

import snr.keikopos.db.AppDatabase
import snr.keikopos.db.DatabaseHelper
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
    /**
     * Holds at most 20 sample strings in total, across all parts and sources, in the form
     * "noTrx#idx kode=.. qty=..".
     */
    private val qtyDibuangContoh = mutableListOf<String>()
    private var kembarDigabungTotal = 0 // jumlah baris detail kembar yang tergabung

    /**
     * Generic over the detail type. The accessors give its transaction number, line index and qty,
     * and salinQty returns a row carrying a new qty, so one routine serves purchase details and
     * both return detail types.
     */
    private fun <T> bersihkanDetail(
        baris: List<T>,
        noTrx: (T) -> String,
        idx: (T) -> Int,
        qty: (T) -> Double?,
        salinQty: (T, Double) -> T
    ): List<T> {
        // Pairs each row with a QtyBaris keyed by (noTrx, idx), so that rows passing saringQty can
        // later be matched back to the original rows.
        val qb = baris.map { noTrx(it) to QtyBaris(noTrx(it), idx(it), qty(it)) }
        val (lolos, dibuang) = saringQty(qb)
        if (dibuang.isNotEmpty()) {
            qtyDibuangTotal += dibuang.size
            if (qtyDibuangContoh.size < 20) {
                // Fills only the free sample slots. For example, with 15 samples already kept and
                // 10 rows dropped now, only the first 5 are added, although qtyDibuangTotal still
                // grows by 10.
                qtyDibuangContoh += dibuang.take(20 - qtyDibuangContoh.size)
                    .map { "${it.noTrx}#${it.idx} kode=${it.kode} qty=${it.qty}" }
            }
        }
        // Rows are matched by the (noTrx, idx) pair. If two original rows share a key that passed,
        // both are kept and reach gabungDetailKembar.
        val kunciLolos = lolos.map { it.second.noTrx to it.second.idx }.toSet()
        val kandidat = baris.filter { noTrx(it) to idx(it) in kunciLolos }
        // Baris yang lolos saringan lalu digabung bila kembar; selisih jumlah baris dicatat.
        val hasilGabung = gabungDetailKembar(kandidat, noTrx, idx, qty, salinQty)
        // The number of rows lost in merging is the difference in list size. For example, 12
        // candidates merged into 9 rows adds 3.
        kembarDigabungTotal += kandidat.size - hasilGabung.size
        return hasilGabung
    }

    // Konversi aman nilai kolom sumber ke Double: selain Number diparse dari teks
    // (koma dibuang), gagal atau null menjadi 0.
    private fun numOr0(v: Any?): Double = when (v) {
        null -> 0.0
        is Number -> v.toDouble()
        else -> v.toString().trim().replace(",", "").toDoubleOrNull() ?: 0.0
    }

    // Teks tanggal dipotong 19 karakter; kosong menjadi null.
    private fun tgl19(v: Any?): String? = v?.toString()?.trim()?.take(19)?.ifEmpty { null }

    /** Ambil daftar KODE lokasi dari sumber; bila gagal, daftar kosong. */
    private fun lokasiDariSumber(reader: SqlServerReader?): List<String> {
        // A missing reader or any thrown error, including a failed query, yields an empty list, so
        // only the local locations are known for that source.
        if (reader == null) return emptyList()
        return try {
            // Codes are trimmed and uppercased, and blank codes are dropped, so they compare with
            // the uppercased local codes and with petaLokasiMurni's normalised input.
            reader.query(SalesoftMapper.QUERY_LOKASI)
                .mapNotNull { it["kode"]?.toString()?.trim()?.uppercase()?.takeIf { k -> k.isNotEmpty() } }
        } catch (e: Throwable) { emptyList() }
    }

    /**
     * An item code with no entry in the merge map is returned unchanged.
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
            // Null and blank values are both recorded as "<kosong>". Other values are only
            // trimmed, not uppercased, so "gd9" and "GD9" are recorded as two entries.
            lokasiTakDikenalNilai += nilai?.trim()?.ifEmpty { "<kosong>" } ?: "<kosong>"
            null
        } else m
    }

    private fun importSemuaCustomerAda(customerLokal: Map<String, CustomerEntity>, k: String): Boolean =
        customerLokal.containsKey(k)
    /**
     * Applied to the key values that the header mappers receive, so stray spaces from the source
     * do not create distinct keys.
     */
    private fun importSemuaTrimKey(k: String): String = k.trim()
    /**
     * Trims before the lookup, so " B01 " and "B01" resolve to the same code.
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
     * Default progress callback; it ignores every message.
     */
    private fun importSemuaProgressUnit(it: DataImporter.ImportProgress) {}

    /** Satu database sumber; nomor transaksinya diberi awalan [prefix]. */
    data class Sumber(
        val reader: SqlServerReader,
        val prefix: String
    )

    /**
     * importSemua fills only the purchase, sales-return and purchase-return counts and the audit
     * fields. The other counters stay at their default 0 in the results it builds.
     */
    data class Hasil(
        val stockAwal: Int = 0,
        val stockNol: Int = 0,
        val stokDihitungUlang: Int = 0,
        val jualHead: Int = 0,
        val jualDetail: Int = 0,
        val beliHead: Int = 0,
        val beliDetail: Int = 0,
        val returJualHead: Int = 0,
        val returJualDetail: Int = 0,
        val returBeliHead: Int = 0,
        val returBeliDetail: Int = 0,
        val opname: Int = 0,
        val pecahHead: Int = 0,
        val pecahDetail: Int = 0,
        val bayarPiutang: Int = 0,
        val bayarHutang: Int = 0,
        val fakturLamaJual: Int = 0,
        val fakturLamaBeli: Int = 0,
        val orderHead: Int = 0,
        val orderDetail: Int = 0,
        /** Lokasi tak dikenal: nama → jumlah baris. */
        val lokasiTakDikenal: Int = 0,
        val lokasiTakDikenalRinci: Map<String, Int> = emptyMap(),
        val qtyDibuang: Int = 0,
        val qtyDibuangRinci: List<String> = emptyList(),
        val detailKembarDigabung: Int = 0,
        val multiHargaBentrok: Int = 0,
        val transferHead: Int = 0,
        val transferDetail: Int = 0,
        val transferDilewati: Int = 0,
        /** Header yang tidak punya satu detail pun. */
        val notaKosongDilewati: Int = 0,
        val customerYatim: List<String> = emptyList()
    )

    /**
     * Impor history pembelian, retur jual dan retur beli (bagian yang ada di [opsi]) dari tiap
     * [sumber] untuk rentang tanggal [opsi]. Baris detail disaring qty-nya dan digabung bila kembar;
     * nota tanpa detail dilewati; lokasi yang tak dikenal sumber maupun database lokal menjadi "TK".
     */
    fun importSemua(
        sumber: List<Sumber>,
        opsi: ImportOpsi,
        onProgress: (DataImporter.ImportProgress) -> Unit = ::importSemuaProgressUnit,
    ): Hasil {
        /**
         * Uses the injected database when one is given, otherwise the shared DatabaseHelper
         * instance.
         */
        val database = db ?: DatabaseHelper.database
        /**
         * One timestamp is taken per call and passed to every mapper, so all rows written in a run
         * carry the same value.
         */
        val sekarang = System.currentTimeMillis()
        val petaBarangMerged = emptyMap<String, String>()
        /**
         * Local customers are keyed by kode and used only to find sales-return customer IDs that
         * are missing locally.
         */
        val customerLokal = database.customerDao().selectAllList().associateBy { it.kode }
        val lokasiLokal = database.lokasiDao().selectAllList().map { it.kode.uppercase() }
        val lokasiTakDikenalNilai = LinkedHashSet<String>()
        val lokasiHitung = LinkedHashMap<String, Int>()
        val customerYatim = LinkedHashSet<String>()
        var hasil = Hasil()
        var notaKosong = 0
        for (s in sumber) {
            // Rebuilt for each source, so a location known only to one source is accepted only for
            // that source's rows.
            val lokasiKenal = (lokasiDariSumber(s.reader) + lokasiLokal).toSet()
            // Trims and uppercases before the check. With "GD1" known, " gd1 " maps to "GD1",
            // while an unknown or null value gives null.
            val petaLokasiMurni: (String?) -> String? = { v -> v?.trim()?.uppercase()?.takeIf { it in lokasiKenal } }
            val petaLokasi: (String?) -> String = { v ->
                importSemuaLokasi({ n ->
                    importSemuaLokasiDicatat(petaLokasiMurni, lokasiTakDikenalNilai, n).also {
                        // Counts rows per unknown value, using the same "<kosong>" normalisation
                        // as the set. For example, three rows with " x " add "x"→3 here and one
                        // "x" entry to the set, and each of those rows gets "TK".
                        if (it == null) lokasiHitung.merge(n?.trim()?.ifEmpty { "<kosong>" } ?: "<kosong>", 1, Int::plus)
                    }
                }, v)
            }
            val petaBarang: (String) -> String = { importSemuaKodeBarangKey(petaBarangMerged, it) }

            // Satu bagian history: detail dibersihkan, nota tanpa detail dilewati, lalu disimpan bersama.
            fun <H : Any, D : Any> impor(
                bagian: BagianImport, qHead: String, qDetail: String,
                keHead: (Map<String, Any?>) -> H, keDetail: (Map<String, Any?>) -> D,
                noHead: (H) -> String, noDetail: (D) -> String, bersihkan: (List<D>) -> List<D>,
            ): Pair<List<H>, Int> {
                // A part not in opsi.cakupan queries nothing, writes nothing and adds zero to
                // every count.
                if (bagian !in opsi.cakupan) return emptyList<H>() to 0
                onProgress(DataImporter.ImportProgress("Mengimpor ${bagian.label} (${s.prefix})…"))
                // Details are read and cleaned before headers, because a header is kept only if a
                // cleaned detail refers to its number.
                val detail = bersihkan(s.reader.query(qDetail).map(keDetail))
                val adaDetail = detail.map(noDetail).toSet()
                // Headers whose number has no detail are counted in notaKosong and never stored.
                // For example, with heads A and B and details only for A, B is skipped.
                val (head, kosong) = s.reader.query(qHead).map(keHead).partition { noHead(it) in adaDetail }
                notaKosong += kosong.size
                val noSah = head.map(noHead).toSet()
                // Also drops details whose number matches no header from the header query, so no
                // detail is written without its header.
                val detailSah = detail.filter { noDetail(it) in noSah }
                // Headers are upserted before details inside one transaction, so a part from one
                // source is saved as a whole.
                database.transaksi { head.forEach { database.upsert(it) }; detailSah.forEach { database.upsert(it) } }
                return head to detailSah.size
            }

            val (beli, beliDetail) = impor(
                BagianImport.BELI, HistoryMapperBeliRetur.queryBeliHead(opsi.dari, opsi.sampai),
                HistoryMapperBeliRetur.queryBeliDetail(opsi.dari, opsi.sampai),
                { HistoryMapperBeliRetur.toBeliHead(it, s.prefix, ::importSemuaTrimKey, sekarang) },
                { HistoryMapperBeliRetur.toBeliDetail(it, s.prefix, petaBarang, petaLokasi, sekarang) },
                { it.noTrx }, { it.noTrx },
                { bersihkanDetail(it, ::importSemuaBeliNoTrx, ::importSemuaBeliIdx, ::importSemuaBeliQty, ::importSemuaBeliSalinQty) },
            )
            // Return headers are keyed by idReturJual but details by noTrx, so the two must hold
            // the same prefixed value for details to match their header.
            val (returJual, returJualDetail) = impor(
                BagianImport.RETUR_JUAL, HistoryMapperBeliRetur.queryReturJualHead(opsi.dari, opsi.sampai),
                HistoryMapperBeliRetur.queryReturJualDetail(opsi.dari, opsi.sampai),
                { HistoryMapperBeliRetur.toReturJualHead(it, s.prefix, ::importSemuaTrimKey, sekarang) },
                { HistoryMapperBeliRetur.toReturJualDetail(it, s.prefix, petaBarang, petaLokasi, sekarang) },
                { it.idReturJual }, { it.noTrx },
                { bersihkanDetail(it, { d -> d.noTrx }, { d -> d.idxBarang }, { d -> d.qtyRetur }, { d, q -> d.copy(qtyRetur = q) }) },
            )
            val (returBeli, returBeliDetail) = impor(
                BagianImport.RETUR_BELI, HistoryMapperBeliRetur.queryReturBeliHead(opsi.dari, opsi.sampai),
                HistoryMapperBeliRetur.queryReturBeliDetail(opsi.dari, opsi.sampai),
                { HistoryMapperBeliRetur.toReturBeliHead(it, s.prefix, ::importSemuaTrimKey, sekarang) },
                { HistoryMapperBeliRetur.toReturBeliDetail(it, s.prefix, petaBarang, petaLokasi, sekarang) },
                { it.idRetur }, { it.noTrx },
                { bersihkanDetail(it, { d -> d.noTrx }, { d -> d.idxBarang }, { d -> d.qtyRetur }, { d, q -> d.copy(qtyRetur = q) }) },
            )
            // Collects the non-empty customer IDs on sales returns that have no local customer.
            // The LinkedHashSet keeps first-seen order and removes repeats across sources.
            returJual.mapNotNull { it.customerId }.filter { it.isNotEmpty() && !importSemuaCustomerAda(customerLokal, it) }.forEach { customerYatim += it }
            // Part counts are added to the running totals so that each source adds to the earlier
            // ones.
            hasil = hasil.copy(
                beliHead = hasil.beliHead + beli.size, beliDetail = hasil.beliDetail + beliDetail,
                returJualHead = hasil.returJualHead + returJual.size, returJualDetail = hasil.returJualDetail + returJualDetail,
                returBeliHead = hasil.returBeliHead + returBeli.size, returBeliDetail = hasil.returBeliDetail + returBeliDetail,
            )
        }
        /**
         * lokasiTakDikenal is the number of distinct unknown values, while the Rinci map gives
         * rows per value. The qty and merge totals are instance fields that are never reset here,
         * so repeated calls on one instance add up.
         */
        return hasil.copy(
            lokasiTakDikenal = lokasiTakDikenalNilai.size,
            lokasiTakDikenalRinci = lokasiHitung,
            qtyDibuang = qtyDibuangTotal,
            qtyDibuangRinci = qtyDibuangContoh.toList(),
            detailKembarDigabung = kembarDigabungTotal,
            notaKosongDilewati = notaKosong,
            customerYatim = customerYatim.toList(),
        )
    }
}
