/*
 * Writes and removes accounting journals under three rules: debit must equal credit within 0.005,
 * the journal's month must be open, and a posted journal (intAct 1) is not changed. The top-level
 * postingJurnal turns BarisJurnal lines into detail rows and resolves function codes through
 * Connected Account, using the seeded accounts when a function is not set.
 * JurnalRepository.posting checks the rules in periksa before calling it. The repository also
 * closes and reopens months through periodStatus and builds the yearly closing journal into
 * LABA_DITAHAN.
 */
package snr.keikopos.shared.repository

import kotlin.math.abs
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ConnectedAccountDao
import snr.keikopos.db.dao.JurnalHeadDao
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.PeriodStatusEntity
import snr.keikopos.db.seeder.CoASeeder
import snr.keikopos.db.seeder.ConnectedAccountSeeder

/** Satu baris jurnal yang diposting: akun lewat fungsi Connected Account [fungsi], atau langsung [kodeAkun]. */
class BarisJurnal(val fungsi: String?, val kodeAkun: String?, val debet: Double, val kredit: Double, val keterangan: String = "")

/**
 * Posting jurnal [head] beserta [baris]nya, menggantikan jurnal bernomor sama. Baris bernilai 0
 * dibuang; tanpa baris, jurnal tercatat terhapus. Akun sebuah fungsi diambil dari Connected
 * Account, bila belum diatur dari [cadangan]. Nama akun baris: [namaAkun] atau nama cadangannya.
 */
fun postingJurnal(
    jurnalHeadDao: JurnalHeadDao, accountDao: ConnectedAccountDao, head: JurnalHeadEntity, baris: List<BarisJurnal>,
    cadangan: Map<String, AkunEntity>, namaAkun: (String) -> String? = { null },
): JurnalHeadEntity {
    // Lines whose debit and credit are both 0.005 or less are dropped, so a line of 0.004 / 0
    // disappears.
    val isi = baris.filter { it.debet > 0.005 || it.kredit > 0.005 }
    // An explicit kodeAkun wins. Otherwise the function's Connected Account code is used, else the
    // code from cadangan. getValue throws NoSuchElementException for a function found in neither,
    // and a line with neither kodeAkun nor fungsi throws on !!.
    val details = isi.mapIndexed { i, b ->
        val kode = b.kodeAkun ?: b.fungsi!!.let { f -> accountDao.selectByFunctionCode(f)?.kodeAkun ?: cadangan.getValue(f).kodeAkun }
        // Detail ids are jurnalNo-1, jurnalNo-2, … numbered after filtering, while urutan starts
        // at 0. A fallback name is used only when the resolved code is the fallback account's own
        // code.
        JurnalDetailEntity(id = "${head.jurnalNo}-${i + 1}", jurnalNo = head.jurnalNo, urutan = i, kodeAkun = kode,
            namaAkun = namaAkun(kode) ?: cadangan[b.fungsi]?.takeIf { it.kodeAkun == kode }?.nama,
            debet = b.debet, kredit = b.kredit, keterangan = b.keterangan)
    }
    // total is the sum of debits. When no lines remain, the head is stored as deleted, so
    // reposting a number with all-zero amounts removes that journal.
    val simpan = head.copy(total = details.sumOf { it.debet }, isDeleted = if (details.isEmpty()) 1 else 0)
    jurnalHeadDao.simpan(simpan, details)
    // Returns the head as stored, with its computed total and deleted flag.
    return simpan
}

/**
 * Jurnal akuntansi. Jurnal yang ditulis lewat kelas ini harus seimbang (debet = kredit) dan
 * bertanggal di periode yang belum ditutup (Tutup Buku); jurnal yang sudah diposting
 * ([JurnalHeadEntity.intAct] = 1) tidak boleh diubah atau dihapus.
 */
class JurnalRepository {
    private val db get() = DatabaseHelper.database

    /** Simpan jurnal dengan barisnya dalam satu transaksi (baris lama jurnal yang sama diganti). */
    fun saveHeadAndDetails(head: JurnalHeadEntity, details: List<JurnalDetailEntity>) =
        db.jurnalHeadDao().simpan(head, details)

    /** Jurnal transaksi [sourceType]/[sourceId] bernomor [jurnalNo]; akun lewat Connected Account. */
    fun posting(
        jurnalNo: String, tanggal: String, refType: String, sourceType: String, sourceId: String,
        keterangan: String, userId: String, baris: List<BarisJurnal>,
    ): JurnalHeadEntity {
        // Balance is checked on all given lines, including the zero lines that postingJurnal later
        // drops.
        periksa(jurnalNo, tanggal, baris.sumOf { it.debet }, baris.sumOf { it.kredit })
        val head = JurnalHeadEntity(id = jurnalNo, jurnalNo = jurnalNo, tanggal = tanggal, refType = refType,
            keterangan = keterangan, sourceType = sourceType, sourceId = sourceId, userIns = userId)
        // Line account names come from the chart of accounts first, then from the AKUN_DASAR
        // names.
        return postingJurnal(db.jurnalHeadDao(), db.connectedAccountDao(), head, baris, AKUN_DASAR) { db.akunDao().selectByKodeAkun(it)?.nama }
    }

    /** Hapus jurnal milik transaksi [sourceType]/[sourceId] (transaksinya dihapus). */
    fun hapusSumber(sourceType: String, sourceId: String) =
        db.jurnalHeadDao().selectBySource(sourceType, sourceId).forEach { hapus(it.jurnalNo) }

    /** Simpan jurnal manual (Jurnal Umum): minimal dua baris, seimbang, periode terbuka. */
    fun simpanManual(head: JurnalHeadEntity, details: List<JurnalDetailEntity>) {
        // Unlike posting, manual details are stored as given: zero-amount rows are kept and no
        // Connected Account lookup happens.
        check(details.size >= 2) { "Jurnal minimal dua baris" }
        check(details.all { it.kodeAkun.isNotBlank() }) { "Akun setiap baris harus diisi" }
        periksa(head.jurnalNo, head.tanggal, details.sumOf { it.debet }, details.sumOf { it.kredit })
        // total is recomputed from the debits; the caller's total is ignored.
        db.jurnalHeadDao().simpan(head.copy(total = details.sumOf { it.debet }), details)
    }

    /** Hapus jurnal [jurnalNo]. */
    fun hapus(jurnalNo: String) {
        // An unknown journal number returns without error.
        val head = db.jurnalHeadDao().selectByJurnalNo(jurnalNo) ?: return
        // Throws IllegalStateException, which also stops a hapusSumber loop part way.
        check(head.intAct != 1) { "Jurnal $jurnalNo sudah diposting" }
        check(!periodeTutup(head.tanggal)) { "Periode ${head.tanggal.take(7)} sudah ditutup" }
        db.jurnalHeadDao().setDeleted(jurnalNo)
    }

    /** Tandai jurnal [jurnalNo] diposting: sejak itu tidak bisa diubah atau dihapus. */
    fun tandaiPosting(jurnalNo: String) = db.jurnalHeadDao().setIntAct(jurnalNo, 1)

    fun getByRefType(refType: String): List<JurnalHeadEntity> = db.jurnalHeadDao().selectByRefType(refType)
    fun getDetails(jurnalNo: String): List<JurnalDetailEntity> = db.jurnalDetailDao().selectByJurnalNo(jurnalNo)

    /** Kode akun fungsi Connected Account [fungsi] (akun dasarnya bila belum diatur). */
    fun akunFungsi(fungsi: String): String =
        db.connectedAccountDao().selectByFunctionCode(fungsi)?.kodeAkun ?: AKUN_DASAR.getValue(fungsi).kodeAkun

    /** Periode (bulan) tanggal "yyyy-MM-dd..." sudah ditutup. */
    fun periodeTutup(tanggal: String): Boolean {
        // Year is read from characters 1-4 and month from characters 6-7 of "yyyy-MM-dd…". Text
        // that is not numeric there counts as an open period.
        val tahun = tanggal.take(4).toIntOrNull() ?: return false
        val bulan = tanggal.drop(5).take(2).toIntOrNull() ?: return false
        // A month with no periodStatus row is open.
        return db.periodStatusDao().select(bulan, tahun)?.isClosed == 1
    }

    /** Periode tertutup terakhir (bulan, tahun), null bila belum ada. */
    fun periodeTutupTerakhir(): Pair<Int, Int>? = db.periodStatusDao().selectAll().filter { it.isClosed == 1 }
        .maxByOrNull { it.tahun * 12 + it.bulan }?.let { it.bulan to it.tahun }

    /** Tutup buku [bulan]/[tahun]: jurnal periode itu harus seimbang; sejak itu tidak bisa ditulis. */
    fun tutupPeriode(bulan: Int, tahun: Int, userId: String) {
        // Prefix "yyyy-MM" with a two-digit month, so bulan 3 gives "yyyy-03", matched against
        // full journal dates.
        val awalan = "$tahun-${bulan.toString().padStart(2, '0')}"
        // Only NOT_BALANCE issues in that month block the close. EMPTY and UNKNOWN_AKUN journals
        // do not.
        val salah = JurnalChecker.periksa(db).filter { it.issueType == "NOT_BALANCE" && it.tanggal.startsWith(awalan) }
        check(salah.isEmpty()) { "${salah.size} jurnal periode $awalan tidak seimbang" }
        // Records closing time and user. From then on periksa and hapus reject any journal dated
        // in this month.
        db.periodStatusDao().upsert(PeriodStatusEntity(bulan, tahun, 1, System.currentTimeMillis(), userId))
    }

    /** Buka kembali [bulan]/[tahun]; hanya periode tertutup terakhir. */
    fun bukaPeriode(bulan: Int, tahun: Int) {
        // Compared as (bulan, tahun) pairs. Reopening an earlier month, or reopening when nothing
        // is closed (null), throws.
        check(periodeTutupTerakhir() == bulan to tahun) { "Hanya periode tertutup terakhir yang bisa dibuka kembali" }
        // Writes isClosed 0; the remaining fields take PeriodStatusEntity's defaults.
        db.periodStatusDao().upsert(PeriodStatusEntity(bulan, tahun, 0))
    }

    /** Saldo (debet - kredit) akun pendapatan dan beban (golongan 4-9) tahun [tahun], tanpa jurnal penutup. */
    fun saldoNominal(tahun: Int): Map<String, Double> {
        // Journals of the year are matched by tanggal prefix. Closing journals are left out, so
        // the balances are the ones before closing.
        val jurnal = db.jurnalHeadDao().selectAktif().filter { it.tanggal.startsWith("$tahun-") && it.refType != REF_PENUTUP }
            .map { it.jurnalNo }.toSet()
        // Only accounts whose first digit is 4 or higher are included. The balance is debit minus
        // credit: account 4101 with 1000 credited gives -1000.0. Values under 0.005 in absolute
        // size are dropped, and the rest are sorted by code.
        return db.jurnalDetailDao().selectAktif().filter { it.jurnalNo in jurnal && golongan(it.kodeAkun) >= 4 }
            .groupBy { it.kodeAkun }.mapValues { (_, b) -> b.sumOf { it.debet - it.kredit } }
            .filterValues { abs(it) >= 0.005 }.toSortedMap()
    }

    /** Jurnal penutup tahun [tahun] (31 Desember): saldo pendapatan dan beban dinolkan ke Laba Ditahan. */
    fun buatJurnalPenutup(tahun: Int, userId: String): JurnalHeadEntity {
        val saldo = saldoNominal(tahun)
        check(saldo.isNotEmpty()) { "Tidak ada saldo pendapatan/beban tahun $tahun" }
        // Profit is the negated sum of the balances. Income at -1000 and expense at +600 sum to
        // -400, so laba is 400.
        val laba = -saldo.values.sum()
        // Each account gets the opposite side of its balance: a credit balance (s < 0) is debited
        // by -s, and a debit balance is credited by s. LABA_DITAHAN is credited for a profit and
        // debited for a loss. With the numbers above: income debited 1000, expense credited 600,
        // LABA_DITAHAN credited 400, which balances.
        val baris = saldo.map { (kode, s) -> BarisJurnal(null, kode, maxOf(-s, 0.0), maxOf(s, 0.0), "Penutupan $tahun") } +
            BarisJurnal("LABA_DITAHAN", null, maxOf(-laba, 0.0), maxOf(laba, 0.0), "Laba (rugi) tahun $tahun")
        // Fixed number JP-tahun on 31 December 23:59:59. periksa refuses a rerun once JP-tahun is
        // posted, and refuses any run once December is closed. An unposted JP-tahun is replaced.
        return posting("JP-$tahun", "$tahun-12-31 23:59:59", REF_PENUTUP, "JurnalPenutup", "$tahun",
            "Jurnal penutup $tahun", userId, baris)
    }

    /**
     * Runs before any write: balance within 0.005 and target month open. For an existing journal
     * with the same number it also requires that journal to be unposted (or already deleted) and
     * its old month open, so a journal cannot be moved out of a closed month.
     */
    private fun periksa(jurnalNo: String, tanggal: String, debet: Double, kredit: Double) {
        check(abs(debet - kredit) < 0.005) { "Jurnal tidak seimbang: debet ${debet} ≠ kredit ${kredit}" }
        check(!periodeTutup(tanggal)) { "Periode ${tanggal.take(7)} sudah ditutup" }
        db.jurnalHeadDao().selectByJurnalNo(jurnalNo)?.let { lama ->
            check(lama.intAct != 1 || lama.isDeleted == 1) { "Jurnal $jurnalNo sudah diposting" }
            check(!periodeTutup(lama.tanggal)) { "Periode ${lama.tanggal.take(7)} sudah ditutup" }
        }
    }

    companion object {
        /** Jenis jurnal penutup tahunan. */
        const val REF_PENUTUP = "JURNAL_PENUTUP"

        /** Akun dasar tiap fungsi Connected Account (dari seeder), bila fungsi belum diatur. */
        val AKUN_DASAR: Map<String, AkunEntity> by lazy {
            // Built once, on first use. Each seeded Connected Account function maps to its seeded
            // CoA account. When that code is missing from the CoA seed, an AkunEntity carrying
            // only the code is used.
            ConnectedAccountSeeder.DASAR.associate { c ->
                c.functionCode to (CoASeeder.AKUN_DASAR.firstOrNull { it.kodeAkun == c.kodeAkun } ?: AkunEntity(kodeAkun = c.kodeAkun))
            }
        }
    }
}
