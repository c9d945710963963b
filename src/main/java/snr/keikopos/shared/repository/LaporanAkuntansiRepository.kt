/*
 * Builds every report in memory. muatJurnal loads all active journal lines with their head's date,
 * and Jurnal.saldo sums balances in normal sign over "yyyy-MM-dd" bounds compared as text.
 * Millisecond bounds become local dates through tanggalDari. "Before the period" means up to the
 * previous day, through toEpochDaysLalu. Profit-and-loss style reports load without yearly closing
 * journals; balance-style reports keep them. The result types at the end compute their totals as
 * getters.
 */
package snr.keikopos.shared.repository

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.DatabaseHelper

/**
 * Laporan akuntansi (neraca, laba rugi, buku besar, arus kas, ...) dihitung dari jurnal aktif
 * (JurnalHead/JurnalDetail) dan bagan akun. Golongan akun = digit pertama kodenya: 1 harta,
 * 2 kewajiban, 3 modal, 4 pendapatan, 5 HPP, 6 beban, 7 pendapatan lain, 8-9 beban lain.
 * Saldo normal golongan 1, 5, 6, 8, 9 di debet; golongan lain di kredit. Batas periode dalam
 * milidetik dibaca sebagai tanggalnya (zona waktu sistem), keduanya termasuk.
 */
class LaporanAkuntansiRepository {

    /** Neraca per tanggal [sampaiMs]: akun golongan 1-3 dan baris laba (rugi) berjalan; [SaldoAkun.saldoLalu] = per akhir bulan sebelumnya. */
    fun getNeraca(sampaiMs: Long): List<SaldoAkun> {
        val j = muatJurnal()
        val sampai = tanggalDari(sampaiMs)
        // The first day of the report's month minus one day, which is the last day of the previous
        // month. A report on the 15th of month 3 compares with the last day of month 2.
        val lalu = sampai.let { LocalDate(it.year, it.month, 1).toEpochDaysLalu() }
        val kini = j.saldo(null, sampai.toString())
        val dulu = j.saldo(null, lalu)
        // Accounts from either date, limited to classes 1-3 and sorted by code.
        val akun = (kini.keys + dulu.keys).filter { golongan(it) in 1..3 }.sorted()
        val baris = akun.map { SaldoAkun(it, j.nama(it), golongan(it), kini[it] ?: 0.0, dulu[it] ?: 0.0) }
            .filter { it.saldo != 0.0 || it.saldoLalu != 0.0 }
        // Closing journals are included here, so income and expense already moved into
        // LABA_DITAHAN no longer count. This row has a blank code and is always appended, even
        // when zero.
        val laba = SaldoAkun("", "Laba (Rugi) Berjalan", 3, labaDari(kini), labaDari(dulu))
        return baris + laba
    }

    fun getLabaRugi(dariMs: Long, sampaiMs: Long): LabaRugiData {
        // Closing journals are left out, so a closed year still shows its income and expenses.
        val j = muatJurnal(tanpaPenutup = true)
        val m = j.saldo(tanggalDari(dariMs).toString(), tanggalDari(sampaiMs).toString())
        // Only accounts with movement in the range appear. Values are in normal sign, so both
        // revenue and expense show as positive.
        return LabaRugiData(m.keys.filter { golongan(it) >= 4 }.sorted().map { BarisLabaRugi(it, j.nama(it), golongan(it), m[it] ?: 0.0) })
    }

    /** Laba rugi periode dengan kolom banding; periode banding [compareDariMs] sampai sebelum hari [compareSampaiMs]. */
    fun getLabaRugiWithCompare(dariMs: Long, sampaiMs: Long, compareDariMs: Long, compareSampaiMs: Long): LabaRugiData {
        val j = muatJurnal(tanpaPenutup = true)
        val m = j.saldo(tanggalDari(dariMs).toString(), tanggalDari(sampaiMs).toString())
        val awalBanding = tanggalDari(compareDariMs).toString()
        // The compare period ends the day before compareSampaiMs. When both compare bounds are the
        // same day, the end falls before the start and the compare column is all zeros.
        val akhirBanding = tanggalDari(compareSampaiMs).toEpochDaysLalu()
        val b = if (akhirBanding < awalBanding) emptyMap() else j.saldo(awalBanding, akhirBanding)
        // Accounts from both periods are combined, so an account that moved only in the compare
        // period still gets a row with nilai 0.
        return LabaRugiData((m.keys + b.keys).filter { golongan(it) >= 4 }.sorted()
            .map { BarisLabaRugi(it, j.nama(it), golongan(it), m[it] ?: 0.0, b[it] ?: 0.0) })
    }

    /** Laba rugi per bulan Januari-Desember [tahun]. */
    fun getLabaRugiMultiBulan(tahun: Int): List<BarisLabaRugiBulanan> {
        val j = muatJurnal(tanpaPenutup = true)
        val perBulan = (1..12).map { b ->
            val awal = LocalDate(tahun, b, 1)
            // Each month runs from its first day to the day before the next month's first day.
            // December therefore ends on 31 December of tahun.
            val akhir = if (b == 12) LocalDate(tahun + 1, 1, 1) else LocalDate(tahun, b + 1, 1)
            j.saldo(awal.toString(), akhir.toEpochDaysLalu())
        }
        // Every account that moved in any month gets a row of 12 values, with 0 for months without
        // movement.
        return perBulan.flatMap { it.keys }.distinct().filter { golongan(it) >= 4 }.sorted()
            .map { k -> BarisLabaRugiBulanan(k, j.nama(k), golongan(k), perBulan.map { it[k] ?: 0.0 }) }
    }

    /** Buku besar akun [kodeAkun]: saldo sebelum periode lalu tiap baris jurnal dengan saldo berjalan. */
    fun getBukuBesar(kodeAkun: String, dariMs: Long, sampaiMs: Long): BukuBesarData {
        val j = muatJurnal()
        val dari = tanggalDari(dariMs).toString()
        val sampai = tanggalDari(sampaiMs).toString()
        // The opening balance is the normal-sign balance up to the day before dariMs; 0 when the
        // account has no earlier lines.
        val awal = j.saldo(null, tanggalDari(dariMs).toEpochDaysLalu())[kodeAkun] ?: 0.0
        var saldo = awal
        // Lines are already sorted by date, then journal number, in muatJurnal, so the running
        // balance follows that order.
        val baris = j.baris.filter { it.kodeAkun == kodeAkun && it.tanggal in dari..sampai }.map {
            // The running balance uses normal sign: a 100 debit adds 100 to a class 6 account, and
            // a 100 credit adds 100 to a class 4 account.
            saldo += arah(kodeAkun) * (it.debet - it.kredit)
            BarisBukuBesar(it.tanggal, it.jurnalNo, it.keterangan, it.debet, it.kredit, saldo)
        }
        return BukuBesarData(kodeAkun, j.nama(kodeAkun), awal, baris)
    }

    /** Neraca lajur: saldo awal, mutasi debet/kredit periode dan saldo akhir tiap akun. */
    fun getNeracaMutasi(dariMs: Long, sampaiMs: Long): List<BarisNeracaMutasi> {
        val j = muatJurnal()
        val dari = tanggalDari(dariMs).toString()
        val sampai = tanggalDari(sampaiMs).toString()
        val awal = j.saldo(null, tanggalDari(dariMs).toEpochDaysLalu())
        val periode = j.baris.filter { it.tanggal in dari..sampai }.groupBy { it.kodeAkun }
        return (awal.keys + periode.keys).sorted().map { k ->
            val d = periode[k].orEmpty().sumOf { it.debet }
            val c = periode[k].orEmpty().sumOf { it.kredit }
            val a = awal[k] ?: 0.0
            // saldoAkhir is opening + direction × (debit - credit). A class 2 account with opening
            // 500, debit 100 and credit 300 ends at 500 + (-1)(100 - 300) = 700.
            BarisNeracaMutasi(k, j.nama(k), golongan(k), a, d, c, a + arah(k) * (d - c))
        }
    }

    /** Perubahan modal: modal awal (termasuk laba ditahan), laba periode, mutasi akun modal, modal akhir. */
    fun getPerubahanModal(dariMs: Long, sampaiMs: Long): PerubahanModalData {
        // Closing journals are left out, so past profit counts through labaDari instead of through
        // LABA_DITAHAN and is not counted twice.
        val j = muatJurnal(tanpaPenutup = true)
        val sebelum = j.saldo(null, tanggalDari(dariMs).toEpochDaysLalu())
        val periode = j.saldo(tanggalDari(dariMs).toString(), tanggalDari(sampaiMs).toString())
        // Opening capital is the class 3 balances before the period plus all profit before it.
        val modalAwal = sebelum.filterKeys { golongan(it) == 3 }.values.sum() + labaDari(sebelum)
        // The capital change is the sum of class 3 movements inside the period.
        return PerubahanModalData(modalAwal, labaDari(periode), periode.filterKeys { golongan(it) == 3 }.values.sum())
    }

    /**
     * Arus kas: akun kas = akun terhubung "KAS" dan akun bernama "Kas ..."/"Bank ...". Tiap jurnal
     * yang menyentuh akun kas dirinci per akun lawannya: kredit lawan = kas masuk, debet lawan = kas keluar.
     */
    fun getArusKas(dariMs: Long, sampaiMs: Long): ArusKasData {
        val j = muatJurnal()
        val db = DatabaseHelper.database
        // The account linked to function KAS always counts as cash, whatever its name.
        val kasTerhubung = db.connectedAccountDao().selectByFunctionCode("KAS")?.kodeAkun
        // Names come from the merged map of muatJurnal and are matched case-insensitively on the
        // prefixes "Kas" and "Bank".
        val kas = (j.namaAkun.filter { (_, n) -> n.startsWith("Kas", true) || n.startsWith("Bank", true) }.keys + listOfNotNull(kasTerhubung)).toSet()
        val dari = tanggalDari(dariMs).toString()
        val sampai = tanggalDari(sampaiMs).toString()
        // Opening cash is the sum of cash account balances up to the day before the period.
        val awal = j.saldo(null, tanggalDari(dariMs).toEpochDaysLalu()).filterKeys { it in kas }.values.sum()
        val masuk = HashMap<String, Double>()
        val keluar = HashMap<String, Double>()
        // Only journals with at least one cash line inside the range are analysed, one journal at
        // a time.
        j.baris.filter { it.tanggal in dari..sampai }.groupBy { it.jurnalNo }.values
            .filter { b -> b.any { it.kodeAkun in kas } }
            .forEach { b ->
                // Pasangan debet/kredit non-kas yang nilainya sama (mis. HPP lawan persediaan di jurnal
                // penjualan) tidak menyentuh kas, jadi dibuang dulu.
                val debet = b.filter { it.kodeAkun !in kas && it.debet > 0.0 }.toMutableList()
                val kredit = b.filter { it.kodeAkun !in kas && it.kredit > 0.0 }.toMutableList()
                // The loop walks a copy because debet shrinks inside it. Each non-cash debit is
                // paired with the first non-cash credit of the same amount within 0.005, and both
                // are dropped. Kas D 150, Sales K 150, HPP D 100, Inventory K 100 leaves only
                // Sales K 150.
                debet.toList().forEach { d ->
                    kredit.firstOrNull { kotlin.math.abs(it.kredit - d.debet) < 0.005 }?.let { kredit.remove(it); debet.remove(d) }
                }
                // Remaining non-cash credits count as cash in for their account; remaining
                // non-cash debits count as cash out.
                kredit.forEach { masuk[it.kodeAkun] = (masuk[it.kodeAkun] ?: 0.0) + it.kredit }
                debet.forEach { keluar[it.kodeAkun] = (keluar[it.kodeAkun] ?: 0.0) + it.debet }
            }
        val baris = (masuk.keys + keluar.keys).sorted().map { BarisArusKas(it, j.nama(it), masuk[it] ?: 0.0, keluar[it] ?: 0.0) }
        return ArusKasData(awal, baris)
    }

    // ---- bahan hitung ----

    private class BarisJurnal(val jurnalNo: String, val tanggal: String, val kodeAkun: String, val debet: Double, val kredit: Double, val keterangan: String)

    /**
     * Holds the lines and account names that one report's calculations share. Its BarisJurnal is
     * the private line type above, not the posting one.
     */
    private class Jurnal(val baris: List<BarisJurnal>, val namaAkun: Map<String, String>) {
        /**
         * An unknown code shows as the code itself.
         */
        fun nama(kode: String) = namaAkun[kode] ?: kode

        /** Saldo normal tiap akun dari baris bertanggal [dari]..[sampai] ([dari] null = sejak awal). */
        fun saldo(dari: String?, sampai: String): Map<String, Double> = baris
            .filter { (dari == null || it.tanggal >= dari) && it.tanggal <= sampai }
            .groupBy { it.kodeAkun }
            .mapValues { (k, b) -> arah(k) * b.sumOf { it.debet - it.kredit } }
    }

    /** Jurnal aktif; [tanpaPenutup]: tanpa jurnal penutup tahunan (laba rugi tetap terbaca setelah tutup tahun). */
    private fun muatJurnal(tanpaPenutup: Boolean = false): Jurnal {
        val db = DatabaseHelper.database
        // Heads are keyed by journal number. A detail whose head is missing from this map, such as
        // a left-out closing journal, is dropped below.
        val kepala = db.jurnalHeadDao().selectAktif()
            .filter { !tanpaPenutup || it.refType != JurnalRepository.REF_PENUTUP }.associateBy { it.jurnalNo }
        val akun = db.akunDao().selectAllList().associate { it.kodeAkun to it.nama }
        val detail = db.jurnalDetailDao().selectAktif()
        val baris = detail.mapNotNull { d ->
            val h = kepala[d.jurnalNo] ?: return@mapNotNull null
            // The date is cut to yyyy-MM-dd so range checks compare whole days. A line without
            // keterangan takes the head's keterangan.
            BarisJurnal(d.jurnalNo, h.tanggal.take(10), d.kodeAkun, d.debet, d.kredit, d.keterangan ?: h.keterangan.orEmpty())
        }.sortedWith(compareBy({ it.tanggal }, { it.jurnalNo }))
        // Names stored on detail lines, taken before the head filter is applied.
        val namaJurnal = detail.filter { !it.namaAkun.isNullOrBlank() }.associate { it.kodeAkun to it.namaAkun!! }
        // With map +, the right side wins: chart-of-account names override line names, which only
        // fill codes missing from the chart.
        return Jurnal(baris, namaJurnal + akun)
    }

    /**
     * Milliseconds become the local calendar date in the system time zone; the time of day is
     * dropped.
     */
    private fun tanggalDari(ms: Long): LocalDate = Instant.fromEpochMilliseconds(ms).toLocalDateTime(TimeZone.currentSystemDefault()).date

    /** Tanggal sehari sebelum tanggal ini, "yyyy-MM-dd". */
    private fun LocalDate.toEpochDaysLalu(): String = LocalDate.fromEpochDays(toEpochDays() - 1).toString()

    /**
     * Classes 4 and 7 add, classes 5, 6, 8 and 9 subtract, and classes 1-3 are ignored. Revenue
     * 1000 and expense 600 give 400.
     */
    private fun labaDari(saldo: Map<String, Double>): Double =
        saldo.entries.sumOf { (k, v) -> if (golongan(k) in listOf(4, 7)) v else if (golongan(k) >= 5) -v else 0.0 }
}

/** Golongan akun: digit pertama kodenya (0 bila tak berangka). */
fun golongan(kodeAkun: String): Int = kodeAkun.firstOrNull()?.digitToIntOrNull() ?: 0

/** +1 untuk akun bersaldo normal debet, -1 untuk kredit. */
private fun arah(kodeAkun: String): Int = if (golongan(kodeAkun) in listOf(1, 5, 6, 8, 9)) 1 else -1

/** Saldo satu akun neraca per tanggal laporan dan per akhir bulan sebelumnya. */
data class SaldoAkun(val kodeAkun: String, val namaAkun: String, val golongan: Int, val saldo: Double, val saldoLalu: Double = 0.0)

/**
 * One profit-and-loss account. nilai is the period value and nilaiBanding the compare value, which
 * is 0 when there is no compare period.
 */
data class BarisLabaRugi(val kodeAkun: String, val namaAkun: String, val golongan: Int, val nilai: Double, val nilaiBanding: Double = 0.0)

/** Baris laba rugi beserta jumlah-jumlahnya (periode dan banding). */
data class LabaRugiData(val baris: List<BarisLabaRugi>) {
    /**
     * Sums nilai, or nilaiBanding when banding is true, over rows in the given classes.
     */
    fun jumlah(golongan: List<Int>, banding: Boolean = false): Double =
        baris.filter { it.golongan in golongan }.sumOf { if (banding) it.nilaiBanding else it.nilai }
    fun pendapatan(banding: Boolean = false) = jumlah(listOf(4, 7), banding)
    fun hpp(banding: Boolean = false) = jumlah(listOf(5), banding)
    fun beban(banding: Boolean = false) = jumlah(listOf(6, 8, 9), banding)
    /**
     * Gross profit is classes 4+7 minus class 5, and net profit also subtracts classes 6, 8 and 9:
     * 1000 - 400 - 250 = 350.
     */
    fun labaKotor(banding: Boolean = false) = pendapatan(banding) - hpp(banding)
    fun labaBersih(banding: Boolean = false) = labaKotor(banding) - beban(banding)
}

/** Nilai satu akun laba rugi per bulan (12 angka). */
data class BarisLabaRugiBulanan(val kodeAkun: String, val namaAkun: String, val golongan: Int, val nilai: List<Double>)

/**
 * One ledger line together with the running balance after it.
 */
data class BarisBukuBesar(val tanggal: String, val jurnalNo: String, val keterangan: String, val debet: Double, val kredit: Double, val saldo: Double)

data class BukuBesarData(val kodeAkun: String, val namaAkun: String, val saldoAwal: Double, val baris: List<BarisBukuBesar>) {
    /**
     * With no lines in the period, the closing balance equals the opening balance.
     */
    val saldoAkhir: Double get() = baris.lastOrNull()?.saldo ?: saldoAwal
}

/**
 * One trial-balance row; saldoAkhir is already in normal sign.
 */
data class BarisNeracaMutasi(
    val kodeAkun: String, val namaAkun: String, val golongan: Int,
    val saldoAwal: Double, val debet: Double, val kredit: Double, val saldoAkhir: Double,
)

data class PerubahanModalData(val modalAwal: Double, val labaBersih: Double, val perubahanModal: Double) {
    /**
     * Closing capital is opening capital + profit + capital movements.
     */
    val modalAkhir: Double get() = modalAwal + labaBersih + perubahanModal
}

/**
 * Cash in and cash out attributed to one counter account.
 */
data class BarisArusKas(val kodeAkun: String, val namaAkun: String, val masuk: Double, val keluar: Double)

data class ArusKasData(val saldoAwal: Double, val baris: List<BarisArusKas>) {
    val totalMasuk: Double get() = baris.sumOf { it.masuk }
    val totalKeluar: Double get() = baris.sumOf { it.keluar }
    /**
     * Closing cash is opening cash + all cash in - all cash out.
     */
    val saldoAkhir: Double get() = saldoAwal + totalMasuk - totalKeluar
}
