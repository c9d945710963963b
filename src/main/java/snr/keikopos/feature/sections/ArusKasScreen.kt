package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.TabelLaporanScreen
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.rekap_kasir.DokumenRekap
import snr.keikopos.feature.laporan.rekap_kasir.JenisDokumen
import snr.keikopos.feature.laporan.rekap_kasir.muatDokumenRekap

/** Arus kas tunai semua kasir per jenis transaksi; selain admin hanya melihat hari ini. */
@Composable
fun ArusKasScreen(isAdmin: Boolean, onBack: () -> Unit) {
    TabelLaporanScreen("Arus Kas", onBack, ubahTanggal = isAdmin) { dari, sampai ->
        susunArusKasTunai(runBlocking { muatDokumenRekap(RepositoryHelper.switcher, dari, sampai) }, "Periode: $dari s/d $sampai")
    }
}

// Arah uang tunai tiap jenis dokumen bagi laci kasir.
private val MASUK = setOf(JenisDokumen.JUAL, JenisDokumen.PIUTANG, JenisDokumen.RETUR_BELI, JenisDokumen.KAS_MASUK)

/** Kas masuk dan keluar tunai per jenis dokumen dengan saldo bersihnya. */
fun susunArusKasTunai(dokumen: List<DokumenRekap>, periode: String): ListReportData {
    val f = ::formatReportNumber
    val per = dokumen.groupBy { it.jenis }
    val rows = JenisDokumen.entries.filter { it in per }.map { j ->
        val tunai = per[j].orEmpty().sumOf { it.tunai }
        listOf(j.label, per[j].orEmpty().size.toString(), if (j in MASUK) f(tunai) else "", if (j in MASUK) "" else f(tunai))
    }
    val masuk = dokumen.filter { it.jenis in MASUK }.sumOf { it.tunai }
    val keluar = dokumen.filter { it.jenis !in MASUK }.sumOf { it.tunai }
    return ListReportData(
        title = "ARUS KAS TUNAI", periode = periode,
        headers = listOf("Jenis", "Dokumen", "Kas Masuk", "Kas Keluar"),
        rows = rows,
        footerRow = listOf("TOTAL (bersih ${f(masuk - keluar)})", dokumen.size.toString(), f(masuk), f(keluar)),
    )
}
