/*
 * Turns a report name into its report data by calling the matching pharmacy, SIPNAP or service
 * report builder with the filter's dates. Both dates are cut to their date part and form the
 * shared period label. Any name not listed returns null.
 */
package snr.keikopos.feature.laporan.farmasi

import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.sections.FilterLaporan
import snr.keikopos.shared.repository.RepositorySwitcher

/** Isi laporan daftar [nama] dari kelompok ini, atau null bila bukan laporannya. */
internal fun dataLaporanFarmasiServis(nama: String, f: FilterLaporan, switcher: RepositorySwitcher): ListReportData? {
    val fmt = ::formatReportNumber
    // take(10) drops any time part, leaving plain dates that the builders compare as text.
    val dari = f.dari.take(10)
    val sampai = f.sampai.take(10)
    val periode = "Periode: $dari s/d $sampai"
    // Names must match exactly. Both expiry reports use only sampai as their reference date.
    return when (nama) {
        // ---- Farmasi & Resep ----
        "Stok per Kategori" -> stokPerKategori(switcher, fmt)
        "Stok per Batch" -> stokPerBatch(switcher, fmt)
        "Kartu Stok Batch" -> kartuStokBatch(dari, sampai, periode, switcher, fmt)
        "Segera Kadaluarsa" -> obatKadaluarsa(false, sampai, switcher, fmt)
        "Kadaluarsa" -> obatKadaluarsa(true, sampai, switcher, fmt)
        "Penjualan per Kategori Obat" -> penjualanPerKategoriObat(dari, sampai, periode, switcher, fmt)
        "Resep per Periode" -> resepPerPeriode(dari, sampai, periode, fmt)
        // ---- SIPNAP ----
        "Rekap Narkotika/Psikotropika" -> rekapNafza(dari, sampai, periode, switcher, fmt)
        "Laporan Pasien NAFZA" -> pasienNafza(dari, sampai, periode, switcher, fmt)
        // ---- Bengkel / Servis ----
        "Servis per Perangkat" -> servisPerPerangkat(dari, sampai, periode, fmt)
        "Spare Part Terpakai" -> sparePartTerpakai(dari, sampai, periode, fmt)
        "Produktivitas Teknisi" -> produktivitasTeknisi(dari, sampai, periode, fmt)
        "Servis per Status" -> servisPerStatus(dari, sampai, periode, fmt)
        else -> null
    }
}
