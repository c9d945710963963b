package snr.keikopos.feature.laporan.kartu

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.shared.laporan.SumberDataLaporan

/** Satu mutasi kartu hutang/piutang. */
data class MutasiKartu(val tanggal: String, val noTrx: String, val keterangan: String, val debit: Double, val kredit: Double)

/** Mutasi satu lawan (pemasok/pelanggan) beserta saldo awal terkuncinya (null = tidak ada). */
data class MutasiLawan(val nama: String, val mutasi: List<MutasiKartu>, val saldoAwalTerkunci: Double?)

// Saldo awal pihak yang dikunci disimpan di pengaturan toko: kunci "saldo_awal:<jenis>:<kode>"
// (jenis "S" pemasok, "C" pelanggan) dan tanggal pengunciannya di "saldo_awal_tanggal".
private const val AWALAN_SALDO = "saldo_awal:"

/** Detail aktif nota-nota [heads], per nomor nota. */
fun beliDetsByNota(r: SumberDataLaporan, heads: List<BeliHeadEntity>): Map<String, List<BeliDetailEntity>> =
    r.beliDetailsPerNota(heads.map { it.noTrx })

/** Saldo awal terkunci per kunci [snr.keikopos.shared.saldo.SaldoAwalPihak.kunciPeta]. */
fun saldoTerkunci(db: KeikoDatabase): Map<String, Double> =
    db.settingTokoDao().selectByAwalan(AWALAN_SALDO).mapNotNull { e ->
        e.nilai?.toDoubleOrNull()?.let { e.kunci.removePrefix(AWALAN_SALDO) to it }
    }.toMap()

/** Tanggal saldo awal dikunci ("yyyy-MM-dd"), null bila belum pernah. */
fun tanggalSaldoAwal(db: KeikoDatabase): String? =
    db.settingTokoDao().selectByKunci("saldo_awal_tanggal")?.nilai?.takeIf { it.isNotBlank() }?.take(10)

/**
 * Kartu mutasi per lawan: saldo awal (saldo terkunci + mutasi sebelum [dari], setelah tanggal
 * kunci bila ada), mutasi periode dengan saldo berjalan, lalu total dan saldo akhir. Saldo
 * bertambah di sisi kredit bila [saldoDiKredit] (hutang), di sisi debit bila tidak (piutang).
 */
fun susunKartuMutasi(
    judul: String,
    mutasiPerLawan: List<MutasiLawan>,
    dari: String,
    sampai: String,
    labelLawan: String,
    labelDebit: String,
    labelKredit: String,
    fmt: (Double) -> String,
    saldoDiKredit: Boolean,
    tanggalSaldoAwal: String?,
): ListReportData {
    val awal = dari.take(10)
    val akhir = sampai.take(10)
    fun arah(m: MutasiKartu) = if (saldoDiKredit) m.kredit - m.debit else m.debit - m.kredit
    var grandAwal = 0.0; var grandAkhir = 0.0
    val groups = mutasiPerLawan.map { lawan ->
        val dipakai = lawan.mutasi.filter { tanggalSaldoAwal == null || it.tanggal.take(10) > tanggalSaldoAwal }
        val saldoAwal = (lawan.saldoAwalTerkunci ?: 0.0) + dipakai.filter { it.tanggal.take(10) < awal }.sumOf { arah(it) }
        val periode = dipakai.filter { it.tanggal.take(10) in awal..akhir }.sortedWith(compareBy({ it.tanggal }, { it.noTrx }))
        var saldo = saldoAwal
        val rows = periode.map { m ->
            saldo += arah(m)
            listOf(m.tanggal.take(10), m.noTrx, m.keterangan, fmt(m.debit), fmt(m.kredit), fmt(saldo))
        }
        grandAwal += saldoAwal; grandAkhir += saldo
        ReportGroup(
            infoLabels = listOf(labelLawan, "Saldo Awal", "Saldo Akhir"),
            infoValues = listOf(lawan.nama, fmt(saldoAwal), fmt(saldo)),
            columnHeaders = listOf("Tanggal", "No. Trx", "Keterangan", labelDebit, labelKredit, "Saldo"),
            rows = rows,
            totalRow = listOf("", "", "TOTAL", fmt(periode.sumOf { it.debit }), fmt(periode.sumOf { it.kredit }), fmt(saldo)),
        )
    }
    return ListReportData(
        title = judul,
        periode = "Periode: $awal s/d $akhir",
        groups = groups,
        grandTotalRow = listOf("GRAND TOTAL", "Saldo Awal: ${fmt(grandAwal)}", "Saldo Akhir: ${fmt(grandAkhir)}"),
    )
}
