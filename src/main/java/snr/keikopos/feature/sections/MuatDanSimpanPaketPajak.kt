/*
 * Builds a tax package for the date range in dari and sampai, writes it to the temp directory as
 * an XLSX workbook and then opens that file. The session's company details are copied into a
 * PerusahaanModel and passed to muatPaketPajak. The resulting PaketPajak is converted with
 * keLaporan and handed to ListReportGenerator. Any exception is caught and logged through
 * AppErrorLog under the selected report name, so it never reaches the caller.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.laporan.getTempDir
import snr.keikopos.feature.laporan.generator.ListReportGenerator
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.pajak.PaketPajak
import snr.keikopos.feature.laporan.pajak.muatPaketPajak
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.shared.repository.RepositorySwitcher

suspend fun muatDanSimpanPaketPajak(
    repositorySwitcher: RepositorySwitcher,
    sessionManager: SessionManager,
    fileName: String,
    fileDownloader: FileDownloader,
    dari: MutableState<String>,
    sampai: MutableState<String>,
    selectedReport: MutableState<String>
) {
    try {
        val currentPerusahaan = sessionManager.getCurrentPerusahaan()
        // Null when the session has no current company, and that null is passed on to
        // muatPaketPajak as is.
        val fullPerusahaan = currentPerusahaan?.let { perusahaan ->
            PerusahaanModel(
                id = perusahaan.id,
                naPer = perusahaan.naPer,
                npwp = perusahaan.npwp,
                alamat = perusahaan.alamat,
                tlp = perusahaan.tlp,
                pkp = perusahaan.pkp,
                ppnVal = perusahaan.ppnVal
            )
        }

        // todayDate is given dari, the start of the range.
        val paket: PaketPajak = muatPaketPajak(
            repositorySwitcher = repositorySwitcher,
            dari = dari.value,
            sampai = sampai.value,
            perusahaan = fullPerusahaan,
            formatNominal = ::formatReportNumber,
            todayDate = dari.value
        )
        val tempPath = "${getTempDir()}/$fileName.xlsx"
        val generator = ListReportGenerator()
        generator.generateXlsxSheets(paket.keLaporan(), tempPath)
        // The file is opened only after the workbook has been written, so a failure in any earlier
        // step skips it.
        fileDownloader.openLocalFile(tempPath)
    } catch (e: Exception) {
        AppErrorLog.lapor("LAPORAN", selectedReport.value, "gagal membuat paket pajak: ${e.message}", e::class.simpleName)
    }
}
