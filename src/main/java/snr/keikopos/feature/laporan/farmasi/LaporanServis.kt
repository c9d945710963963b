/*
 * Builds the workshop service reports from service tickets, their items, customer devices and
 * mechanics. tiketPeriode selects active tickets whose chosen date falls in the period; which date
 * that is depends on the report. biaya provides the shared part, labour and total cost columns.
 * Each report groups the tickets in its own way and totals them.
 */
package snr.keikopos.feature.laporan.farmasi

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.transaksi.service_ticket.STATUS_TIKET

// Laporan bengkel/servis dari tiket servis, itemnya, perangkat pelanggan dan mekanik.

/** Tiket aktif yang tanggal [tanggal]-nya (10 huruf pertama) ada di periode. */
private fun tiketPeriode(dari: String, sampai: String, tanggal: (ServiceTicketEntity) -> String?): List<ServiceTicketEntity> =
    DatabaseHelper.database.serviceTicketDao().selectRiwayat().filter { it.isDeleted == 0 && tanggal(it).orEmpty().take(10) in dari..sampai }

/** Nilai part, jasa dan total biaya sekelompok tiket. */
private fun biaya(t: List<ServiceTicketEntity>, fmt: (Double) -> String) =
    listOf(fmt(t.sumOf { it.totalPart }), fmt(t.sumOf { it.totalJasa }), fmt(t.sumOf { it.totalBiaya }))

/** Tiket masuk dalam periode dikelompokkan per perangkat (pemiliknya di judul kelompok). */
internal fun servisPerPerangkat(dari: String, sampai: String, periode: String, fmt: (Double) -> String): ListReportData {
    val db = DatabaseHelper.database
    val pelanggan = db.customerDao().selectAllList().associate { it.kode to it.nama }
    // The device label joins non-blank type, brand, model, "SN" plus serial number, and plate
    // number with spaces. It then appends the owner's name, or the raw customer code when no name
    // is found.
    val perangkat = db.deviceCustomerDao().selectAll().associate { d ->
        d.id to (listOfNotNull(d.tipeDevice, d.merek, d.model, d.serialNumber?.let { "SN $it" }, d.noPolisi).filter { it.isNotBlank() }.joinToString(" ") +
            (d.customerKode?.let { " — ${pelanggan[it] ?: it}" } ?: ""))
    }
    val tiket = tiketPeriode(dari, sampai) { it.tglMasuk }
    // Tickets whose device has no label are grouped under their raw deviceId, or "-" if none.
    // Groups are sorted by label, so two devices with the same label merge into one group.
    return ListReportData(
        title = "SERVIS PER PERANGKAT", periode = periode,
        groups = tiket.groupBy { perangkat[it.deviceId] ?: it.deviceId ?: "-" }.toSortedMap().map { (label, t) ->
            ReportGroup(infoLabels = listOf("Perangkat"), infoValues = listOf(label),
                columnHeaders = listOf("No. Tiket", "Tgl Masuk", "Status", "Teknisi", "Part", "Jasa", "Total Biaya"),
                rows = t.map { listOf(it.noTicket, it.tglMasuk.orEmpty(), it.status, it.teknisi.orEmpty()) + biaya(listOf(it), fmt) },
                totalRow = listOf("SUBTOTAL", "${t.size} tiket", "", "") + biaya(t, fmt))
        },
        footerRow = listOf("TOTAL", "${tiket.size} tiket", "", "") + biaya(tiket, fmt),
    )
}

/** Komponen (item KOMPONEN) tiket masuk dalam periode, per barang/nama part, nilai terbesar dulu. */
internal fun sparePartTerpakai(dari: String, sampai: String, periode: String, fmt: (Double) -> String): ListReportData {
    val dao = DatabaseHelper.database.ticketItemDao()
    // One item query runs per ticket. Only KOMPONEN items are kept, grouped by item code or by
    // item name when the code is null.
    val part = tiketPeriode(dari, sampai) { it.tglMasuk }.flatMap { t -> dao.selectByTicket(t.noTicket) }
        .filter { it.isDeleted == 0 && it.tipeItem == "KOMPONEN" }
        .groupBy { it.kodeBarang ?: it.namaItem.orEmpty() }.values.sortedByDescending { l -> l.sumOf { it.subTotal } }
    // Tiket counts distinct tickets per part, and the code and name come from the part's first
    // item.
    return ListReportData(
        title = "SPARE PART TERPAKAI", periode = periode,
        headers = listOf("Kode", "Nama Part", "Tiket", "Qty", "Nilai"),
        rows = part.map { l ->
            listOf(l.first().kodeBarang.orEmpty(), l.first().namaItem.orEmpty(), l.map { it.noTicket }.distinct().size.toString(),
                fmt(l.sumOf { it.qty }), fmt(l.sumOf { it.subTotal }))
        },
        footerRow = listOf("TOTAL", "${part.size} part", "", fmt(part.sumOf { l -> l.sumOf { it.qty } }), fmt(part.sumOf { l -> l.sumOf { it.subTotal } })),
    )
}

/** Tiket SELESAI/DIAMBIL yang selesai dalam periode, per mekanik (atau nama teknisi bila tanpa mekanik). */
internal fun produktivitasTeknisi(dari: String, sampai: String, periode: String, fmt: (Double) -> String): ListReportData {
    val mekanik = DatabaseHelper.database.mekanikDao().selectAll().associate { it.id to it.nama }
    // The period here is matched on the completion date, and only SELESAI or DIAMBIL tickets
    // count.
    val tiket = tiketPeriode(dari, sampai) { it.tglSelesai }.filter { it.status == "SELESAI" || it.status == "DIAMBIL" }
    // The mechanic's name is used when found, else a non-blank teknisi name, else "-". Groups are
    // ordered by ticket count, highest first.
    val per = tiket.groupBy { mekanik[it.mekanikId] ?: it.teknisi?.ifBlank { null } ?: "-" }.entries.sortedByDescending { it.value.size }
    return ListReportData(
        title = "PRODUKTIVITAS TEKNISI", periode = periode,
        headers = listOf("Teknisi", "Tiket Selesai", "Part", "Jasa", "Total Biaya"),
        rows = per.map { (nama, t) -> listOf(nama, t.size.toString()) + biaya(t, fmt) },
        footerRow = listOf("TOTAL", tiket.size.toString()) + biaya(tiket, fmt),
    )
}

/** Tiket masuk dalam periode per status, urut alur status tiket. */
internal fun servisPerStatus(dari: String, sampai: String, periode: String, fmt: (Double) -> String): ListReportData {
    val tiket = tiketPeriode(dari, sampai) { it.tglMasuk }
    // Statuses follow their position in STATUS_TIKET. Unknown statuses get its size and so sort
    // last, keeping their original order because sortedBy is stable.
    val per = tiket.groupBy { it.status }.entries.sortedBy { STATUS_TIKET.indexOf(it.key).let { i -> if (i < 0) STATUS_TIKET.size else i } }
    // A null estimasiBiaya counts as 0.
    return ListReportData(
        title = "SERVIS PER STATUS", periode = periode,
        headers = listOf("Status", "Jumlah Tiket", "Estimasi Biaya", "Part", "Jasa", "Total Biaya"),
        rows = per.map { (status, t) -> listOf(status, t.size.toString(), fmt(t.sumOf { it.estimasiBiaya ?: 0.0 })) + biaya(t, fmt) },
        footerRow = listOf("TOTAL", tiket.size.toString(), fmt(tiket.sumOf { it.estimasiBiaya ?: 0.0 })) + biaya(tiket, fmt),
    )
}
