package snr.keikopos.feature.sections

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.feature.laporan.akuntasi.AkuntansiExportConverter
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.helper.toEpochMillis
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.LaporanAkuntansiRepository

// Stock report query: loads items, drops deleted or inactive rows, applies the optional
// barang, jenis, lokasi and zero-stock filters, and sorts the result.
suspend fun itemsLaporanStok(
    ambil: suspend () -> List<v_BarangModel>,
    selectedBarang: String,
    selectedJenis: String,
    selectedLokasi: String,
    tanpaBarangNol: Boolean = false
): List<v_BarangModel> = ambil()
    .filter { it.isDeleted == 0 && (it.status ?: 1) != 0 }
    .filter { selectedBarang.isEmpty() || it.kode == selectedBarang }
    .filter { selectedJenis.isEmpty() || it.jenis == selectedJenis }
    .filter { selectedLokasi.isEmpty() || it.lokasi == selectedLokasi }
    .filter { !tanpaBarangNol || (it.stok ?: 0.0) != 0.0 }
    .sortedWith(compareBy({ it.jenis ?: "" }, { it.nama ?: "" }))

// Builds the export data for an accounting report, choosing the repository query and
// converter for the selected report. Returns null for an unknown report name.
suspend fun dataEksporLaporanAkuntansi(
    repo: LaporanAkuntansiRepository,
    selectedReport: String,
    dari: String,
    sampai: String,
    compareMode: Boolean,
    selectedAkun: String
): ListReportData? {
    // The period is resolved once from the report name and the raw dates, and every branch reads
    // its millisecond bounds and labels from it.
    val p = periodeLaporanAkuntansi(selectedReport, dari, sampai)

    // Report names must match exactly; any other name falls to else and yields null.
    return when (selectedReport) {
        "Laba Rugi" -> {
            val data = if (compareMode) {
                // The year of the period start (system time zone) anchors the comparison window,
                // which runs from 1 January of that year up to the period start; e.g. a period
                // starting 1 May 2024 compares against 1 Jan 2024 to 1 May 2024.
                val tahun = Instant.fromEpochMilliseconds(p.dariMs)
                    .toLocalDateTime(TimeZone.currentSystemDefault()).year
                repo.getLabaRugiWithCompare(
                    p.dariMs,
                    p.sampaiMs,
                    toEpochMillis("$tahun-01-01"),
                    p.dariMs
                )
            } else {
                repo.getLabaRugi(p.dariMs, p.sampaiMs)
            }
            AkuntansiExportConverter.labaRugiToReportData(
                data,
                p.label,
                compareMode
            )
        }

        "Neraca - Skontro", "Neraca - Staffel" -> {
            // The balance sheet is a point-in-time report, so only the period end is used and dari
            // is ignored.
            val data = repo.getNeraca(p.sampaiMs)
            AkuntansiExportConverter.neracaToReportData(
                data,
                "Per ${p.sampaiLabel}",
                compareMode
            )
        }

        "Buku Besar" -> {
            if (selectedAkun.isEmpty()) {
                // No account selected: fall back to the first account in the balance sheet
                val akun = repo.getNeraca(p.sampaiMs)
                    .firstOrNull()
                    ?.kodeAkun
                    .orEmpty()

                // Returns a placeholder report instead of null so that an empty chart of accounts
                // still yields a valid export.
                if (akun.isEmpty()) {
                    ListReportData(
                        title = "BUKU BESAR",
                        periode = "Pilih akun terlebih dahulu",
                        columns = listOf("Info"),
                        rows = listOf(listOf("Pilih akun terlebih dahulu"))
                    )
                } else {
                    AkuntansiExportConverter.bukuBesarToReportData(
                        repo.getBukuBesar(akun, p.dariMs, p.sampaiMs),
                        p.label
                    )
                }
            } else {
                AkuntansiExportConverter.bukuBesarToReportData(
                    repo.getBukuBesar(selectedAkun, p.dariMs, p.sampaiMs),
                    p.label
                )
            }
        }

        "Neraca - Mutasi" -> {
            AkuntansiExportConverter.neracaMutasiToReportData(
                repo.getNeracaMutasi(p.dariMs, p.sampaiMs),
                p.label
            )
        }

        "Arus Kas" -> {
            AkuntansiExportConverter.arusKasToReportData(
                repo.getArusKas(p.dariMs, p.sampaiMs),
                p.label
            )
        }

        "Perubahan Modal" -> {
            AkuntansiExportConverter.perubahanModalToReportData(
                repo.getPerubahanModal(p.dariMs, p.sampaiMs),
                p.label
            )
        }

        "Laba Rugi Multi-Bulan" -> {
            // Takes the year from the first four characters of sampai; when they are not a number
            // it falls back to the current year in the system time zone.
            val tahun = sampai.take(4).toIntOrNull()
                ?: Clock.System.now()
                    .toLocalDateTime(TimeZone.currentSystemDefault())
                    .year
            AkuntansiExportConverter.labaRugiMultiBulanToReportData(
                repo.getLabaRugiMultiBulan(tahun),
                tahun
            )
        }

        else -> null
    }
}
