package snr.keikopos.feature.laporan.pajak

import snr.keikopos.feature.laporan.akuntasi.AkuntansiExportConverter
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.helper.toEpochMillis
import snr.keikopos.feature.laporan.master.generateBiayaOperasional
import snr.keikopos.feature.laporan.penjualan.susunCaraBayar
import snr.keikopos.feature.laporan.ppn.susunPpnKeluaran
import snr.keikopos.feature.laporan.ppn.susunPpnMasukan
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.shared.repository.LaporanAkuntansiRepository
import snr.keikopos.shared.repository.RepositorySwitcher

/** Tarif PPh final UMKM atas omzet (persen). */
const val TARIF_PPH_FINAL_UMKM = 0.5

/** Lampiran-lampiran laporan pajak satu periode, satu lembar Excel per lampiran. */
data class PaketPajak(val lampiran: List<ListReportData>) {
    fun keLaporan(): List<ListReportData> = lampiran
}

/**
 * Susun paket pajak periode [dari]..[sampai]: identitas, penjualan per cara bayar, lalu PPN
 * keluaran/masukan dan rekapnya (PKP) atau PPh final UMKM (bukan PKP), biaya operasional, laba
 * rugi dan neraca ringkas dari jurnal.
 */
fun muatPaketPajak(
    repositorySwitcher: RepositorySwitcher,
    dari: String,
    sampai: String,
    perusahaan: PerusahaanModel?,
    formatNominal: (Double) -> String,
    todayDate: String,
): PaketPajak {
    val f = formatNominal
    val sumber = repositorySwitcher.sumberDataLaporan
    val awal = dari.take(10)
    val akhir = sampai.take(10)
    val periode = "Periode: $awal s/d $akhir"
    val jual = sumber.jualHeads(awal, akhir)
    val pkp = perusahaan?.pkp == 1
    val omzet = jual.sumOf { it.total - (it.discount ?: 0.0) - (it.discAkhir ?: 0.0) }
    val lampiran = mutableListOf(
        ListReportData(
            title = "IDENTITAS", periode = periode,
            headers = listOf("Keterangan", "Isi"),
            rows = listOf(
                listOf("Nama", perusahaan?.naPer.orEmpty()), listOf("NPWP", perusahaan?.npwp.orEmpty()),
                listOf("Alamat", perusahaan?.alamat.orEmpty()), listOf("Status", if (pkp) "PKP" else "Bukan PKP"),
                listOf("Tanggal Laporan", todayDate.take(10)),
            ),
        ),
        susunCaraBayar(jual, awal, akhir, f).copy(title = "PENJUALAN PER CARA BAYAR"),
    )
    if (pkp) {
        val keluaran = susunPpnKeluaran(jual, periode)
        val masukan = susunPpnMasukan(sumber.beliHeads(awal, akhir), periode)
        val ppnK = jual.sumOf { it.ppnAmount ?: 0.0 }
        val ppnM = sumber.beliHeads(awal, akhir).sumOf { it.ppnAmount }
        lampiran += keluaran
        lampiran += masukan
        lampiran += ListReportData(
            title = "REKAP PPN", periode = periode, headers = listOf("Keterangan", "Nilai"),
            rows = listOf(listOf("PPN Keluaran", f(ppnK)), listOf("PPN Masukan", f(ppnM))),
            footerRow = listOf(if (ppnK >= ppnM) "PPN Kurang Bayar" else "PPN Lebih Bayar", f(kotlin.math.abs(ppnK - ppnM))),
        )
    } else {
        lampiran += ListReportData(
            title = "PPH FINAL UMKM", periode = periode, headers = listOf("Keterangan", "Nilai"),
            rows = listOf(listOf("Omzet (penjualan bersih)", f(omzet)), listOf("Tarif", "$TARIF_PPH_FINAL_UMKM%")),
            footerRow = listOf("PPh Final", f(omzet * TARIF_PPH_FINAL_UMKM / 100.0)),
        )
    }
    lampiran += generateBiayaOperasional(awal, "$akhir 23:59:59", f)
    val akuntansi = LaporanAkuntansiRepository()
    lampiran += AkuntansiExportConverter.labaRugiToReportData(akuntansi.getLabaRugi(toEpochMillis(awal), toEpochMillis(akhir)), periode, false)
    lampiran += AkuntansiExportConverter.neracaToReportData(akuntansi.getNeraca(toEpochMillis(akhir)), "Per $akhir", false)
    return PaketPajak(lampiran)
}
