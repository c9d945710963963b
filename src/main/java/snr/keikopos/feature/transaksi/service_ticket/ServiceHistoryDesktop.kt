/*
 * Shows service tickets, deleted ones included, in a desktop data grid. ServiceHistoryDesktopGrid
 * builds the column list and a value function named nilai, and keeps one DataGridState. That state
 * loads its column layout from AppSettingService and writes it back whenever the encoded layout
 * changes. The grid lays out cells with SelServiceTicket, which renders the DataGridNilai that
 * nilai computes. It opens RincianServisAnak under each ticket, listing the ticket's child items
 * looked up by ticket number. A ticket with isDeleted == 1 reads as DELETED in both the value and
 * the status badge, and it gets a restore button.
 */
package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.entities.DeviceCustomerEntity
import snr.keikopos.db.entities.MekanikEntity
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.db.entities.TicketItemEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber
import snr.keikopos.global.desktop.DataGridAlign
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.global.desktop.DataGridNilai
import snr.keikopos.global.desktop.DataGridState
import snr.keikopos.global.desktop.DataGridTipe
import snr.keikopos.global.desktop.DesktopDataGrid
import snr.keikopos.global.desktop.DesktopSelAngka

/**
 * Daftar riwayat tiket servis (termasuk yang sudah dihapus) dalam tabel
 * [DesktopDataGrid]. Tata letak kolom disimpan lewat [AppSettingService]
 * dengan kunci "desktop_grid_layout_service_history".
 *
 * Klik baris diteruskan ke [onToggle]; rincian Part/Jasa/Mekanik tiap tiket
 * tampil lewat [RincianServisAnak]. Tiket yang sudah dihapus mendapat tombol
 * Pulihkan di ujung baris.
 */
@Composable
fun ServiceHistoryDesktopGrid(
    daftar: List<ServiceTicketEntity>,
    devices: List<DeviceCustomerEntity>,
    mekanikList: List<MekanikEntity>,
    itemsByTicket: Map<String, List<TicketItemEntity>>,
    onToggle: (ServiceTicketEntity) -> Unit,
    onRestore: (ServiceTicketEntity) -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember keeps a single AppSettingService for as long as this composable stays in the
    // composition. Without it, each recomposition would create a new instance.
    val setting = remember { AppSettingService() }
    val keyLayout = "desktop_grid_layout_service_history"
    // The lookup map is rebuilt only when the devices list changes. If two devices share an id,
    // associateBy keeps the later one.
    val petaDevice = remember(devices) { devices.associateBy { it.id } }

    // Builds the device label from the trimmed brand and model, skipping blank parts, and adds the
    // serial in parentheses. For example, merek " Brand ", model "M2" and serial "S1" give "Brand
    // M2 (S1)". A device with only a serial gives "S1". With no matching device or all parts
    // blank, it returns the raw deviceId, or "" when that is null.
    fun labelDevice(ticket: ServiceTicketEntity): String {
        // A null deviceId and an id missing from the map both give a null dev, so every field read
        // below is null too.
        val dev = ticket.deviceId?.let { petaDevice[it] }
        val label = listOfNotNull(dev?.merek, dev?.model)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
        // serialNumber goes through the same trim as the brand and model, so a serial made only of
        // spaces counts as absent.
        val serial = dev?.serialNumber?.trim().orEmpty()
        return when {
            label.isNotEmpty() && serial.isNotEmpty() -> "$label ($serial)"
            label.isNotEmpty() -> label
            serial.isNotEmpty() -> serial
            else -> ticket.deviceId.orEmpty()
        }
    }

    // Maps a column key to display text plus an optional numeric sort key. Keys not listed give an
    // empty value. renderCell also passes its value into SelServiceTicket, so what the grid holds
    // and what a cell shows come from the same text.
    fun nilai(item: ServiceTicketEntity, key: String): DataGridNilai =
        when (key) {
            "status" -> DataGridNilai(if (item.isDeleted == 1) "DELETED" else item.status)
            "noTicket" -> DataGridNilai(item.noTicket)
            "tglMasuk" -> DataGridNilai(item.tglMasuk.orEmpty())
            "tglSelesai" -> DataGridNilai(item.tglSelesai.orEmpty())
            "device" -> DataGridNilai(labelDevice(item))
            "teknisi" -> DataGridNilai(item.teknisi.orEmpty())
            "noTrx" -> DataGridNilai(item.noTrx.orEmpty())
            // Numerik: kirim angka mentah sebagai sortKey supaya urutan
            // kolom angka benar (bukan lexicographic).
            "estimasiBiaya" -> DataGridNilai(formatNumber(item.estimasiBiaya), item.estimasiBiaya ?: 0.0)
            "totalPart" -> DataGridNilai(formatNumber(item.totalPart), item.totalPart)
            "totalJasa" -> DataGridNilai(formatNumber(item.totalJasa), item.totalJasa)
            "totalBiaya" -> DataGridNilai(formatNumber(item.totalBiaya), item.totalBiaya)
            "catatan" -> DataGridNilai(item.catatan.orEmpty())
            else -> DataGridNilai("")
        }

    // Each key here must match a branch in nilai and in SelServiceTicket. A key missing from nilai
    // gets empty text, which the cell renderer shows as "—" in a numeric cell. This list is
    // rebuilt on every recomposition, but only the first build reaches the grid, because the state
    // below is remembered without keys.
    val columns = listOf(
        DataGridColumn("status", "Status", 1f, DataGridAlign.TENGAH, DataGridTipe.BADGE, false),
        DataGridColumn("noTicket", "No. Tiket", 1.2f, tipe = DataGridTipe.TEKS),
        DataGridColumn("tglMasuk", "Masuk", 1.1f, tipe = DataGridTipe.TANGGAL),
        DataGridColumn("tglSelesai", "Selesai", 1.1f, tipe = DataGridTipe.TANGGAL, tampil = false),
        DataGridColumn("device", "Device", 1.8f),
        DataGridColumn("teknisi", "Teknisi", 1.1f),
        DataGridColumn("noTrx", "Invoice", 1.2f),
        DataGridColumn("estimasiBiaya", "Estimasi", 1f, DataGridAlign.AKHIR, DataGridTipe.ANGKA, tampil = false),
        DataGridColumn("totalPart", "Part", 1f, DataGridAlign.AKHIR, DataGridTipe.ANGKA, tampil = false),
        DataGridColumn("totalJasa", "Jasa", 1f, DataGridAlign.AKHIR, DataGridTipe.ANGKA, tampil = false),
        DataGridColumn("totalBiaya", "Total Biaya", 1f, DataGridAlign.AKHIR, DataGridTipe.ANGKA),
        DataGridColumn("catatan", "Catatan", 1.5f, tampil = false),
    )

    // The grid state is created once. The saved layout string is read and applied only at this
    // moment, before the first render, so later changes to the stored setting are not picked up
    // while this composable stays in the composition.
    val grid = remember {
        DataGridState<ServiceTicketEntity>(
            columns = columns,
            rowKey = { it.id },
            nilai = { item, key -> nilai(item, key) }
        ).apply { applyTataLetak(setting.getItem(keyLayout)) }
    }
    // The layout is encoded again on every recomposition. The resulting string is the effect key,
    // so the save below runs on first composition and again only when the encoded layout actually
    // differs.
    val tataLetak = grid.encodeTataLetak()
    // runCatching swallows any failure from the save, so a failed write leaves the grid working
    // with its in-memory layout.
    LaunchedEffect(tataLetak) { runCatching { setting.setItem(keyLayout, tataLetak) } }

    // footerKeys names only the three numeric total columns. Clicking a row hands the ticket to
    // onToggle unchanged, and expandable together with rowsBelow gives each row its item detail
    // panel.
    DesktopDataGrid(
        state = grid,
        rows = daftar,
        modifier = modifier,
        expandable = true,
        footerKeys = listOf("totalBiaya", "totalPart", "totalJasa"),
        emptyTitle = "Tidak ada tiket servis",
        emptySubtitle = "Tiket servis yang dibuat akan muncul di sini beserta status & biayanya.",
        onRowClick = onToggle,
        rowTrailing = { item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The restore button appears only for deleted tickets. For other tickets, the
                // trailing Row stays empty.
                if (item.isDeleted == 1) {
                    CustomIconButton(
                        Icons.Default.Restore, { onRestore(item) },
                        contentDesc = "Pulihkan", tint = MaterialTheme.colorScheme.primary,
                        iconSize = DesktopMetrics.ctlHSm,
                        tooltipText = "Batalkan penghapusan tiket servis ini",
                    )
                }
            }
        },
        rowsBelow = { item ->
            // Rincian item anak (Part/Jasa/Mekanik) per nomor tiket.
            RincianServisAnak(itemsByTicket[item.noTicket].orEmpty(), mekanikList)
        },
        renderCell = { item, kolom ->
            SelServiceTicket(nilai(item, kolom.key), item, kolom)
        },
    )
}

/**
 * Panel rincian item anak (Part/Jasa/Mekanik) dari tiket induk: tipe item,
 * nama, mekanik (bila ada), qty × harga dan subtotal per baris.
 */
@Composable
private fun RincianServisAnak(
    items: List<TicketItemEntity>,
    mekanikList: List<MekanikEntity>,
) {
    // The panel is padded with the grid's cell metrics so it lines up under the parent row.
    Column(
        Modifier.fillMaxWidth()
            .padding(horizontal = DesktopMetrics.cellPadX, vertical = DesktopMetrics.chkGap)
    ) {
        // A ticket with no entry in itemsByTicket reaches this point as an empty list, through
        // orEmpty, and shows the placeholder text instead of rows.
        if (items.isEmpty()) {
            Text(
                "Belum ada item part/jasa.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = DesktopMetrics.fsUi,
            )
        } else {
            // Each item searches mekanikList linearly by id. A null mekanikId or an id with no
            // match leaves namaMek null, and the mechanic label is then hidden.
            items.forEach { item ->
                val namaMek = item.mekanikId?.let { id -> mekanikList.find { it.id == id }?.nama }
                Row(
                    Modifier.fillMaxWidth().padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DesktopMetrics.chkGap),
                ) {
                    // Only the exact type "KOMPONEN" gets the secondary colour and the part
                    // tooltip. Every other type gets the tertiary colour and the service tooltip.
                    BadgeBox(
                        text = item.tipeItem,
                        bg = if (item.tipeItem == "KOMPONEN") MaterialTheme.colorScheme.secondary
                        else MaterialTheme.colorScheme.tertiary,
                        tooltipText = if (item.tipeItem == "KOMPONEN") "Part yang diganti" else "Jasa servis",
                    )
                    // weight(1f) lets the name take the leftover width, which pushes the mechanic,
                    // qty × price and subtotal to the row's end.
                    Text(
                        item.namaItem.orEmpty(),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = DesktopMetrics.fsUi,
                        maxLines = 1,
                        modifier = Modifier.weight(1f),
                    )
                    // isNullOrBlank also hides the label when a mechanic is found but its name is
                    // blank.
                    if (!namaMek.isNullOrBlank()) {
                        Text(
                            "Mekanik: $namaMek",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = DesktopMetrics.fsLabel,
                            maxLines = 1,
                        )
                    }
                    Spacer(Modifier.width(DesktopMetrics.chkGap))
                    // Quantity and price are formatted separately. The subtotal next to them is
                    // the stored subTotal, which is not recomputed from qty × harga here.
                    Text(
                        "${formatNumber(item.qty)} × ${formatNumber(item.harga)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = DesktopMetrics.fsLabel,
                        maxLines = 1,
                    )
                    Spacer(Modifier.width(DesktopMetrics.chkGap))
                    DesktopSelAngka(formatNumber(item.subTotal), tebal = true)
                }
            }
        }
    }
}

/**
 * Isi satu sel grid tiket servis: [nilai] yang sudah dihitung untuk
 * [item], dirender sesuai [kolom.key].
 */
@Composable
private fun SelServiceTicket(
    nilai: snr.keikopos.global.desktop.DataGridNilai,
    item: ServiceTicketEntity,
    kolom: DataGridColumn,
) {
    // The deleted flag decides two things: the status badge and the error colour of the ticket
    // number.
    val deleted = item.isDeleted == 1
    // Keys without their own branch fall through to the numeric else branch. These are
    // estimasiBiaya, totalPart, totalJasa, totalBiaya and any unknown key. Only totalBiaya is
    // drawn bold there.
    when (kolom.key) {
        "status" -> {
            // A deleted ticket always shows the DELETED badge in the error colour, whatever its
            // stored status. Other tickets get a badge coloured by statusColor(item.status).
            if (deleted) BadgeBox(
                text = "DELETED",
                bg = MaterialTheme.colorScheme.error,
                tooltipText = "Tiket ini sudah dihapus (bisa dipulihkan)",
            ) else BadgeBox(
                text = item.status,
                bg = statusColor(item.status),
                tooltipText = "Status tiket servis ini — filter daftar memakai status yang sama",
            )
        }
        "noTicket" -> Text(
            nilai.teks.ifBlank { "—" },
            fontSize = DesktopMetrics.fsGrid,
            fontWeight = FontWeight.SemiBold,
            color = if (deleted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        )
        "tglMasuk", "tglSelesai" -> Text(
            if (nilai.teks.isBlank()) "—" else formatDateTimeString(nilai.teks),
            fontSize = DesktopMetrics.fsGrid,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        "device" -> Text(
            nilai.teks.ifBlank { "—" },
            fontSize = DesktopMetrics.fsGrid,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            fontWeight = FontWeight.Medium,
        )
        "teknisi" -> Text(
            nilai.teks.ifBlank { "—" },
            fontSize = DesktopMetrics.fsGrid,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        "noTrx" -> Text(
            nilai.teks.ifBlank { "Belum di-invoice" },
            fontSize = DesktopMetrics.fsGrid,
            color = if (nilai.teks.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant
            else MaterialTheme.colorScheme.tertiary,
            maxLines = 1,
        )
        "catatan" -> Text(
            nilai.teks.ifBlank { "—" },
            fontSize = DesktopMetrics.fsGrid,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
        )
        else -> DesktopSelAngka(
            nilai.teks.ifBlank { "—" },
            tebal = kolom.key == "totalBiaya",
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
