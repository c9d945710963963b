package snr.keikopos.feature.produksi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionPaymentEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.db.entities.ProductionReturnEntity
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.DokumenTitip
import snr.keikopos.util.DateTimeUtils

// Dialog isian langkah SPK. Tiap dialog hanya mengumpulkan isian; layar SPK menjalankan aksinya.

private val ANGKA = KeyboardOptions(keyboardType = KeyboardType.Number)

/**
 * A number field with a numeric keyboard; the value stays a string until the dialog converts it.
 */
@Composable
private fun Angka(label: String, nilai: String, ubah: (String) -> Unit) =
    CustomInput(nilai, ubah, label, Modifier.fillMaxWidth(), keyboardOptions = ANGKA)

/**
 * The whole row toggles by negating nilai, while the checkbox passes its own new value, so a tap
 * on either flips the value once.
 */
@Composable
private fun Centang(label: String, nilai: Boolean, ubah: (Boolean) -> Unit) =
    Row(Modifier.clickable { ubah(!nilai) }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(nilai, ubah); Text(label)
    }

/** Kirim bahan SPK titip: tanggal kirim dan nomor nota titip. */
@Composable
internal fun SpkKirimDialog(spk: ProductionOrderEntity, onDismiss: () -> Unit, onSimpan: (tgl: String, noNota: String) -> Unit) {
    // The send date defaults to today as a DateTimeUtils date string.
    var tgl by remember { mutableStateOf(DateTimeUtils.getCurrentDateString()) }
    // The note is prefilled with any note already on the SPK.
    var nota by remember { mutableStateOf(spk.noNota.orEmpty()) }
    // Confirm passes the raw strings unchecked, so an empty note reaches onSimpan as "".
    CustomDialog("Kirim ke Rekanan — ${spk.noSpk}", "Bahan/roll yang belum dikirim keluar dari stok dan tercatat di rekanan.",
        onConfirm = { onSimpan(tgl, nota) }, onDismiss = onDismiss, confirmText = "Kirim") {
        CustomDateInput(tgl, { tgl = it }, "Tanggal kirim", Modifier.fillMaxWidth())
        CustomInput(nota, { nota = it }, "No. Nota Titip", Modifier.fillMaxWidth())
    }
}

/** Hasil SPK sendiri: qty jadi dan gagal per produk. */
@Composable
internal fun SpkSelesaiDialog(
    spk: ProductionOrderEntity, items: List<SPKScreenResultItem>, onUbah: (List<SPKScreenResultItem>) -> Unit,
    onDismiss: () -> Unit, onSimpan: () -> Unit,
) {
    // The dialog holds no state of its own: every edit sends a new list through onUbah, so the
    // caller must store it and pass it back as items for the change to show.
    CustomDialog("Hasil ${spk.noSpk}", "Barang jadi masuk stok dengan HPP = (bahan + overhead + biaya produksi) / qty jadi.",
        onConfirm = onSimpan, onDismiss = onDismiss, confirmText = "Selesai") {
        items.forEachIndexed { i, r ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each field copies only row i and leaves the others as they were; quantities stay
                // text here.
                CustomInput(r.kodeProduk, { v -> onUbah(items.mapIndexed { j, x -> if (j == i) x.copy(kodeProduk = v) else x }) }, "Kode produk", Modifier.weight(1.4f))
                CustomInput(r.qtySelesai, { v -> onUbah(items.mapIndexed { j, x -> if (j == i) x.copy(qtySelesai = v) else x }) }, "Qty jadi", Modifier.weight(1f), keyboardOptions = ANGKA)
                CustomInput(r.qtyGagal, { v -> onUbah(items.mapIndexed { j, x -> if (j == i) x.copy(qtyGagal = v) else x }) }, "Gagal", Modifier.weight(1f), keyboardOptions = ANGKA)
            }
        }
    }
}

/** Terima hasil titip satu tahap; HPP kain & nilai serah tahap dihitung dari sisa di rekanan. */
@Composable
internal fun SpkTerimaDialog(spk: ProductionOrderEntity, rekanan: String?, onDismiss: () -> Unit, onSimpan: (tgl: String, TitipTerimaResult) -> Unit) {
    // Computed once per SPK number and not refreshed while the dialog is open.
    val sisa = remember(spk.noSpk) { hitungSisaTutupSpk(spk) }
    // The stage number is the count of results already recorded plus one, e.g. two earlier
    // receipts make this stage 3.
    val tahap = remember(spk.noSpk) { DatabaseHelper.database.productionResultDao().selectByNoSpk(spk.noSpk).size + 1 }
    var tgl by remember { mutableStateOf(DateTimeUtils.getCurrentDateString()) }
    // The finished-product code defaults to the SPK's product.
    var kode by remember { mutableStateOf(spk.kodeProduk) }
    var qty by remember { mutableStateOf("") }
    var gagal by remember { mutableStateOf("") }
    var harga by remember { mutableStateOf("") }
    var jasa by remember { mutableStateOf("") }
    var kirim by remember { mutableStateOf("") }
    var admin by remember { mutableStateOf("") }
    var tutup by remember { mutableStateOf(false) }
    val q = toDoubleLocale(qty)
    // The remaining quantity is planned minus finished, raised to at least q so the share below
    // never exceeds 1. Example: plan 100, done 70, q 40 gives 40.
    val sisaQty = (spk.qtyRencana - spk.qtySelesai).coerceAtLeast(q)
    // The share of the remaining kain HPP and hand-over value charged to this stage. Example: plan
    // 100, done 70, q 15 gives 15/30 = 0.5, so a remaining HPP of 600000 puts 300000 on this
    // stage. The closing stage, or nothing left, takes everything (1.0); q 0 with work still left
    // takes nothing.
    val porsi = if (tutup || sisaQty <= 0) 1.0 else q / sisaQty
    // TitipTerimaResult is built positionally, so the order must follow its parameters; the last
    // two are the prorated hand-over value and kain HPP.
    CustomDialog("Terima Hasil Tahap $tahap — ${spk.noSpk}", "Rekanan: ${rekanan ?: "-"}",
        onConfirm = {
            onSimpan(tgl, TitipTerimaResult(kode, q, toDoubleLocale(gagal), toDoubleLocale(harga), toDoubleLocale(jasa),
                toDoubleLocale(kirim), toDoubleLocale(admin), tahap, tutup, sisa.sisaNilaiSerah * porsi, sisa.sisaHppKain * porsi))
        }, onDismiss = onDismiss, confirmText = "Terima") {
        CustomDateInput(tgl, { tgl = it }, "Tanggal terima", Modifier.fillMaxWidth())
        CustomInput(kode, { kode = it }, "Kode produk jadi", Modifier.fillMaxWidth())
        Angka("Qty diterima", qty) { qty = it }
        Angka("Qty gagal", gagal) { gagal = it }
        Angka("Harga kesepakatan / pcs", harga) { harga = it }
        Angka("Upah jasa", jasa) { jasa = it }
        Angka("Ongkos kirim", kirim) { kirim = it }
        Angka("Biaya admin", admin) { admin = it }
        // Ticking closes the SPK and forces the share to 1, so this stage absorbs all remaining
        // cost.
        Centang("Tahap penutup (SPK ditutup)", tutup) { tutup = it }
        // The preview uses the same share as the confirm action, so the amounts shown are the ones
        // passed on.
        Text("HPP kain tahap ini: ${formatCurrency(sisa.sisaHppKain * porsi)} • nilai serah: ${formatCurrency(sisa.sisaNilaiSerah * porsi)}",
            style = MaterialTheme.typography.bodySmall)
    }
}

/** Bayar jasa rekanan: jenis, jumlah, akun kas/bank dan PPh 23 yang dipotong. */
@Composable
internal fun SpkBayarDialog(spk: ProductionOrderEntity, onDismiss: () -> Unit, onSimpan: (BayarRekananResult) -> Unit) {
    // The service still owed is fee minus payments minus claims, floored at zero. Example: 1000000
    // − 400000 − 100000 gives 500000.
    val sisaJasa = (spk.feeRekanan - spk.jasaDibayar - spk.klaimRekanan).coerceAtLeast(0.0)
    var akun by remember { mutableStateOf<List<AkunEntity>>(emptyList()) }
    // Accounts load once on entry; the account dropdown is empty until then.
    LaunchedEffect(Unit) { akun = OverheadCostUseCase.loadAllAccountsUseCase() }
    var tgl by remember { mutableStateOf(DateTimeUtils.getCurrentDateString()) }
    // Defaults to CICILAN once some output is finished, otherwise DP.
    var jenis by remember { mutableStateOf(if (spk.qtySelesai > 0) "CICILAN" else "DP") }
    // Prefills only the whole part of the amount owed (500000.75 becomes "500000"); when nothing
    // is owed the field stays blank.
    var jumlah by remember { mutableStateOf(if (sisaJasa > 0) sisaJasa.toLong().toString() else "") }
    // Starts on a fixed account code; the user can choose another from the loaded list.
    var kodeAkun by remember { mutableStateOf("1111011001") }
    var noRef by remember { mutableStateOf("") }
    var ket by remember { mutableStateOf("") }
    var pph by remember { mutableStateOf("") }
    CustomDialog("Bayar Rekanan — ${spk.noSpk}", "Sisa jasa: ${formatCurrency(sisaJasa)}",
        onConfirm = { onSimpan(BayarRekananResult(tgl, toDoubleLocale(jumlah), kodeAkun, noRef, ket, toDoubleLocale(pph), jenis = jenis)) },
        onDismiss = onDismiss, confirmText = "Bayar") {
        CustomDateInput(tgl, { tgl = it }, "Tanggal", Modifier.fillMaxWidth())
        // Payment type is limited to these three values.
        CustomExposedDropdown(jenis, "Jenis", listOf("DP", "CICILAN", "PELUNASAN"), { jenis = it }, Modifier.fillMaxWidth())
        Angka("Jumlah", jumlah) { jumlah = it }
        // Options are labelled "code name", while the stored value is only the account code
        // through optionValues.
        CustomExposedDropdown(kodeAkun, "Dibayar dari akun", akun.map { "${it.kodeAkun} ${it.nama}" }, { kodeAkun = it },
            Modifier.fillMaxWidth(), optionValues = akun.map { it.kodeAkun })
        Angka("PPh 23 dipotong", pph) { pph = it }
        CustomInput(noRef, { noRef = it }, "No. referensi", Modifier.fillMaxWidth())
        CustomInput(ket, { ket = it }, "Keterangan", Modifier.fillMaxWidth())
    }
}

/** Tutup SPK titip: tampilkan sisa kain dan nilai serah yang akan dirapikan. */
@Composable
internal fun SpkTutupDialog(spk: ProductionOrderEntity, onDismiss: () -> Unit, onTutup: () -> Unit) {
    // Uses the same helper as the receive dialog, computed once per SPK.
    val sisa = remember(spk.noSpk) { hitungSisaTutupSpk(spk) }
    // The dialog only shows a message: it collects no input, and onTutup receives no argument.
    CustomDialog("Tutup ${spk.noSpk}?",
        "Diterima ${sisa.qtyDiterima} pcs. Sisa HPP kain ${formatCurrency(sisa.sisaHppKain)} dibebankan ke barang jadi; " +
            "sisa nilai serah ${formatCurrency(sisa.sisaNilaiSerah)} mengurangi fee rekanan (${formatCurrency(sisa.totalFee)}).",
        onConfirm = onTutup, onDismiss = onDismiss, confirmText = "Tutup SPK", type = DialogType.WARNING)
}

/** Retur/klaim barang reject ke rekanan. */
@Composable
internal fun SpkReturDialog(spk: ProductionOrderEntity, onDismiss: () -> Unit, onSimpan: (ReturRekananResult) -> Unit) {
    // The per-piece base is taken from the last result in the DAO's list for this SPK.
    val akhir = remember(spk.noSpk) { DatabaseHelper.database.productionResultDao().selectByNoSpk(spk.noSpk).lastOrNull() }
    // Kain HPP per piece is that result's feeKainRekanan divided by its qty, e.g. 300000 / 60 =
    // 5000. A zero qty or no result at all gives 0, which avoids dividing by zero.
    val hppKainPcs = akhir?.let { if (it.qty > 0) it.feeKainRekanan / it.qty else 0.0 } ?: 0.0
    // The service fee per piece follows the same rule using feeRekanan.
    val feePcs = akhir?.let { if (it.qty > 0) it.feeRekanan / it.qty else 0.0 } ?: 0.0
    var tgl by remember { mutableStateOf(DateTimeUtils.getCurrentDateString()) }
    var qty by remember { mutableStateOf("") }
    var klaim by remember { mutableStateOf("") }
    var sebab by remember { mutableStateOf("") }
    var ket by remember { mutableStateOf("") }
    CustomDialog("Retur/Klaim — ${spk.noSpk}", "HPP kain/pcs ${formatCurrency(hppKainPcs)} • jasa/pcs ${formatCurrency(feePcs)}",
        onConfirm = { onSimpan(ReturRekananResult(tgl, toDoubleLocale(qty), toDoubleLocale(klaim), hppKainPcs, feePcs, sebab, ket)) },
        onDismiss = onDismiss, confirmText = "Simpan") {
        CustomDateInput(tgl, { tgl = it }, "Tanggal", Modifier.fillMaxWidth())
        Angka("Qty reject", qty) { qty = it }
        Angka("Nilai klaim", klaim) { klaim = it }
        CustomInput(sebab, { sebab = it }, "Sebab", Modifier.fillMaxWidth())
        CustomInput(ket, { ket = it }, "Keterangan", Modifier.fillMaxWidth())
    }
}

/** Cetak nota titip / surat jalan: dokumen, printer, catatan kaki. */
@Composable
internal fun SpkCetakDialog(
    spk: ProductionOrderEntity, printer: List<String>, onDismiss: () -> Unit,
    onCetak: (dokumen: DokumenTitip, printer: String?, footer: String) -> Unit,
) {
    // The document type defaults to NOTA_TITIP.
    var dokumen by remember { mutableStateOf(DokumenTitip.NOTA_TITIP) }
    var pilih by remember { mutableStateOf("") }
    var footer by remember { mutableStateOf("") }
    // A blank printer choice is passed as null, which the field label presents as using the
    // configured printer.
    CustomDialog("Cetak — ${spk.noSpk}", onConfirm = { onCetak(dokumen, pilih.ifBlank { null }, footer) }, onDismiss = onDismiss, confirmText = "Cetak") {
        // Options are shown by judul but stored as the enum name, so valueOf maps the chosen value
        // straight back to the entry.
        CustomExposedDropdown(dokumen.name, "Dokumen", DokumenTitip.entries.map { it.judul }, { dokumen = DokumenTitip.valueOf(it) },
            Modifier.fillMaxWidth(), optionValues = DokumenTitip.entries.map { it.name })
        // The printer names come from the caller.
        CustomExposedDropdown(pilih, "Printer (kosong = pengaturan)", printer, { pilih = it }, Modifier.fillMaxWidth())
        CustomInput(footer, { footer = it }, "Catatan kaki", Modifier.fillMaxWidth())
    }
}

/** Riwayat SPK titip menurut [mode]: KIRIM, TERIMA, SISA_JASA, KLAIM atau SEMUA. */
@Composable
internal fun SpkRiwayatDialog(spk: ProductionOrderEntity, mode: String, onDismiss: () -> Unit) {
    val db = DatabaseHelper.database
    // Materials, payments and returns are read once per SPK number.
    val bahan = remember(spk.noSpk) { db.productionMaterialUseDao().selectByNoSpk(spk.noSpk) }
    // Results start empty and are filled asynchronously by loadRiwayatHasil; the state is keyed by
    // SPK number, so a different SPK starts from an empty list.
    val hasil = remember(spk.noSpk) { mutableStateOf<List<ProductionResultEntity>>(emptyList()) }
    LaunchedEffect(spk.noSpk) { loadRiwayatHasil(spk, DatabaseHelper.sumberDataProduksi, hasil) }
    val bayar: List<ProductionPaymentEntity> = remember(spk.noSpk) { db.productionPaymentDao().selectByNoSpk(spk.noSpk) }
    val retur: List<ProductionReturnEntity> = remember(spk.noSpk) { db.productionReturnDao().selectByNoSpk(spk.noSpk) }
    // SEMUA shows every section; any mode outside the documented values shows none.
    val semua = mode == "SEMUA"
    CustomDialog("Riwayat ${spk.noSpk}", onDismiss = onDismiss, dismissText = "Tutup", buttonCount = 1) {
        // A helper that draws one line of small text for each history entry.
        val baris = @Composable { t: String -> Text(t, Modifier.padding(vertical = 1.dp), style = MaterialTheme.typography.bodySmall) }
        if (semua || mode == "KIRIM") {
            baris("Kirim ${spk.tglKirim.orEmpty()} • nota ${spk.noNota.orEmpty()}")
            // Shows qtyDikirim when it is positive, otherwise the planned qty.
            bahan.forEach { baris("  ${it.kodeBahan} x${if (it.qtyDikirim > 0) it.qtyDikirim else it.qty} @${formatCurrency(it.hargaSerah)}") }
        }
        // Receipts appear under TERIMA and SISA_JASA, since the remaining-fee view lists results,
        // claims and payments together.
        if (semua || mode == "TERIMA" || mode == "SISA_JASA") hasil.value.forEach {
            baris("Terima ${it.tanggalProduksi.orEmpty()} • ${it.kodeProduk} x${it.qty} • jasa ${formatCurrency(it.feeRekanan)}")
        }
        if (semua || mode == "KLAIM" || mode == "SISA_JASA") retur.forEach {
            baris("Klaim ${it.tanggal} • ${it.noRetur} • ${it.qty} pcs • ${formatCurrency(it.hargaKlaim)}")
        }
        if (semua || mode == "SISA_JASA") {
            bayar.forEach { baris("Bayar ${it.tanggal} • ${it.jenis.orEmpty()} • ${formatCurrency(it.jumlah)}") }
            // Uses the same remaining-fee formula as SpkBayarDialog, floored at zero.
            baris("Sisa jasa: ${formatCurrency((spk.feeRekanan - spk.jasaDibayar - spk.klaimRekanan).coerceAtLeast(0.0))}")
        }
    }
}

/** Cari barang (produk SPK atau bahan) menurut kode/nama. */
@Composable
internal fun SpkCariBarangDialog(judul: String, onDismiss: () -> Unit, onPilih: (kode: String) -> Unit) {
    var kata by remember { mutableStateOf("") }
    // Keyed by the search text, so every keystroke runs a new query for the first page of 50 items
    // at offset 0.
    val hasil = remember(kata) { DatabaseHelper.database.barangDao().selectFilteredPaged(kata, 50, 0) }
    CustomDialog(judul, onDismiss = onDismiss, dismissText = "Tutup", buttonCount = 1) {
        CustomInput(kata, { kata = it }, "Kode / nama", Modifier.fillMaxWidth(), isSearchBar = true, leadingIcon = lambda780315315)
        // Tapping a row passes its code to onPilih; the dialog does not close itself.
        hasil.forEach { b ->
            Text("${b.kode} • ${b.nama} • stok ${b.stok}",
                Modifier.fillMaxWidth().clickable { onPilih(b.kode) }.padding(vertical = 6.dp))
        }
    }
}

/** Pilih satu baris dari [pilihan]; [onPilih] menerima urutannya. */
@Composable
internal fun SpkPilihDialog(judul: String, pilihan: List<String>, onDismiss: () -> Unit, onPilih: (Int) -> Unit) {
    CustomDialog(judul, onDismiss = onDismiss, dismissText = "Tutup", buttonCount = 1) {
        // onPilih gets the index rather than the text, so the caller maps it back to its own list.
        pilihan.forEachIndexed { i, t -> Text(t, Modifier.fillMaxWidth().clickable { onPilih(i) }.padding(vertical = 6.dp)) }
    }
}
