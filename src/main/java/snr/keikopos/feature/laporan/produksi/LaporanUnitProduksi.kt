package snr.keikopos.feature.laporan.produksi

import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.sections.FilterLaporan
import snr.keikopos.shared.repository.RepositorySwitcher

/** Isi laporan daftar [nama] dari kelompok ini, atau null bila bukan laporannya. */
internal fun dataLaporanUnitProduksi(nama: String, f: FilterLaporan, switcher: RepositorySwitcher): ListReportData? = when (nama) {
    else -> null
}
