/*
 * Renders one SPK production order card as a composable function object: the constructor takes the
 * order, a coroutine scope, the data source, the repository and many MutableState holders that the
 * screen shares across all cards, and invoke() draws the card from them. The header row shows the
 * status badge and the buttons that OPEN and IN_PROGRESS orders allow. For TITIP orders, a second
 * row picks one main step out of KIRIM, TERIMA, BAYAR, TUTUP and CETAK, based on the ship date,
 * the received quantity and the remaining partner fee, and shows the other relevant steps as icon
 * buttons. Below that come badge rows and collapsible material, overhead and receipt-history
 * sections. Each button passes the order and its own item/show state pair to a helper that returns
 * the click handler. The shared add-material and add-overhead forms appear only on the card whose
 * noSpk matches the order being edited.
 */
package snr.keikopos.feature.produksi

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AssignmentReturn
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.theme.garisTegas
import snr.keikopos.theme.isianTegas

// Content of one production order card in the SPK list: status badge, action buttons,
// detail badges, and the expandable material, overhead and history sections.
internal class SpkItemContent(
    val item: ProductionOrderEntity,
    val scope: CoroutineScope,
    val sumberProduksi: SumberDataProduksi,
    val statusColor: Color,
    val labels: ProductionLabels,
    val openBahanPanel: (ProductionOrderEntity) -> Unit,
    val editItem: MutableState<ProductionOrderEntity?>,
    val showForm: MutableState<Boolean>,
    val startItem: MutableState<ProductionOrderEntity?>,
    val showStartDialog: MutableState<Boolean>,
    val cancelItem: MutableState<ProductionOrderEntity?>,
    val showCancelDialog: MutableState<Boolean>,
    val overheadItems: MutableState<List<OverheadItem>>,
    val editOverheadItem: MutableState<ProductionOrderEntity?>,
    val showAddOverhead: MutableState<Boolean>,
    val showAddBahan: MutableState<Boolean>,
    val completeItem: MutableState<ProductionOrderEntity?>,
    val showCompleteDialog: MutableState<Boolean>,
    val kirimItem: MutableState<ProductionOrderEntity?>,
    val showKirimDialog: MutableState<Boolean>,
    val terimaItem: MutableState<ProductionOrderEntity?>,
    val showTerimaDialog: MutableState<Boolean>,
    val bayarItem: MutableState<ProductionOrderEntity?>,
    val showBayarDialog: MutableState<Boolean>,
    val tutupItem: MutableState<ProductionOrderEntity?>,
    val showTutupDialog: MutableState<Boolean>,
    val cetakItem: MutableState<ProductionOrderEntity?>,
    val showCetakDialog: MutableState<Boolean>,
    val returItem: MutableState<ProductionOrderEntity?>,
    val showReturDialog: MutableState<Boolean>,
    val riwayatItem: MutableState<ProductionOrderEntity?>,
    val riwayatMode: MutableState<String>,
    val showRiwayatDialog: MutableState<Boolean>,
    val editingSerahKode: MutableState<String?>,
    val editingSerahValue: MutableState<String>,
    val snackbarHostState: SnackbarHostState,
    val materialItems: MutableState<List<ProductionMaterialUseEntity>>,
    val toastLevel: MutableState<ToastLevel>,
    val editMaterialItem: MutableState<ProductionOrderEntity?>,
    val spkRepo: ProductionOrderRepository,
    val addMatKode: MutableState<String>,
    val addMatNamaBarang: MutableState<String>,
    val showCariBahan: MutableState<Boolean>,
    val addMatUnitList: MutableState<List<BarangUnitEntity>>,
    val addMatSatuanBarang: MutableState<String>,
    val addMatHargaSerah: MutableState<String>,
    val focusQty: FocusRequester,
    val addMatQty: MutableState<String>,
    val addMatSelectedUnit: MutableState<BarangUnitEntity?>,
    val addMatHasBatchStock: MutableState<Boolean>,
    val addMatNoBatch: MutableState<String>,
    val addMatVarianList: MutableState<List<BarangVarianEntity>>,
    val addMatVarianLabel: MutableState<String>,
    val showMatVarian: MutableState<Boolean>,
    val showMatUnitSheet: MutableState<Boolean>,
    val addMatUnitTotal: MutableState<Int>,
    val addMatUnitNonTersedia: MutableState<List<BarangUnitEntity>>,
    val addMatTambahBlock: MutableState<(() -> Unit)?>,
    val addMatVarianId: MutableState<String?>,
    val kodeProduksi: MutableState<String>,
    val lastAddedOverhead: MutableState<String>,
    val overheadDao: ProductionOverheadCostDao,
    val loadData: suspend () -> Unit
) : @Composable () -> Unit {
    // Because the class implements @Composable () -> Unit, an instance is called like a
    // composable, as SpkItemContent(...)(). All card state comes from the constructor, except the
    // per-card remember blocks further down.
    @Composable
    override operator fun invoke() {
        // The card is laid out top to bottom as: header row, TITIP step row, info badges, quantity
        // badges, then collapsible sections.
        Column(Modifier.padding(12.dp)) {
          Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The tooltip is chosen by exact status string. A status outside the four listed
            // values still shows its raw text on the badge, with a generic tooltip built from
            // labels.spk.
            BadgeBox(text = item.status, containerColor = statusColor,
              fontSize = 12.sp, tooltip = when (item.status) {
                "OPEN" -> "Baru dibuat, belum dikerjakan. Untuk SPK titip, bahan boleh diisi sejak status ini."
                "IN_PROGRESS" -> "Sedang dikerjakan / barang sedang di rekanan."
                "COMPLETED" -> "Selesai \u2014 semua hasil sudah diterima dan SPK sudah ditutup."
                "CANCELLED" -> "Dibatalkan \u2014 bahan/roll sudah dikembalikan ke gudang."
                else -> "Status ${labels.spk}."
              })
            Spacer(Modifier.width(6.dp))
            Text(item.noSpk, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            // Badge TITIP
            if (item.tipeProduksi == "TITIP") {
              Spacer(Modifier.width(6.dp))
              BadgeBox(text = "TITIP", containerColor = MaterialTheme.colorScheme.tertiary,
                fontSize = 12.sp, tooltip = "Produksi dititipkan ke rekanan (maklon). Bahan keluar memakai Nota Titip, bukan penjualan \u2014 kepemilikannya tetap milik toko.")
            }
            // The weighted spacer takes up the free width, so the edit and action buttons that
            // follow sit against the right edge of the header.
            Spacer(Modifier.weight(1f))
            // EDIT — ubah data SPK langsung dari kartu
            if (item.status == "OPEN" || item.status == "IN_PROGRESS") {
              // Like every action in this card, the click handler comes from a helper that
              // receives the order together with the state pair it targets, here editItem and
              // showForm.
              CustomIconButton(imageVector = Icons.Default.Edit,
                onClick = editItemAction(item, editItem, showForm),
                contentDescription = "Ubah data ${labels.spk}: produk, qty, keterangan, atau rekanan")
              Spacer(Modifier.width(4.dp))
            }
            // For OPEN orders, only TITIP orders get the Bahan button. Materials for those can be
            // filled in before production starts. Mulai and Batal are shown for every OPEN order.
            if (item.status == "OPEN") {
              if (item.tipeProduksi == "TITIP") {
                CustomButton(text = "Bahan", onClick = openBahanPanelAction(openBahanPanel, item),
                  leadingIcon = Icons.Default.Inventory,
                  contentColor = MaterialTheme.colorScheme.primary,
                  tooltipText = "Isi bahan/roll yang akan dititipkan ke rekanan")
                Spacer(Modifier.width(4.dp))
              }
              CustomButton(text = "Mulai", onClick = mulaiAction(item, startItem, showStartDialog),
                leadingIcon = Icons.Default.PlayArrow,
                contentColor = MaterialTheme.colorScheme.tertiary, tooltipText = "Mulai produksi SPK ini")
              Spacer(Modifier.width(4.dp))
              CustomButton(text = "Batal", onClick = batalAction(item, cancelItem, showCancelDialog),
                leadingIcon = Icons.Default.Cancel,
                contentColor = MaterialTheme.colorScheme.error, variant = CustomButtonVariant.Neutral,
                tooltipText = "Batalkan SPK ini")
            } else if (item.status == "IN_PROGRESS") {
              // Once IN_PROGRESS, every order type gets Bahan and Overhead. The overhead handler
              // also receives showAddBahan alongside its own overhead states.
              CustomButton(text = "Bahan", onClick = kelolaBahanAction(openBahanPanel, item),
                leadingIcon = Icons.Default.Inventory,
                contentColor = MaterialTheme.colorScheme.primary,
                tooltipText = "Kelola bahan baku untuk SPK ini")
              Spacer(Modifier.width(4.dp))
              CustomButton(text = "Overhead",
                onClick = kelolaOverheadAction(scope, item, sumberProduksi, overheadItems, editOverheadItem,
                  showAddOverhead, showAddBahan), leadingIcon = Icons.Default.AttachMoney,
                contentColor = MaterialTheme.colorScheme.tertiary,
                tooltipText = "Kelola biaya overhead untuk SPK ini")
              // SPK TITIP diselesaikan lewat aksi titip di bawah
              if (item.tipeProduksi != "TITIP") {
                Spacer(Modifier.width(4.dp))
                // The Selesai handler gets completeItem and showCompleteDialog, so it drives the
                // same completion states for whichever card was clicked.
                CustomButton(text = "Selesai", onClick = selesaiAction(item, completeItem, showCompleteDialog),
                  leadingIcon = Icons.Default.CheckCircle,
                  contentColor = MaterialTheme.colorScheme.secondary, tooltipText = "Tandai SPK ini selesai diproduksi")
              }
              Spacer(Modifier.width(4.dp))
              CustomButton(text = "Batal", onClick = batalAction(item, cancelItem, showCancelDialog),
                leadingIcon = Icons.Default.Cancel,
                contentColor = MaterialTheme.colorScheme.error, variant = CustomButtonVariant.Neutral,
                tooltipText = "Batalkan SPK ini")
            }
          }
          // ── AKSI SPK TITIP ──────────────────────────────────────────
          // KIRIM → TERIMA → BAYAR → TUTUP, plus CETAK nota.
          if (item.tipeProduksi == "TITIP" && item.status != "CANCELLED") {
            // The remaining partner fee is fee minus paid minus claims, floored at zero. For
            // example, fee 1,000,000 with 600,000 paid and a 500,000 claim gives -100,000, which
            // becomes 0. Claims larger than the unpaid part therefore never show as negative dues.
            val sisaJasaRow = (item.feeRekanan - item.jasaDibayar - item.klaimRekanan).coerceAtLeast(0.0)
            // A blank ship date counts the same as null, so the order is treated as not yet sent.
            val sudahKirim = !item.tglKirim.isNullOrBlank()
            val adaHasil = item.qtySelesai > 0
            // This uses a strict less-than, so receiving more than planned also counts as finished
            // for the step choice.
            val belumTuntas = item.qtySelesai < item.qtyRencana
            // KIRIM
            val aksiKirim = SpkLangkah("KIRIM", if (sudahKirim) "Kirim Ulang" else "Kirim ke Rekanan",
              Icons.AutoMirrored.Filled.Send, MaterialTheme.colorScheme.tertiary,
              "Catat nota titip + pindahkan roll ke rekanan. Tombol 'Terima Hasil' muncul setelah nota dicatat \u2014 nota itulah yang mengunci nilai serah & HPP kain.", kirimItemAction(item,
                kirimItem, showKirimDialog))
            // TERIMA
            val aksiTerima = SpkLangkah("TERIMA", if (adaHasil) "Terima Tahap Berikutnya"
            else "Terima Hasil", Icons.Default.Download, MaterialTheme.colorScheme.secondary,
              "Tentukan produk jadi + HPP/pcs, catat utang jasa rekanan. Boleh bertahap \u2014 sisa kain di rekanan dihitung otomatis.", aksiTerimaAction(item,
                terimaItem, showTerimaDialog))
            // BAYAR
            val aksiBayar = SpkLangkah("BAYAR", "Bayar Rekanan", Icons.Default.Payments,
              MaterialTheme.colorScheme.primary,
              if (item.status == "COMPLETED") "Catat pelunasan jasa rekanan \u2014 boleh dibayar bertahap." else "Bayar ke rekanan saat produksi masih berjalan. Pembayaran awal belum masuk HPP \u2014 dikompensasi saat Terima Hasil.", aksiBayarAction(item,
                bayarItem, showBayarDialog))
            // TUTUP
            val aksiTutup = SpkLangkah("TUTUP", "Tutup SPK", Icons.Default.CheckCircle,
              MaterialTheme.colorScheme.outline,
              "Rapikan sisa nilai kain, habiskan roll, dan tandai SPK selesai. Dipakai kalau rekanan berhenti sebelum rencana. Wajib lunas dulu.", aksiTutupAction(item,
                tutupItem, showTutupDialog))
            // CETAK
            val aksiCetak = SpkLangkah("CETAK", "Cetak Nota Titip", Icons.Default.Print,
              MaterialTheme.colorScheme.outline,
              "Cetak Nota Titip / Surat Jalan ke printer POS atau printer faktur.", aksiCetakAction(item,
                cetakItem, showCetakDialog))
            // Satu aksi utama sesuai tahap; aksi lain yang relevan jadi tombol ikon.
            val langkah = when { !sudahKirim -> aksiKirim
              // If COMPLETED was skipped here, a finished order with results below plan would keep
              // offering TERIMA.
              item.status != "COMPLETED" && (!adaHasil || belumTuntas) -> aksiTerima
              item.status != "COMPLETED" && adaHasil && sisaJasaRow > 0 -> aksiBayar
              item.status != "COMPLETED" && adaHasil -> aksiTutup
              sisaJasaRow > 0 -> aksiBayar
              else -> aksiCetak }
            // Secondary steps are collected in the fixed order Kirim, Terima, Bayar, Tutup, Cetak,
            // and the main step is filtered out by id. Bayar is left out only when the order is
            // COMPLETED with nothing owed. Example: sent, IN_PROGRESS, 40 of 100 received, main
            // step TERIMA, so the icons are Kirim, Bayar, Tutup and Cetak. For a COMPLETED, fully
            // paid order, the main step is CETAK and only Kirim remains.
            val aksiLain = listOfNotNull(
              if (sudahKirim) aksiKirim else null,
              if (sudahKirim && item.status != "COMPLETED") aksiTerima else null,
              if (item.status == "COMPLETED" && !(sisaJasaRow > 0)) null else aksiBayar,
              if (adaHasil && item.status != "COMPLETED") aksiTutup else null,
              if (sudahKirim) aksiCetak else null
            ).filter { it.id != langkah.id }
            Spacer(Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
              // The main step is the only labelled button in this row. Its text, icon, colour,
              // tooltip and handler all come from the chosen SpkLangkah.
              CustomButton(text = langkah.text, onClick = langkah.aksi, leadingIcon = langkah.icon,
                contentColor = langkah.color, tooltipText = langkah.tip)
              Spacer(Modifier.weight(1f))
              // Returns or claims need received goods to refer to, so the icon appears only after
              // qtySelesai is above zero.
              if (adaHasil) {
                CustomIconButton(imageVector = Icons.AutoMirrored.Filled.AssignmentReturn,
                  onClick = returItemAction(item, returItem, showReturDialog),
                  contentDescription = "Retur/Klaim: catat barang reject yang ditanggung rekanan \u2014 memotong pelunasan jasa",
                  tooltipText = "Retur/Klaim: catat barang reject yang ditanggung rekanan \u2014 memotong pelunasan jasa",
                  iconTint = MaterialTheme.colorScheme.error)
              }
              // Each secondary step becomes an icon-only button. Its text and tip are joined into
              // the content description and tooltip, so the label stays available to screen
              // readers and on hover.
              aksiLain.forEach { lagi -> CustomIconButton(imageVector = lagi.icon, onClick = lagi.aksi,
                contentDescription = "${lagi.text}: ${lagi.tip}", tooltipText = "${lagi.text}: ${lagi.tip}",
                iconTint = lagi.color) }
            }
          }
          // Baris badge: kode produk, rekanan, nota, tanggal, dan kewajiban jasa.
          HorizontalDivider(Modifier.padding(vertical = 4.dp))
          // The info badges sit in one unscrolled Row with fixed spacing. Every badge that applies
          // is added in sequence.
          Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            BadgeBox(text = item.kodeProduk, containerColor = MaterialTheme.colorScheme.outline,
              fontSize = 12.sp, tooltip = "Kode produk yang dibuat SPK ini.")
            // Nama rekanan di daftar utama: kalau NULL, roll titipan
            // tidak tercatat sedang di tangan siapa
            if (item.tipeProduksi == "TITIP" && !item.rekananId.isNullOrBlank()) {
              // The name map lives only while this branch is in composition. The effect is keyed
              // on Unit, so it loads once each time the badge appears, and every TITIP card with a
              // partner does its own load.
              val rekananMap = remember { mutableStateOf(emptyMap<String, String>()) }
              LaunchedEffect(Unit) { loadRekananNames(rekananMap, sumberProduksi) }
              // Until the names arrive, or if the id is not in the map, the badge falls back to
              // the raw rekananId.
              val rekananNama = rekananMap.value[item.rekananId] ?: item.rekananId
              BadgeBox(text = "Rek: $rekananNama", containerColor = isianTegas(MaterialTheme.colorScheme.tertiary),
                fontSize = 12.sp, tooltip = "Rekanan (pembatik/pewarna) yang mengerjakan titipan ini. Nama ini juga tercatat pada roll yang sedang di sana.")
            } else if (item.tipeProduksi == "TITIP") {
              // A TITIP order with a null or blank rekananId gets a red warning badge in place of
              // the partner name.
              BadgeBox(text = "Rekanan belum diisi", containerColor = isianTegas(MaterialTheme.colorScheme.error),
                fontSize = 12.sp, tooltip = "Belum ada rekanan tujuan. Roll yang dikirim tidak akan tercatat sedang di tangan siapa (Laporan Unit WIP akan menampilkan '-')")
            }
            // The note number badge is shown for TITIP orders only, and only when noNota is
            // non-blank.
            if (item.tipeProduksi == "TITIP" && !item.noNota.isNullOrBlank()) {
              BadgeBox(text = "Nota: ${item.noNota}", containerColor = isianTegas(MaterialTheme.colorScheme.primary),
                fontSize = 12.sp, tooltip = "Nomor Nota Titip / Surat Jalan yang dibawa saat bahan dikirim ke rekanan.")
            }
            // The ship date badge appears for any order type with a non-blank tglKirim. Clicking
            // it passes the order and the shared riwayat states to a handler that also receives
            // riwayatMode. The date, receipt, fee, claim and history badges all share riwayatItem,
            // riwayatMode and showRiwayatDialog.
            if (!item.tglKirim.isNullOrBlank()) {
              Box(modifier = Modifier.clickable(onClick = openRiwayatKirimAction(item, riwayatItem, riwayatMode,
                showRiwayatDialog)).padding(2.dp),
                contentAlignment = Alignment.TopStart) {
                BadgeBox(text = "Kirim: ${item.tglKirim}", containerColor = isianTegas(MaterialTheme.colorScheme.tertiary),
                  fontSize = 12.sp,
                  tooltip = "Klik untuk melihat riwayat pengiriman barang ke rekanan.")
              }
            }
            // The receipt date badge works the same way as the ship badge, but its click uses the
            // receipt-history handler.
            if (!item.tglTerima.isNullOrBlank()) {
              Box(modifier = Modifier.clickable(onClick = openRiwayatTerimaAction(item, riwayatItem, riwayatMode,
                showRiwayatDialog)).padding(2.dp),
                contentAlignment = Alignment.TopStart) {
                BadgeBox(text = "Terima: ${item.tglTerima}", containerColor = isianTegas(MaterialTheme.colorScheme.secondary),
                  fontSize = 12.sp,
                  tooltip = "Klik untuk melihat riwayat penerimaan hasil dari rekanan.")
              }
            }
            // SPK TITIP: badge kewajiban = sisa jasa, bukan total jasa.
            if (item.tipeProduksi == "TITIP" && item.feeRekanan > 0) {
              // This uses the same floored formula as the step row. A zero result, including
              // overpayment or claims that exceed the fee, is shown as Jasa LUNAS in the primary
              // colour. Example: fee 500,000, paid 300,000, claim 0 gives Sisa Jasa 200,000 in
              // red.
              val sisaJasa = (item.feeRekanan - item.jasaDibayar - item.klaimRekanan).coerceAtLeast(0.0)
              Box(modifier = Modifier.clickable(onClick = openRiwayatJasaAction(item, riwayatItem, riwayatMode,
                showRiwayatDialog)).padding(2.dp),
                contentAlignment = Alignment.TopStart) {
                BadgeBox(text = if (sisaJasa > 0) "Sisa Jasa: ${formatCurrency(sisaJasa)}" else "Jasa LUNAS",
                  containerColor = if (sisaJasa > 0) isianTegas(MaterialTheme.colorScheme.error)
                  else isianTegas(MaterialTheme.colorScheme.primary), fontSize = 12.sp,
                  tooltip = "Klik untuk melihat rincian kewajiban: kirim, terima, klaim, bayar.")
              }
            }
            // Badge Klaim
            if (item.tipeProduksi == "TITIP" && item.klaimRekanan > 0) {
              Box(modifier = Modifier.clickable(onClick = openRiwayatKlaimAction(item, riwayatItem, riwayatMode,
                showRiwayatDialog)).padding(2.dp), contentAlignment = Alignment.TopStart) {
                BadgeBox(text = "Klaim: ${formatCurrency(item.klaimRekanan)}", containerColor = isianTegas(MaterialTheme.colorScheme.error),
                  fontSize = 12.sp, tooltip = "Klik untuk melihat riwayat retur/klaim barang reject.")
              }
            }
            // Badge History — diklik = dialog riwayat produksi titip.
            if (item.tipeProduksi == "TITIP") {
              Box(modifier = Modifier.clickable(onClick = openRiwayatHistoryAction(item, riwayatItem, riwayatMode, showRiwayatDialog)).padding(2.dp),
                contentAlignment = Alignment.TopStart) {
                BadgeBox(text = "History", containerColor = isianTegas(MaterialTheme.colorScheme.outline),
                  fontSize = 12.sp, tooltip = "Klik untuk melihat seluruh riwayat produksi titip ini.")
              }
            }
            // Advance payments are shown only while the order is not COMPLETED and something has
            // been paid. After closing, only the fee badge reflects payments.
            if (item.tipeProduksi == "TITIP" && item.status != "COMPLETED" && item.jasaDibayar > 0) {
              BadgeBox(text = "Dibayar: ${formatCurrency(item.jasaDibayar)}",
                containerColor = isianTegas(MaterialTheme.colorScheme.tertiary),
                fontSize = 12.sp, tooltip = "Pembayaran awal yang sudah dibayar ke rekanan sebelum semua hasil diterima. Belum masuk HPP \u2014 baru dikompensasi saat Terima Hasil.")
            }
          }
          // Rencana vs tahap berjalan dibedakan supaya artinya tidak ambigu.
          HorizontalDivider(Modifier.padding(vertical = 4.dp))
          Row(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            BadgeBox(text = "Rencana: ${item.qtyRencana}", containerColor = MaterialTheme.colorScheme.outline,
              fontSize = 12.sp, tooltip = "Jumlah hasil yang direncanakan. Angka ini tidak mengunci apa pun \u2014 hasil nyata boleh lebih atau kurang.")
            // TITIP orders show received against planned, as in "Diterima: 40/100 pcs". Other
            // orders show only the finished count. Both are bold once at least one unit is done.
            BadgeBox(text = if (item.tipeProduksi == "TITIP") "Diterima: ${item.qtySelesai}/${item.qtyRencana} pcs"
            else "Selesai: ${item.qtySelesai}", containerColor = MaterialTheme.colorScheme.secondary,
              fontSize = 12.sp, fontWeight = if (item.qtySelesai > 0) {
                FontWeight.Bold
              } else null, tooltip = if (item.tipeProduksi == "TITIP") "Jumlah yang sudah diterima dari rekanan, dibanding rencana. Penerimaan boleh bertahap."
            else "Jumlah hasil yang sudah selesai dikerjakan.")
            // This badge marks a partial receipt on a TITIP order that is still open. It
            // disappears once the order is COMPLETED.
            if (item.tipeProduksi == "TITIP" && item.qtySelesai > 0 && item.status != "COMPLETED") {
              BadgeBox(text = "Tahap berjalan", containerColor = MaterialTheme.colorScheme.tertiary,
                fontSize = 12.sp, tooltip = "Sudah ada hasil masuk, tapi SPK belum ditutup \u2014 masih boleh Terima Hasil lagi sampai sisa kain di rekanan habis.")
            }
            // The failed count is shown for any order type whenever qtyGagal is positive.
            if (item.qtyGagal > 0) {
              BadgeBox(text = "Gagal: ${item.qtyGagal}", containerColor = MaterialTheme.colorScheme.error,
                fontSize = 12.sp, fontWeight = FontWeight.Bold, tooltip =
                "Jumlah yang gagal/rusak saat produksi sendiri (bukan titip ke rekanan).")
            }
          }
          // Bagian lipat: daftar bahan, biaya overhead, riwayat terima, dan form tambah.
          val tampilRincian = item.status == "IN_PROGRESS" ||
            item.status == "COMPLETED" || (item.tipeProduksi == "TITIP" && item.status == "OPEN")
          if (tampilRincian) {
            // These four states are keyed on noSpk. If a card at this position starts showing a
            // different order, the sections collapse and the lists empty again. Collapse state is
            // per card, unlike the shared form states.
            val bahanExpanded = remember(item.noSpk) { mutableStateOf(false) }
            val bahanItems = remember(item.noSpk) { mutableStateOf(emptyList<ProductionMaterialUseEntity>()) }
            val overheadExpanded = remember(item.noSpk) { mutableStateOf(false) }
            val overheadDisplayItems = remember(item.noSpk) { mutableStateOf(emptyList<OverheadItem>()) }
            Spacer(Modifier.height(6.dp))
            HorizontalDivider(color = garisTegas(MaterialTheme.colorScheme.outlineVariant))
            Spacer(Modifier.height(4.dp))
            // In this file, bahanItems is only written through the toggle handler and
            // bahanListContent. The count next to the header stays hidden while the list is empty.
            Row(modifier = Modifier.fillMaxWidth().clickable(onClick = toggleBahanExpandAction(scope, bahanExpanded,
              bahanItems, item, sumberProduksi)).padding(vertical = 2.dp), horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.CenterVertically) {
              Icon(imageVector = if (bahanExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null, modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
              Spacer(Modifier.width(4.dp))
              Text("Daftar Bahan", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
              if (bahanItems.value.isNotEmpty()) {
                Spacer(Modifier.width(4.dp))
                Text("(${bahanItems.value.size})", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
              }
            }
            // The material list gets the shared serah-editing states and materialItems, so an edit
            // in progress is tracked at screen level, not per card.
            AnimatedVisibility(visible = bahanExpanded.value) {
              bahanListContent(bahanItems = bahanItems, scope = scope, produksi = sumberProduksi, item = item,
                editingSerahKode = editingSerahKode, editingSerahValue = editingSerahValue,
                snackbarHostState = snackbarHostState, materialItems = materialItems, toastLevel = toastLevel)
            }
            Row(modifier = Modifier.fillMaxWidth().clickable(onClick =
              toggleOverheadExpandAction(scope, overheadExpanded, overheadDisplayItems, item,
              sumberProduksi)).padding(vertical = 2.dp), horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.CenterVertically) {
              Icon(imageVector = if (overheadExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null, modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant)
              Spacer(Modifier.width(4.dp))
              Text("Biaya Overhead", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
              if (overheadDisplayItems.value.isNotEmpty()) {
                Spacer(Modifier.width(4.dp))
                // Each overhead cost is stored as text. Dots are removed as thousands separators
                // before parsing, so "1.250.000" adds 1,250,000. A value that still fails to
                // parse, such as one with a decimal comma, adds 0.
                val totalOvh = overheadDisplayItems.value.sumOf { it.biaya.replace(".", "").toDoubleOrNull() ?: 0.0 }
                Text("(${overheadDisplayItems.value.size}" +
                  " - ${formatCurrency(totalOvh)})", color = MaterialTheme.colorScheme.onSurfaceVariant,
                  fontSize = 11.sp)
              }
            }
            // The overhead section shows overheadDisplayItems, which is separate from the shared
            // overheadItems used by the add-overhead form below.
            AnimatedVisibility(visible =
              overheadExpanded.value) { overheadListContent(overheadDisplayItems = overheadDisplayItems) }
            // Riwayat hasil diterima bertahap — tersembunyi sampai ada hasil.
            if (item.tipeProduksi == "TITIP" && item.qtySelesai > 0) {
              val riwayatExpanded = remember(item.noSpk) { mutableStateOf(false) }
              val riwayatHasil = remember(item.noSpk) { mutableStateOf(emptyList<ProductionResultEntity>()) }
              // The effect is keyed on qtySelesai and noSpk, so each new receipt that raises
              // qtySelesai reloads the rows. The rows are fetched by item.id, not by noSpk.
              LaunchedEffect(item.qtySelesai, item.noSpk) {
                // reload saat ada penerimaan baru
                val rows = sumberProduksi.getProductionResultsByOrder(item.id)
                riwayatHasil.value = rows
              }
              // Unlike materials and overhead, toggling only flips riwayatExpanded. The rows are
              // already loaded by the effect above.
              Row(modifier = Modifier.fillMaxWidth().clickable(onClick = toggleRiwayatExpandAction(riwayatExpanded))
                .padding(vertical = 2.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = if (riwayatExpanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                  contentDescription = null, modifier = Modifier.size(18.dp),
                  tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(4.dp))
                Text("Riwayat Terima", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                if (riwayatHasil.value.isNotEmpty()) {
                  Spacer(Modifier.width(4.dp))
                  Text("(${riwayatHasil.value.size} tahap)", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp)
                }
              }
              AnimatedVisibility(visible = riwayatExpanded.value) {
                riwayatListContent(riwayatHasil = riwayatHasil)
              }
            }
            // showAddBahan and editMaterialItem are shared by all cards. Comparing noSpk makes
            // sure only the card being edited opens the form. If the noSpk check were removed,
            // every visible card would show the same form.
            AnimatedVisibility(visible = showAddBahan.value && editMaterialItem.value?.noSpk == item.noSpk) {
              // The form gets every shared add-material field, from the chosen item code and unit
              // to the batch, variant and pending-add callback. Those values carry over between
              // cards until something resets them.
              bahanFormContent(item = item, scope = scope, produksi = sumberProduksi, spkRepo = spkRepo,
                materialItems = materialItems, addMatKode = addMatKode, addMatNamaBarang = addMatNamaBarang,
                showCariBahan = showCariBahan, addMatUnitList = addMatUnitList,
                addMatSatuanBarang = addMatSatuanBarang, addMatHargaSerah = addMatHargaSerah, focusQty = focusQty,
                addMatQty = addMatQty, addMatSelectedUnit = addMatSelectedUnit,
                addMatHasBatchStock = addMatHasBatchStock, addMatNoBatch = addMatNoBatch,
                addMatVarianList = addMatVarianList, addMatVarianLabel = addMatVarianLabel,
                showMatVarian = showMatVarian, showMatUnitSheet = showMatUnitSheet,
                addMatUnitTotal = addMatUnitTotal, addMatUnitNonTersedia = addMatUnitNonTersedia,
                addMatTambahBlock = addMatTambahBlock, snackbarHostState = snackbarHostState,
                editMaterialItem = editMaterialItem, addMatVarianId = addMatVarianId, kodeProduksi = kodeProduksi,
                toastLevel = toastLevel)
            }
            // This uses the same single-card check as the material form, with showAddOverhead and
            // editOverheadItem. The form also receives loadData, so it can reload the screen's
            // data after saving.
            AnimatedVisibility(visible = showAddOverhead.value && editOverheadItem.value?.noSpk == item.noSpk) {
              overheadFormContent(item = item, overheadItems = overheadItems, lastAddedOverhead = lastAddedOverhead,
                scope = scope, overheadDao = overheadDao, spkRepo = spkRepo, loadData = loadData,
                snackbarHostState = snackbarHostState, editOverheadItem = editOverheadItem,
                showAddOverhead = showAddOverhead, toastLevel = toastLevel)
            }
          }
        }
    }
}
