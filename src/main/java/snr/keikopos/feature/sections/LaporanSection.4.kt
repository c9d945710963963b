package snr.keikopos.feature.sections

import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.feature.laporan.akuntasi.buildArusKasHtml
import snr.keikopos.feature.laporan.akuntasi.buildLabaRugiMultiBulanHtml
import snr.keikopos.feature.laporan.akuntasi.buildPerubahanModalHtml
import snr.keikopos.feature.laporan.html_builder.buildReportHtml
import snr.keikopos.feature.laporan.html_builder.buildBukuBesarHtml
import snr.keikopos.feature.laporan.html_builder.buildNeracaMutasiHtml
import snr.keikopos.feature.laporan.html_builder.buildLabaRugiHtml
import snr.keikopos.feature.laporan.html_builder.buildNeracaHtml
import snr.keikopos.shared.repository.LaporanAkuntansiRepository

// Picks the accounting report named by selectedReport, fetches its data and returns its HTML,
// or null for an unknown report name.
suspend fun htmlLaporanAkuntansi(
    repo: LaporanAkuntansiRepository,
    selectedReport: String,
    dari: String,
    sampai: String,
    compareMode: Boolean,
    selectedAkun: String,
    cn: String,
    ca: String,
    ct: String
): String? {
    // The period is computed once before the report is chosen, so every branch shares the same
    // dariMs, sampaiMs and labels.
    val periode = periodeLaporanAkuntansi(selectedReport, dari, sampai)

    return when (selectedReport) {
        "Neraca - Skontro" -> {
            // The mode check is constant inside this branch, so this call always renders SKONTRO.
            buildNeracaHtml(
                data = repo.getNeraca(periode.sampaiMs),
                periodeLabel = "Per ${periode.sampaiLabel}",
                namaToko = cn,
                alamatToko = ca,
                teleponToko = ct,
                mode = if (selectedReport == "Neraca - Skontro") "SKONTRO" else "STAFFEL",
                withPreviousComparison = compareMode
            )
        }

        "Neraca - Staffel" -> {
            // Inside this branch selectedReport never equals "Neraca - Skontro", so mode is always
            // STAFFEL.
            buildNeracaHtml(
                data = repo.getNeraca(periode.sampaiMs),
                periodeLabel = "Per ${periode.sampaiLabel}",
                namaToko = cn,
                alamatToko = ca,
                teleponToko = ct,
                mode = if (selectedReport == "Neraca - Skontro") "SKONTRO" else "STAFFEL",
                withPreviousComparison = compareMode
            )
        }

        "Laba Rugi" -> {
            if (compareMode) {
                // Comparison period runs from the start of the year up to the report's start date
                val currentYear = Instant.fromEpochMilliseconds(periode.dariMs)
                    .toLocalDateTime(TimeZone.currentSystemDefault()).year
                // compareSampaiMs equals the report's own dariMs, so the comparison period ends
                // where the current period begins; a report starting on January 1 gives a
                // comparison span of zero length.
                buildLabaRugiHtml(
                    data = repo.getLabaRugiWithCompare(
                        dariMs = periode.dariMs,
                        sampaiMs = periode.sampaiMs,
                        compareDariMs = snr.keikopos.feature.laporan.helper.toEpochMillis("$currentYear-01-01"),
                        compareSampaiMs = periode.dariMs
                    ),
                    periodeLabel = periode.label,
                    namaToko = cn,
                    alamatToko = ca,
                    teleponToko = ct,
                    withCompare = compareMode
                )
            } else {
                // withCompare is always false here, matching the data fetched without a comparison
                // period.
                buildLabaRugiHtml(
                    data = repo.getLabaRugi(periode.dariMs, periode.sampaiMs),
                    periodeLabel = periode.label,
                    namaToko = cn,
                    alamatToko = ca,
                    teleponToko = ct,
                    withCompare = compareMode
                )
            }
        }

        "Laba Rugi Multi-Bulan" -> {
            // The year comes from the first four characters of sampai, so a date in "yyyy-..."
            // form is assumed; anything that does not parse as a number falls back to the current
            // year in the system time zone.
            val year = sampai.take(4).toIntOrNull()
                ?: Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year
            buildLabaRugiMultiBulanHtml(
                data = repo.getLabaRugiMultiBulan(year),
                tahun = year,
                namaToko = cn,
                alamatToko = ca,
                teleponToko = ct
            )
        }

        "Buku Besar" -> {
            // Falls back to the first account in the balance sheet when none is selected
            val selectedKode = selectedAkun.ifEmpty {
                // The fallback uses the balance sheet as of the period end, so the chosen account
                // follows the order of getNeraca's result; an empty balance sheet leaves the code
                // empty.
                repo.getNeraca(periode.sampaiMs).firstOrNull()?.kodeAkun.orEmpty()
            }
            // With no account selected and none available, a placeholder page asking the user to
            // choose an account is shown instead of an empty ledger.
            if (selectedKode.isEmpty()) {
                buildReportHtml(
                    "BUKU BESAR",
                    "Pilih akun terlebih dahulu",
                    "",
                    cn,
                    ca,
                    ct
                )
            } else {
                buildBukuBesarHtml(
                    data = repo.getBukuBesar(selectedKode, periode.dariMs, periode.sampaiMs),
                    periodeLabel = periode.label,
                    namaToko = cn,
                    alamatToko = ca,
                    teleponToko = ct
                )
            }
        }

        "Neraca - Mutasi" -> {
            buildNeracaMutasiHtml(
                data = repo.getNeracaMutasi(periode.dariMs, periode.sampaiMs),
                periodeLabel = periode.label,
                namaToko = cn,
                alamatToko = ca,
                teleponToko = ct
            )
        }

        "Perubahan Modal" -> {
            buildPerubahanModalHtml(
                data = repo.getPerubahanModal(periode.dariMs, periode.sampaiMs),
                periodeLabel = periode.label,
                namaToko = cn,
                alamatToko = ca,
                teleponToko = ct
            )
        }

        "Arus Kas" -> {
            buildArusKasHtml(
                data = repo.getArusKas(periode.dariMs, periode.sampaiMs),
                periodeLabel = periode.label,
                namaToko = cn,
                alamatToko = ca,
                teleponToko = ct
            )
        }

        else -> null
    }
}
