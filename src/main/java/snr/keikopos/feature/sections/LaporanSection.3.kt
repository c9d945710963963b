package snr.keikopos.feature.sections

import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.feature.laporan.helper.toEpochMillis
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.models.v_BarangModel

private suspend fun itemsLembarHitungStok(
    ambil: suspend () -> List<v_BarangModel>,
    selectedJenis: String,
    selectedLokasi: String
): List<v_BarangModel> {
    // Keeps rows with isDeleted 0 whose status is not 0; a null status counts as active. An empty
    // jenis or lokasi means no filter on that field.
    return ambil()
        .filter { it.isDeleted == 0 && (it.status ?: 1) != 0 }
        .filter { selectedJenis.isEmpty() || it.jenis == selectedJenis }
        .filter { selectedLokasi.isEmpty() || it.lokasi == selectedLokasi }
}

private fun periodeLaporanAkuntansi(selectedReport: String, dari: String, sampai: String): PeriodeLaporanAkuntansi {
    // Only the first 10 characters are kept, the date part; a blank end date falls back to today.
    val sampaiLabel = (if (sampai.isNotBlank()) sampai else todayStr()).take(10)
    // Without a start date, "Laba Rugi" starts at January 1st of the current year
    val dariLabel = when {
        dari.isNotBlank() -> dari.take(10)
        selectedReport == "Laba Rugi" ->
            "${Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year}-01-01"
        else -> dari
    }
    return PeriodeLaporanAkuntansi(
        dariLabel,
        sampaiLabel,
        toEpochMillis(dariLabel),
        toEpochMillis(sampaiLabel)
    )
}
