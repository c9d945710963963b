package snr.keikopos.feature.laporan.produksi

import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.sections.FilterLaporan
import snr.keikopos.shared.repository.RepositorySwitcher

/** Isi laporan daftar [nama] dari kelompok ini, atau null bila bukan laporannya. */
internal fun dataLaporanUnitProduksi(nama: String, f: FilterLaporan, switcher: RepositorySwitcher): ListReportData? = when (nama) {
    // ---- Stok Unit ----
    "Laporan Stok Unit" -> LaporanUnit(f, switcher.sumberDataLaporan).stokUnit()
    "Riwayat Unit" -> LaporanUnit(f, switcher.sumberDataLaporan).riwayatUnit()
    "Umur Unit" -> LaporanUnit(f, switcher.sumberDataLaporan).umurUnit()
    "Stok Unit per Lokasi" -> LaporanUnit(f, switcher.sumberDataLaporan).stokUnitPerLokasi()
    "Pembelian Unit" -> LaporanUnit(f, switcher.sumberDataLaporan).pembelianUnit()
    "Mutasi Unit" -> LaporanUnit(f, switcher.sumberDataLaporan).mutasiUnit()
    "Kartu Unit" -> LaporanUnit(f, switcher.sumberDataLaporan).kartuUnit()
    "Penjualan Unit" -> LaporanUnit(f, switcher.sumberDataLaporan).penjualanUnit()
    "Unit WIP" -> LaporanUnit(f, switcher.sumberDataLaporan).unitWip()
    "HPP Produk Jadi" -> LaporanProduksi(f).hppProdukJadi()
    // ---- Produksi ----
    "BOM" -> LaporanProduksi(f).bom()
    "SPK" -> LaporanProduksi(f).spk()
    "Biaya Produksi" -> LaporanProduksi(f).biayaProduksi()
    "Utang Jasa Rekanan" -> LaporanProduksi(f).utangJasaRekanan()
    "Selisih Harga Serah & Terima" -> LaporanProduksi(f).selisihSerahTerima()
    "Rekanan Lengkap" -> LaporanProduksi(f).rekananLengkap()
    else -> null
}
