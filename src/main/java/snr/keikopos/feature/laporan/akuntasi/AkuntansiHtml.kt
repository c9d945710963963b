/*
 * Builds printable HTML for three accounting reports: each function converts the data with
 * AkuntansiExportConverter, then copies the shop's name, address and phone into the letterhead
 * fields before passing the result to buildListReportHtml. The three differ only in which
 * converter they call.
 */
package snr.keikopos.feature.laporan.akuntasi

import snr.keikopos.feature.laporan.html_builder.buildListReportHtml
import snr.keikopos.shared.repository.ArusKasData
import snr.keikopos.shared.repository.BarisLabaRugiBulanan
import snr.keikopos.shared.repository.PerubahanModalData

fun buildArusKasHtml(data: ArusKasData, periodeLabel: String, namaToko: String, alamatToko: String, teleponToko: String): String =
    buildListReportHtml(AkuntansiExportConverter.arusKasToReportData(data, periodeLabel)
        .copy(perusahaan = namaToko, alamat = alamatToko, telepon = teleponToko))

/**
 * The "Tahun" period label and the landscape orientation both come from the converter.
 */
fun buildLabaRugiMultiBulanHtml(data: List<BarisLabaRugiBulanan>, tahun: Int, namaToko: String, alamatToko: String, teleponToko: String): String =
    buildListReportHtml(AkuntansiExportConverter.labaRugiMultiBulanToReportData(data, tahun)
        .copy(perusahaan = namaToko, alamat = alamatToko, telepon = teleponToko))

fun buildPerubahanModalHtml(data: PerubahanModalData, periodeLabel: String, namaToko: String, alamatToko: String, teleponToko: String): String =
    buildListReportHtml(AkuntansiExportConverter.perubahanModalToReportData(data, periodeLabel)
        .copy(perusahaan = namaToko, alamat = alamatToko, telepon = teleponToko))
