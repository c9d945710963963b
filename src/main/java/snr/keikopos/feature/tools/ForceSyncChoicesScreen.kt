/*
 * Renders a forced-sync tools screen with two cards of buttons, one for transactions and one for
 * master data, plus live progress and the last result read from BackgroundSyncManager. Every
 * button works in two steps: the tap only stores the chosen AksiForceSync in aksiMenunggu, and a
 * single shared confirmation dialog then reads that action's title, summary, consequences and
 * button text. The action's jalankan block runs only when the user confirms. While
 * BackgroundSyncManager reports a sync in progress, taps are ignored and a progress card is shown.
 * The result card appears whenever a report exists, independently of the progress card.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.services.ForceSyncReport
import snr.keikopos.shared.repository.SyncProgress
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft
import snr.keikopos.util.escapeBack

/**
 * Screen entry point; onBack is used both by the top bar's back button and by escapeBack on the
 * outer Box. All sync work is delegated to BackgroundSyncManager, and this composable holds only
 * the pending-confirmation state.
 */
@Composable
fun ForceSyncChoicesScreen(onBack: () -> Unit) {
    // collectAsState without an initial value means these three sources are StateFlows, so each
    // read starts from their current value. isSyncing is checked inside every button's onClick, so
    // the buttons stay enabled but do nothing while a sync is running.
    val isSyncing by BackgroundSyncManager.isSyncing().collectAsState()
    // Progres & laporan terakhir sinkronisasi dari BackgroundSyncManager.
    val progress by BackgroundSyncManager.syncProgress.collectAsState()
    // report is nullable: before any forced sync has produced a report, the result card is simply
    // not composed.
    val report by BackgroundSyncManager.forceSyncReport.collectAsState()

    // Aksi sinkronisasi yang sedang menunggu konfirmasi (null = dialog tertutup).
    var aksiMenunggu by remember { mutableStateOf<AksiForceSync?>(null) }

    // Konfigurasi tiap aksi (judul, teks konsekuensi, dan blok eksekusi) disimpan sebagai data;
    // satu dialog konfirmasi dirender di luar Column, di bawah ini.
    val aksiUploadTransaksi = remember {
        // Each action is built inside remember with no keys, so the five objects are created once
        // and survive recompositions. The data-class shape lets one dialog render any of them.
        // kritikal = false selects DialogType.WARNING and orange consequence styling.
        AksiForceSync(
            nama = "Upload Sekarang (Transaksi)",
            ringkas = "Mengirim semua transaksi di perangkat ini yang belum tersinkron ke server.",
            konsekuensi = listOf(
                "Transaksi yang sudah terkirim TIDAK bisa ditarik kembali dari server — pastikan datanya memang sudah benar sebelum melanjutkan.",
                "Butuh koneksi ke server. Kalau gagal di tengah jalan, transaksinya tetap ada di perangkat dan bisa dikirim lagi nanti (tidak ada data yang hilang).",
                "Perangkat lain baru melihat transaksi ini setelah mereka menarik data."
            ),
            tombol = "Upload Sekarang",
            kritikal = false,
            jalankan = { BackgroundSyncManager.forcePushTransactions() }
        )
    }
    // Described to the user as a full sync (upload first, then download), not a pure download; the
    // text only documents what forcePullTransactions is stated to do.
    val aksiDownloadTransaksi = remember {
        AksiForceSync(
            nama = "Download Sekarang (Transaksi)",
            ringkas = "Menjalankan sinkronisasi penuh: transaksi yang belum tersinkron DI-UPLOAD dulu, lalu transaksi baru dari server diunduh.",
            konsekuensi = listOf(
                "Sama seperti sync biasa, bukan hanya mengunduh: perubahan lokal yang belum terkirim ikut dikirim ke server lebih dulu.",
                "Kalau baris yang sama diubah di dua perangkat, yang versinya paling baru yang menang — perubahan yang kalah tertimpa.",
                "Perlu waktu lebih lama kalau transaksi yang harus diperiksa banyak."
            ),
            tombol = "Download Sekarang",
            kritikal = false,
            jalankan = { BackgroundSyncManager.forcePullTransactions() }
        )
    }
    // Wired to the full-width Warning-variant button in the transaction card rather than the
    // Upload/Download row.
    val aksiKirimUlang = remember {
        AksiForceSync(
            nama = "Kirim Ulang Transaksi",
            ringkas = "Mencari faktur Jual & nota Beli yang sudah ditandai tersinkron padahal belum ada di server, lalu mengirim ulang hanya yang belum sampai.",
            konsekuensi = listOf(
                "Nota yang SUDAH ada di server dilewati — tujuannya supaya stok tidak tergandakan.",
                "Nota yang belum sampai ke server akan muncul di server dan stoknya bergerak di perangkat lain.",
                "Prosesnya memeriksa nota satu per satu, jadi bisa lama dan butuh koneksi yang stabil."
            ),
            tombol = "Kirim Ulang",
            kritikal = false,
            jalankan = { BackgroundSyncManager.forceResendMissingTransactions() }
        )
    }
    // Shares the "Upload Sekarang" button label with the transaction upload; the two are told
    // apart by nama, which is shown in the dialog title as "Konfirmasi: <nama>".
    val aksiUploadMaster = remember {
        AksiForceSync(
            nama = "Upload Sekarang (Master Data)",
            ringkas = "Mengirim barang, customer, supplier, dan master lain yang belum tersinkron ke server.",
            konsekuensi = listOf(
                "Master yang versinya paling baru yang menang: perubahan dari perangkat ini bisa menimpa master yang ada di perangkat lain.",
                "Master bisa dipakai perangkat lain untuk transaksi begitu terkirim, jadi pastikan kode/harga/satuan sudah benar.",
                "Data transaksi tidak tersentuh oleh aksi ini."
            ),
            tombol = "Upload Sekarang",
            kritikal = false,
            jalankan = { BackgroundSyncManager.forcePushMasterData() }
        )
    }
    // This is the only action with kritikal = true. That gives it DialogType.CRITICAL, an
    // error-coloured "Konsekuensinya:" heading, the fixed "cannot be undone" line, and the confirm
    // label "Timpa Master Lokal" instead of a generic one.
    val aksiDownloadMaster = remember {
        AksiForceSync(
            nama = "Download Sekarang (Master Data)",
            ringkas = "Mengunduh ULANG seluruh data master dari server tanpa melihat kapan terakhir tersinkron.",
            konsekuensi = listOf(
                "Master lokal DITIMPA versi server — perubahan master di perangkat ini yang belum ter-upload akan HILANG.",
                "Perubahan yang baru dilakukan di perangkat lain pun hanya terunduh kalau sudah tersimpan di server; kalau belum, yang terunduh masih versi lama.",
                "Semua perangkat sebaiknya sudah menyelesaikan upload sebelum aksi ini dipakai, supaya tidak ada perubahan yang saling menimpa.",
                "Data transaksi (jual, beli, kas, stok bergerak) TIDAK dihapus oleh aksi ini."
            ),
            tombol = "Timpa Master Lokal",
            kritikal = true,
            jalankan = { BackgroundSyncManager.forcePullAllMasterData() }
        )
    }

    // A Box is used so the confirmation dialog can be composed as a sibling after the Column, not
    // inside the scrolling layout of the cards.
    Box(modifier = Modifier.fillMaxSize().escapeBack(onBack)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The title and subtitle are fixed strings; onNavigateBack reuses the same onBack as
            // escapeBack.
            CommonTopAppBar(
                title = "Tarik Data Master",
                subtitle = "Sinkronisasi paksa (push/pull)",
                onNavigateBack = onBack
            )

            // Children are spaced by spacingMd in this order: transaction card, master card, then
            // the optional progress and report cards appended at the bottom.
            Column(
                modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
            ) {
                // Transaksi Section
                CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(CommonUiDimens.spacingMd),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                    ) {
                        Text(
                            text = "Transaksi",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            text = "Sinkronkan data transaksi (jual, beli, kas, dll)",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )

                        // Tombol Upload/Download Transaksi
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                        ) {
                            // Both buttons in this Row use weight(1f), so they split the width
                            // equally. The click only records the pending action; nothing is sent
                            // until the dialog is confirmed.
                            CustomButton(
                                text = "Upload Sekarang",
                                onClick = { if (!isSyncing) aksiMenunggu = aksiUploadTransaksi },
                                modifier = Modifier.weight(1f),
                                icon = Icons.Default.Upload,
                                backgroundColor = MaterialTheme.colorScheme.primary,
                                tooltip = "Upload paksa semua transaksi yang belum tersinkron"
                            )
                            // The Success variant is used here instead of an explicit
                            // backgroundColor, unlike the upload button beside it.
                            CustomButton(
                                text = "Download Sekarang",
                                onClick = { if (!isSyncing) aksiMenunggu = aksiDownloadTransaksi },
                                modifier = Modifier.weight(1f),
                                icon = Icons.Default.Download,
                                variant = CustomButtonVariant.Success,
                                tooltip = "Unduh paksa semua transaksi terbaru"
                            )
                        }

                        // Kirim ulang nota yang ditandai tersinkron tapi belum ada di server.
                        CustomButton(
                            text = "Kirim Ulang Transaksi",
                            onClick = { if (!isSyncing) aksiMenunggu = aksiKirimUlang },
                            modifier = Modifier.fillMaxWidth(),
                            icon = Icons.Default.Restore,
                            variant = CustomButtonVariant.Warning,
                            tooltip = "Periksa faktur Jual & nota Beli yang sudah ditandai tersinkron tetapi belum ada di server, lalu kirim ulang HANYA yang belum sampai (yang sudah ada di server dilewati supaya stok tidak tergandakan)"
                        )
                    }
                }

                // Master Data Section
                CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
                    // Same layout as the transaction card, but the heading uses the neonAqua theme
                    // colour instead of colorScheme.primary.
                    Column(
                        modifier = Modifier.padding(CommonUiDimens.spacingMd),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                    ) {
                        Text(
                            text = "Master Data",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = neonAqua
                        )
                        Text(
                            text = "Sinkronkan data master (barang, customer, supplier, dll)",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )

                        // Tombol Upload/Download Master
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                        ) {
                            // Opens the dialog for aksiUploadMaster; it is guarded by isSyncing in
                            // the same way as the transaction buttons.
                            CustomButton(
                                text = "Upload Sekarang",
                                onClick = { if (!isSyncing) aksiMenunggu = aksiUploadMaster },
                                modifier = Modifier.weight(1f),
                                icon = Icons.Default.Upload,
                                backgroundColor = MaterialTheme.colorScheme.primary,
                                tooltip = "Upload paksa semua data master yang belum tersinkron"
                            )
                            // Opens the critical dialog. Because of the isSyncing check, a tap
                            // during a running sync never stores this action.
                            CustomButton(
                                text = "Download Sekarang",
                                onClick = { if (!isSyncing) aksiMenunggu = aksiDownloadMaster },
                                modifier = Modifier.weight(1f),
                                icon = Icons.Default.Download,
                                variant = CustomButtonVariant.Success,
                                tooltip = "Unduh ulang semua data master dari cloud (full)"
                            )
                        }
                    }
                }

                // Progres + laporan hasil sinkronisasi paksa terakhir.
                if (isSyncing) {
                    // The progress card only exists while isSyncing is true, so its progress value
                    // is ignored when idle.
                    SyncProgressCard(progress)
                }
                // The report card does not depend on isSyncing. During a new sync the previous
                // report stays visible below the progress card until BackgroundSyncManager
                // replaces it.
                report?.let { SyncReportCard(it) }
            }
        }

        // Dialog konfirmasi di luar Column; lebarnya menyesuaikan layar.
        aksiMenunggu?.let { aksi ->
            CustomDialog(
                title = "Konfirmasi: ${aksi.nama}",
                confirmText = aksi.tombol,
                dismissText = "Batal",
                type = if (aksi.kritikal) DialogType.CRITICAL else DialogType.WARNING,
                widthFactor = if (CommonUiDimens.isWideScreen) 0.42f else 0.94f,
                onConfirm = {
                    aksiMenunggu = null
                    aksi.jalankan()
                },
                onDismiss = { aksiMenunggu = null }
            ) {
                // The dialog body is built entirely from the pending action's fields, so adding a
                // new action needs no change here.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                ) {
                    // ringkas is shown first as the plain summary, before the list of
                    // consequences.
                    Text(
                        text = aksi.ringkas,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The heading colour follows kritikal: colorScheme.error for the master
                    // download, orangeMaterial for the other four actions.
                    Text(
                        text = "Konsekuensinya:",
                        style = MaterialTheme.typography.labelMedium,
                        color = if (aksi.kritikal) MaterialTheme.colorScheme.error else orangeMaterial,
                        fontWeight = FontWeight.Bold
                    )
                    // One bullet Row is added per konsekuensi entry, so the list length decides
                    // the dialog height. The master download has four bullets; each other action
                    // has three.
                    aksi.konsekuensi.forEach { baris ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
                        ) {
                            // The bullet is a separate Text so that long wrapped lines in the next
                            // Text stay indented past it.
                            Text(
                                text = "•",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Text(
                                text = baris,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    // A critical action gets a bold error-coloured irreversibility line. Every
                    // other action gets a smaller neutral note instead.
                    if (aksi.kritikal) {
                        Text(
                            text = "Aksi ini tidak bisa dibatalkan setelah dijalankan.",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.Bold
                        )
                    } else {
                        // Shown for all non-critical actions, so all four upload/sync actions
                        // carry this same closing note.
                        Text(
                            text = "Sinkronisasi tidak menyimpan tombol batal — yang sudah terkirim tidak bisa ditarik kembali.",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

/** Kartu progres sinkronisasi yang sedang berjalan (label entitas + count X/Y). */
@Composable
private fun SyncProgressCard(progress: SyncProgress) {
    // Progress determinate (X/Y) hanya kalau total > 0 (hindari 0/0) dan belum selesai;
    // selain itu indikator ditampilkan indeterminate.
    val determinate = progress.totalCount > 0 && progress.completedCount < progress.totalCount
    // Example: currentEntity "Barang", completedCount 3, totalCount 10 gives determinate = true,
    // the text "Barang — 3/10" and a bar at 0.3. With totalCount 0, or with 10/10, determinate is
    // false and only the label and an indeterminate bar are shown.
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
        ) {
            // The heading is fixed and does not depend on the progress values.
            Text(
                text = "Proses berjalan…",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
            // ifBlank covers an empty or whitespace-only entity name, showing the generic running
            // text instead.
            val label = progress.currentEntity.ifBlank { "Menjalankan sinkronisasi…" }
            Text(
                text = if (determinate) "$label — ${progress.completedCount}/${progress.totalCount}" else label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The two indicator branches keep the same 6.dp height, so the card does not change
            // size when the mode switches.
            if (determinate) {
                // The lambda form of progress is read at draw time. coerceIn clamps the ratio to
                // 0–1, so a negative completedCount draws an empty bar instead of an invalid
                // value.
                LinearProgressIndicator(
                    progress = { (progress.completedCount.toFloat() / progress.totalCount).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(6.dp)
                )
            } else {
                // Used for the cases where a ratio cannot be shown: a total of zero, or completed
                // equal to or above the total.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(6.dp))
            }
        }
    }
}

/** Kartu hasil sinkronisasi paksa terakhir (sukses + rincian error per entitas). */
@Composable
private fun SyncReportCard(report: ForceSyncReport) {
    // A single colour, chosen from report.success, is reused for the title; error details always
    // use colorScheme.error regardless of success.
    val tone = if (report.success) successSoft else MaterialTheme.colorScheme.error
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
        ) {
            // Example: action "Upload Master" with success = false shows "❌ Upload Master gagal";
            // with success = true it shows "✅ Upload Master selesai".
            Text(
                text = if (report.success) "✅ ${report.action} selesai" else "❌ ${report.action} gagal",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = tone
            )
            // message is shown as-is under the title, whether the sync succeeded or failed.
            Text(
                text = report.message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface
            )
            // The "Rincian error:" header and its list appear only when errors is non-empty, so a
            // report can be marked failed yet show no details.
            if (report.errors.isNotEmpty()) {
                Text(
                    text = "Rincian error:",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.error
                )
                // Each error entry is destructured into its first three components (entity, count,
                // message). Example: ("Barang", 2, "timeout") is rendered as "• Barang: 2 gagal —
                // timeout", indented by spacingSm.
                report.errors.forEach { (entity, count, message) ->
                    Text(
                        text = "• $entity: $count gagal — $message",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(start = CommonUiDimens.spacingSm)
                    )
                }
            }
        }
    }
}
