package snr.keikopos.feature.laporan.html_builder

import snr.keikopos.feature.laporan.akuntasi.AkuntansiExportConverter
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.shared.repository.BarisNeracaMutasi
import snr.keikopos.shared.repository.BukuBesarData
import snr.keikopos.shared.repository.LabaRugiData
import snr.keikopos.shared.repository.SaldoAkun

/**
 * Neraca: [mode] "SKONTRO" = aset di kiri, kewajiban dan modal di kanan; selain itu staffel
 * (bersusun ke bawah). [withPreviousComparison] menambah saldo per akhir bulan lalu.
 */
fun buildNeracaHtml(
    data: List<SaldoAkun>,
    periodeLabel: String,
    namaToko: String,
    alamatToko: String,
    teleponToko: String,
    mode: String,
    withPreviousComparison: Boolean,
): String {
    if (mode != "SKONTRO") {
        return buildListReportHtml(AkuntansiExportConverter.neracaToReportData(data, periodeLabel, withPreviousComparison)
            .copy(perusahaan = namaToko, alamat = alamatToko, telepon = teleponToko))
    }
    fun sisi(golongan: List<Int>): List<List<String>> = data.filter { it.golongan in golongan }.map {
        listOf(it.namaAkun, formatReportNumber(it.saldo)) + if (withPreviousComparison) listOf(formatReportNumber(it.saldoLalu)) else emptyList()
    }
    val kiri = sisi(listOf(1))
    val kanan = sisi(listOf(2, 3))
    val kosong = List(if (withPreviousComparison) 3 else 2) { "" }
    val baris = (0 until maxOf(kiri.size, kanan.size)).map { (kiri.getOrNull(it) ?: kosong) + (kanan.getOrNull(it) ?: kosong) }
    fun total(golongan: List<Int>) = data.filter { it.golongan in golongan }.let { s ->
        listOf(formatReportNumber(s.sumOf { it.saldo })) + if (withPreviousComparison) listOf(formatReportNumber(s.sumOf { it.saldoLalu })) else emptyList()
    }
    val sisiKolom = listOf("Nilai") + if (withPreviousComparison) listOf("Bulan Lalu") else emptyList()
    val isi = tabelHtml(
        listOf("Aset") + sisiKolom + listOf("Kewajiban & Modal") + sisiKolom,
        baris,
        listOf(listOf("TOTAL ASET") + total(listOf(1)) + listOf("TOTAL KEWAJIBAN & MODAL") + total(listOf(2, 3))),
    )
    return halamanLaporan("NERACA", listOf(periodeLabel), namaToko, alamatToko, teleponToko, isi)
}

fun buildLabaRugiHtml(
    data: LabaRugiData,
    periodeLabel: String,
    namaToko: String,
    alamatToko: String,
    teleponToko: String,
    withCompare: Boolean,
): String = buildListReportHtml(AkuntansiExportConverter.labaRugiToReportData(data, periodeLabel, withCompare)
    .copy(perusahaan = namaToko, alamat = alamatToko, telepon = teleponToko))

fun buildBukuBesarHtml(data: BukuBesarData, periodeLabel: String, namaToko: String, alamatToko: String, teleponToko: String): String =
    buildListReportHtml(AkuntansiExportConverter.bukuBesarToReportData(data, periodeLabel)
        .copy(perusahaan = namaToko, alamat = alamatToko, telepon = teleponToko))

fun buildNeracaMutasiHtml(data: List<BarisNeracaMutasi>, periodeLabel: String, namaToko: String, alamatToko: String, teleponToko: String): String =
    buildListReportHtml(AkuntansiExportConverter.neracaMutasiToReportData(data, periodeLabel)
        .copy(perusahaan = namaToko, alamat = alamatToko, telepon = teleponToko))
