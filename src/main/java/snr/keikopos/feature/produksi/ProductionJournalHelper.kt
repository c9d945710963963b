package snr.keikopos.feature.produksi

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import snr.keikopos.db.dao.BillOfMaterialsDao
import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalDetailDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.dao.ProductionMaterialUseDao
import snr.keikopos.db.dao.ProductionPlanDao
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.dao.StockDao
import snr.keikopos.db.dao.hppStok
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.shared.repository.BarisJurnal
import snr.keikopos.shared.repository.postingJurnal

/** Satu baris jurnal: akun lewat fungsi (Connected Account) atau langsung kode akun. */
private typealias Baris = BarisJurnal

/**
 * Aturan stok, biaya dan jurnal produksi.
 *
 * Stok: bahan keluar dari stok lokasinya saat SPK mulai (atau saat ditambah ke SPK yang sudah
 * berjalan, atau saat dikirim ke rekanan untuk SPK titip) dengan HPP saat itu; barang jadi masuk
 * dengan HPP rata-rata bergerak.
 *
 * Biaya: HPP SPK = bahan (qty keluar × HPP keluar) + overhead + biaya produksi SPK; HPP per unit
 * = HPP SPK / qty jadi.
 *
 * Jurnal (akun lewat Connected Account, diisi [seedAccounts]):
 * - mulai / kirim titip: Barang Dalam Proses (D) / Persediaan (K) sebesar bahan (+ biaya produksi);
 * - overhead: Barang Dalam Proses (D) / akun bayar tiap baris (K);
 * - selesai: Persediaan (D) / Barang Dalam Proses (K) sebesar HPP SPK;
 * - terima titip: Persediaan (D) kain + jasa / Barang Dalam Proses (K) kain, Uang Muka Rekanan (K)
 *   pembayaran awal yang belum dikompensasi, Utang Rekanan (K) sisa jasa;
 * - tutup titip: sisa kain ke Persediaan, sisa nilai serah mengurangi Utang Rekanan;
 * - bayar rekanan: Uang Muka (D, pembayaran awal) atau Utang Rekanan (D) / Kas-Bank (K), PPh 23
 *   yang dipotong ke Utang PPh 23 (K);
 * - retur/klaim: Utang Rekanan (D) yang terserap, sisanya Piutang (D) / Persediaan (K).
 */
object ProductionJournalHelper {
    private const val PERSEDIAAN = "PERSEDIAAN"
    private const val WIP = "PRODUKSI_WIP"
    private const val KAS = "KAS"
    private const val PIUTANG = "PIUTANG"
    private const val UTANG = "UTANG_REKANAN"
    private const val UANG_MUKA = "UANG_MUKA_REKANAN"
    private const val PPH23 = "UTANG_PPH23"

    /** Fungsi akun → akun bawaan. */
    private val AKUN = mapOf(
        KAS to AkunEntity(kodeAkun = "1111011001", nama = "Kas", posisi = "Debet", level = 1),
        PERSEDIAAN to AkunEntity(kodeAkun = "1111031001", nama = "Persediaan Barang", posisi = "Debet", level = 1),
        WIP to AkunEntity(kodeAkun = "1111032001", nama = "Barang Dalam Proses", posisi = "Debet", level = 1),
        PIUTANG to AkunEntity(kodeAkun = "1111041001", nama = "Piutang Usaha", posisi = "Debet", level = 1),
        UANG_MUKA to AkunEntity(kodeAkun = "1111051001", nama = "Uang Muka Rekanan", posisi = "Debet", level = 1),
        UTANG to AkunEntity(kodeAkun = "2111021001", nama = "Utang Jasa Rekanan", posisi = "Kredit", level = 1),
        PPH23 to AkunEntity(kodeAkun = "2111031001", nama = "Utang PPh 23", posisi = "Kredit", level = 1),
    )

    private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    /** Pastikan akun produksi dan hubungannya ada; yang sudah diatur tidak diubah. */
    fun seedAccounts(dao: ConnectedAccountDao) =
        dao.seed(AKUN.map { (fungsi, akun) -> ConnectedAccountEntity(fungsi, akun.kodeAkun) }, AKUN.values.toList())

    // ── Stok dan biaya ──────────────────────────────────────────────────────


    /**
     * Keluarkan bahan [m] untuk SPK-nya: bahan stok dipotong dari lokasinya ([lokasi] bila baris
     * tak berlokasi), roll dipindah ke [rekanan] (WIP). HPP saat keluar dicatat di baris. Baris
     * yang sudah keluar dikembalikan apa adanya.
     */
    fun keluarkanBahan(
        stockDao: StockDao, pmuDao: ProductionMaterialUseDao, m: ProductionMaterialUseEntity,
        lokasi: String?, rekanan: String? = null,
    ): ProductionMaterialUseEntity {
        if (m.qtyDikirim > 0) return m
        val keluar = m.unitId.let { unitId ->
            if (unitId != null) {
                val unit = stockDao.db.barangUnitDao().selectById(unitId)
                ProductionUnitSync.kirimUnit(unitId, rekanan)
                m.copy(qtyDikirim = if (m.qty > 0) m.qty else unit?.stok ?: 0.0, hpp = unit?.hpp ?: 0.0)
            } else {
                val lok = listOf(m.kodeLokasi, lokasi).firstOrNull { !it.isNullOrBlank() } ?: "TK"
                val hpp = stockDao.hppStok(m.kodeBahan, lok)
                stockDao.gerakStok(m.kodeBahan, lok, -m.qty)
                m.copy(qtyDikirim = m.qty, hpp = hpp, kodeLokasi = lok)
            }
        }
        val simpan = keluar.copy(rowVersion = maxOf(System.currentTimeMillis(), m.rowVersion + 1), isSynced = 0)
        pmuDao.upsert(simpan)
        return simpan
    }

    /** Nilai bahan yang sudah keluar: Σ qty keluar × HPP saat keluar. */
    fun biayaBahan(bahan: List<ProductionMaterialUseEntity>): Double = bahan.sumOf { it.qtyDikirim * it.hpp }

    /** HPP SPK: bahan keluar + overhead + biaya produksi SPK. */
    fun hppSpk(bahan: List<ProductionMaterialUseEntity>, overhead: List<ProductionOverheadCostEntity>, biayaProduksi: Double): Double =
        biayaBahan(bahan) + overhead.sumOf { it.biaya } + biayaProduksi

    /**
     * Saat SPK mulai: bila SPK belum berbahan, bahan dibuat dari rencana × BOM per unit; semua
     * bahan dikeluarkan dari stok [lokasi]. Hasil: nilai bahan SPK.
     */
    fun calculateStartHpp(
        stockDao: StockDao, billOfMaterialsDao: BillOfMaterialsDao, productionMaterialUseDao: ProductionMaterialUseDao,
        productionPlanDao: ProductionPlanDao, lokasi: String, noSpk: String, userId: String,
    ): Double {
        if (productionMaterialUseDao.selectByNoSpk(noSpk).isEmpty()) {
            val now = System.currentTimeMillis()
            for (plan in productionPlanDao.selectByNoSpk(noSpk)) {
                for (b in billOfMaterialsDao.selectByProduk(plan.kodeProduk)) {
                    productionMaterialUseDao.upsert(
                        ProductionMaterialUseEntity(noSpk = noSpk, kodeBahan = b.kodeBahan, varianId = plan.varianId,
                            kodeLokasi = lokasi, qty = b.qty * plan.qty, createdAt = now, rowVersion = now),
                    )
                }
            }
        }
        val bahan = productionMaterialUseDao.selectByNoSpk(noSpk).map { keluarkanBahan(stockDao, productionMaterialUseDao, it, lokasi) }
        return biayaBahan(bahan)
    }

    /** Barang jadi [qty] masuk ke stok [lokasi]; HPP-nya rata-rata bergerak dengan [hppPerPcs]. */
    fun addFinishedGoods(stockDao: StockDao, kode: String, lokasi: String, qty: Double, hppPerPcs: Double) {
        val lama = stockDao.selectByKode(kode).firstOrNull { it.lokasi == lokasi }
        val qtyLama = (lama?.qty ?: 0.0).coerceAtLeast(0.0)
        val hppBaru = if (qtyLama + qty > 0) (qtyLama * (lama?.hpp ?: 0.0) + qty * hppPerPcs) / (qtyLama + qty) else hppPerPcs
        stockDao.gerakStok(kode, lokasi, qty)
        stockDao.setHpp(kode, lokasi, hppBaru)
    }

    /** Ubah nilai stok [kode] di [lokasi] sebesar [selisih]: HPP per unit bergeser rata. */
    fun adjustStockCost(stockDao: StockDao, kode: String, lokasi: String, selisih: Double) {
        val s = stockDao.selectByKode(kode).firstOrNull { it.lokasi == lokasi } ?: return
        if (s.qty > 0 && selisih != 0.0) stockDao.setHpp(kode, lokasi, s.hpp + selisih / s.qty)
    }

    // ── Jurnal ──────────────────────────────────────────────────────────────

    private fun d(fungsi: String, nilai: Double, ket: String) = Baris(fungsi, null, nilai, 0.0, ket)
    private fun k(fungsi: String, nilai: Double, ket: String) = Baris(fungsi, null, 0.0, nilai, ket)

    /** Simpan jurnal [jurnalNo] (menggantikan yang lama); baris bernilai 0 dibuang, tanpa baris = terhapus. */
    private fun posting(
        jurnalHeadDao: JurnalHeadDao, accountDao: ConnectedAccountDao, jurnalNo: String, noSpk: String,
        waktu: Long, keterangan: String, userId: String, baris: List<Baris>,
    ) {
        val tanggal = Instant.ofEpochMilli(waktu).atZone(ZoneId.systemDefault()).format(FORMAT)
        val head = JurnalHeadEntity(id = jurnalNo, jurnalNo = jurnalNo, tanggal = tanggal, refType = "PRODUKSI",
            keterangan = keterangan, sourceType = "ProductionOrder", sourceId = noSpk, userIns = userId)
        postingJurnal(jurnalHeadDao, accountDao, head, baris, AKUN)
    }

    /** Jurnal mulai SPK (atau kirim bahan titip): bahan ke Barang Dalam Proses. Diposting ulang saat bahan bertambah. */
    fun createStartJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, connectedAccountDao: ConnectedAccountDao,
        noSpk: String, txDate: Long, total: Double, createdBy: String,
    ) = posting(jurnalHeadDao, connectedAccountDao, "$noSpk-MULAI", noSpk, txDate, "Bahan produksi $noSpk", createdBy,
        listOf(d(WIP, total, "Barang dalam proses"), k(PERSEDIAAN, total, "Bahan keluar")))

    /** Jurnal overhead SPK; diposting ulang tiap kali daftar overhead disimpan. */
    fun createOverheadJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, connectedAccountDao: ConnectedAccountDao,
        noSpk: String, txDate: Long, items: List<ProductionOverheadCostEntity>, createdBy: String,
    ) = posting(jurnalHeadDao, connectedAccountDao, "$noSpk-OH", noSpk, txDate, "Overhead produksi $noSpk", createdBy,
        listOf(d(WIP, items.sumOf { it.biaya }, "Overhead")) +
            items.map { Baris(if (it.kodeAkunBayar.isNullOrBlank()) KAS else null, it.kodeAkunBayar?.ifBlank { null }, 0.0, it.biaya, it.nama.orEmpty()) })

    /** Jurnal SPK selesai: barang jadi senilai [total] keluar dari Barang Dalam Proses. */
    fun createCompleteJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, connectedAccountDao: ConnectedAccountDao,
        noSpk: String, txDate: Long, total: Double, createdBy: String,
    ) = posting(jurnalHeadDao, connectedAccountDao, "$noSpk-SELESAI", noSpk, txDate, "Hasil produksi $noSpk", createdBy,
        listOf(d(PERSEDIAAN, total, "Barang jadi"), k(WIP, total, "Barang dalam proses")))

    /** Jurnal terima hasil titip satu tahap. */
    fun createTitipReceiveJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, connectedAccountDao: ConnectedAccountDao,
        noSpk: String, now: Long, nilaiKainRekanan: Double, nilaiJasaRekanan: Double, qtyDiterima: Double,
        operatorId: String, dpBelumDikompensasi: Double, tahapInfo: String,
    ) {
        val dp = dpBelumDikompensasi.coerceIn(0.0, nilaiJasaRekanan.coerceAtLeast(0.0))
        posting(jurnalHeadDao, connectedAccountDao, "$noSpk-TERIMA-$now", noSpk, now,
            "Terima hasil $noSpk ($tahapInfo): $qtyDiterima pcs", operatorId,
            listOf(d(PERSEDIAAN, nilaiKainRekanan + nilaiJasaRekanan, "Barang jadi"), k(WIP, nilaiKainRekanan, "Kain di rekanan"),
                k(UANG_MUKA, dp, "Kompensasi pembayaran awal"), k(UTANG, nilaiJasaRekanan - dp, "Utang jasa rekanan")))
    }

    /** Jurnal tutup SPK titip: sisa kain [hppSisa] ke barang jadi, sisa nilai serah [nilaiSisa] mengurangi utang jasa. */
    fun createTitipCloseJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, connectedAccountDao: ConnectedAccountDao,
        noSpk: String, now: Long, hppSisa: Double, nilaiSisa: Double, createdBy: String,
    ) = posting(jurnalHeadDao, connectedAccountDao, "$noSpk-TUTUP", noSpk, now, "Tutup SPK $noSpk", createdBy,
        listOf(d(PERSEDIAAN, hppSisa, "Sisa kain dibebankan"), k(WIP, hppSisa, "Sisa kain di rekanan"),
            d(UTANG, nilaiSisa, "Koreksi nilai serah sisa"), k(PERSEDIAAN, nilaiSisa, "Koreksi nilai serah sisa")))

    /** Jurnal pembayaran awal (DP) ke rekanan dari akun [kodeAkun]. */
    fun createRekananDpJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, connectedAccountDao: ConnectedAccountDao,
        noSpk: String, txDate: Long, jumlah: Double, kodeAkun: String, noReferensi: String?, createdBy: String,
    ) = posting(jurnalHeadDao, connectedAccountDao, "$noSpk-DP-$txDate", noSpk, txDate,
        "Pembayaran awal rekanan $noSpk${noReferensi?.let { " ($it)" }.orEmpty()}", createdBy,
        listOf(d(UANG_MUKA, jumlah, "Uang muka rekanan"), Baris(null, kodeAkun, 0.0, jumlah, "Bayar")))

    /** Jurnal pelunasan/cicilan jasa rekanan; [pph23] dipotong dan dicatat sebagai utang PPh 23. */
    fun createRekananPaymentJournal(
        jurnalHeadDao: JurnalHeadDao, jurnalDetailDao: JurnalDetailDao, connectedAccountDao: ConnectedAccountDao,
        noSpk: String, txDate: Long, jumlah: Double, kodeAkun: String, noReferensi: String?, sisaAp: Double,
        createdBy: String, pph23: Double = 0.0,
    ) = posting(jurnalHeadDao, connectedAccountDao, "$noSpk-BAYAR-$txDate", noSpk, txDate,
        "Bayar jasa rekanan $noSpk${noReferensi?.let { " ($it)" }.orEmpty()}, sisa ${sisaAp.toLong()}", createdBy,
        listOf(d(UTANG, jumlah, "Utang jasa rekanan"), Baris(null, kodeAkun, 0.0, jumlah - pph23, "Bayar"), k(PPH23, pph23, "PPh 23")))

    /** Jurnal retur/klaim [noRetur]: klaim mengurangi utang jasa sebesar [utangTersedia], sisanya piutang. */
    fun createRekananReturnJournal(
        jurnalDao: JurnalHeadDao, detailDao: JurnalDetailDao, accountDao: ConnectedAccountDao,
        noRetur: String, noSpk: String, tanggal: Long, hargaKlaim: Double, utangTersedia: Double, userId: String,
        keterangan: String?,
    ) {
        val serap = utangTersedia.coerceIn(0.0, hargaKlaim)
        posting(jurnalDao, accountDao, noRetur, noSpk, tanggal, "Retur rekanan $noSpk${keterangan?.let { ": $it" }.orEmpty()}", userId,
            listOf(d(UTANG, serap, "Klaim potong utang jasa"), d(PIUTANG, hargaKlaim - serap, "Klaim ke rekanan"),
                k(PERSEDIAAN, hargaKlaim, "Barang reject")))
    }
}
