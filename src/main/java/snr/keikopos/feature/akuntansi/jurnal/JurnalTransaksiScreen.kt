/*
 * Runs the manual general journal screen, with a bounded form for the header and the double-entry
 * lines above a searchable history of saved journals. All editing goes through a
 * JurnalUmumViewModel created once per screen, which holds the form fields, lines, totals and
 * history; the screen only forwards edits and button clicks to it. Focus for new lines works
 * through a shared map from "row:column" keys to FocusRequesters that each line registers,
 * together with a pending row and column target that every line watches. Screen-level state set
 * from the history rows drives the delete confirmation and the detail dialog.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.feature.akuntansi.IsianAngka
import snr.keikopos.feature.akuntansi.KonfirmasiHapus
import snr.keikopos.feature.akuntansi.LayarAkuntansi
import snr.keikopos.feature.akuntansi.PilihAkun
import snr.keikopos.feature.akuntansi.rememberPesanLayar
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency

/** Penanda fokus sel [kolom] baris [index] di [fokusSel] (didaftarkan saat baris tampil). */
internal fun selFokus(fokusSel: Map<String, FocusRequester>, index: Int, kolom: KolomJurnal): FocusRequester =
    fokusSel.getValue("$index:${kolom.name}")

/** Jurnal Umum dari menu bertab: kembali menutup tab. */
@Composable
fun JurnalUmumScreen(onBack: () -> Unit = { DocTabs.closeActive() }) = JurnalTransaksiScreen(onBack)

/** Jurnal Umum: isian jurnal manual (double-entry) dan riwayatnya. */
@Composable
fun JurnalTransaksiScreen(onBack: () -> Unit) {
    // This message helper is handed to the view model, so the view model's save and delete results
    // appear in this screen's snackbar.
    val pesan = rememberPesanLayar()
    val sesi = LocalSessionManager.current
    // remember without keys builds the view model and calls muat once. A missing user id is passed
    // as an empty string.
    val vm = remember { JurnalUmumViewModel(sesi.userId.orEmpty(), pesan).also { it.muat() } }
    // The account list is read from the database once, on first composition, and is not refreshed
    // while the screen stays open.
    val akun = remember { DatabaseHelper.database.akunDao().selectAllList() }
    // This is a plain HashMap, not state, so filling it from the lines never triggers
    // recomposition. Keys have the form "index:COLUMN", for example "2:DEBET".
    val fokusSel = remember { HashMap<String, FocusRequester>() }
    // Holds the row and column that should get focus next; it is null when nothing is pending.
    val fokusTertunda = remember { mutableStateOf<Pair<Int, KolomJurnal>?>(null) }
    var cari by remember { mutableStateOf("") }
    // This and the flag below must both be set for the delete confirmation to show.
    val jurnalToDeleteHead = remember { mutableStateOf<JurnalHeadEntity?>(null) }
    val showDeleteJurnalConfirm = remember { mutableStateOf(false) }
    // This is non-null while the detail dialog is open.
    var detail by remember { mutableStateOf<JurnalHeadEntity?>(null) }

    // gulir is off because the history below is a LazyColumn, which needs a bounded height.
    LayarAkuntansi("Jurnal Umum", onBack, pesan, gulir = false) {
        CommonSurfaceCard {
            // The form scrolls on its own within at most 420 dp, which leaves the remaining height
            // to the history list.
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                    CustomDateInput(vm.tanggal, { vm.tanggal = it }, "Tanggal", Modifier.weight(1f))
                    CustomInput(vm.keterangan, { vm.keterangan = it }, "Keterangan", Modifier.weight(3f))
                }
                // Each line gets its index, which it uses for its focus keys and to address its
                // updates in the view model.
                vm.baris.forEachIndexed { i, b -> BarisIsian(i, b, akun, vm, fokusSel, fokusTertunda) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                // Selisih is debit minus credit, so a balanced journal shows zero. For example,
                // debit 500 and credit 300 show 200.
                Text("${vm.jurnalNo ?: "Jurnal baru"}   Debet ${formatCurrency(vm.totalDebet)}   Kredit ${formatCurrency(vm.totalKredit)}" +
                    "   Selisih ${formatCurrency(vm.totalDebet - vm.totalKredit)}", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                // tambahBaris returns the new row's index. It is paired with the account column,
                // so focus moves to the new line's account picker.
                CustomButton("TAMBAH BARIS", onClick = { fokusTertunda.value = vm.tambahBaris() to KolomJurnal.KODE },
                    variant = CustomButtonVariant.Secondary)
                // Hands the reset of the form to the view model.
                CustomButton("BARU", onClick = { vm.baru() }, variant = CustomButtonVariant.Neutral)
                // Saving and its checks happen in the view model, and the outcome is reported
                // through the shared message helper.
                CustomButton("SIMPAN", onClick = { vm.simpan() })
            }
        }
        // The search applies only to the history list below, not to the form.
        CustomInput(cari, { cari = it }, "Cari jurnal", leadingIcon = ComposableSingletonsJurnalTransaksiScreenKt.searchIcon)
        // Filters the history by journal number or description, ignoring case; a blank search
        // shows every journal.
        val items = vm.riwayat.filter { cari.isBlank() || it.jurnalNo.contains(cari, true) || it.keterangan.orEmpty().contains(cari, true) }
        val isiRiwayat = JurnalHistoryItemContent(items, { detail = it }, vm, jurnalToDeleteHead, showDeleteJurnalConfirm)
        // weight(1f) gives the list whatever height the column has left after the form and the
        // search field.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Items are keyed by jurnalNo, so journal numbers must be unique among the filtered
            // items; LazyColumn rejects duplicate keys.
            items(
                count = items.size,
                key = JurnalHistoryKeyLambda({ it.jurnalNo }, items),
                contentType = JurnalHistoryContentTypeLambda(JurnalHistoryNullKey, items),
            ) { i -> isiRiwayat(this, i) }
        }
    }
    // The dialog shows the journal number only while the confirm flag is set. Both the confirm and
    // cancel paths clear the two states, so the dialog closes either way.
    KonfirmasiHapus(jurnalToDeleteHead.value?.jurnalNo?.takeIf { showDeleteJurnalConfirm.value }, onYa = {
        jurnalToDeleteHead.value?.let { vm.hapus(it) }
        showDeleteJurnalConfirm.value = false; jurnalToDeleteHead.value = null
    }, onBatal = { showDeleteJurnalConfirm.value = false; jurnalToDeleteHead.value = null })
    // The dialog title joins the journal number with the date part of its date-time, and its
    // message is the journal description.
    detail?.let { h ->
        CustomDialog(title = "${h.jurnalNo} · ${h.tanggal.take(10)}", message = h.keterangan, onConfirm = { detail = null },
            confirmText = "TUTUP", buttonCount = 1, onDismiss = { detail = null }) {
            // The view model's detail lines for this head are fetched each time the dialog
            // recomposes.
            vm.details(h).forEach { d ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A missing account name shows as empty text after the code.
                    Text("${d.kodeAkun} ${d.namaAkun.orEmpty()}", Modifier.weight(2f))
                    Text(formatCurrency(d.debet), Modifier.weight(1f))
                    Text(formatCurrency(d.kredit), Modifier.weight(1f))
                }
            }
        }
    }
}

/** Satu baris isian: akun, debet, kredit, keterangan; fokus pindah ke sini bila [fokusTertunda] menunjuknya. */
@Composable
private fun BarisIsian(
    index: Int, b: BarisJurnalUmum, akun: List<AkunEntity>, vm: JurnalUmumViewModel,
    fokusSel: HashMap<String, FocusRequester>, fokusTertunda: MutableState<Pair<Int, KolomJurnal>?>,
) {
    // remember(index) creates one FocusRequester per column for this row. As a side effect it
    // registers each one under "index:COLUMN" in the shared map, which is what lets selFokus find
    // them.
    val sel = remember(index) { KolomJurnal.entries.associateWith { k -> FocusRequester().also { fokusSel["$index:${k.name}"] = it } } }
    // Relaunched in every line whenever the pending target changes. Each line passes its own
    // index, the target and the map to focusDelayed.
    LaunchedEffect(fokusTertunda.value) { focusDelayed(index, fokusTertunda, fokusSel) }
    Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
        // Every edit sends a copy of this row with one field changed, which replaces the row at
        // index in the view model.
        PilihAkun("Akun", b.kodeAkun, akun, { vm.ubahBaris(index, b.copy(kodeAkun = it)) }, Modifier.weight(3f), sel.getValue(KolomJurnal.KODE))
        IsianAngka("Debet", b.debet, { vm.ubahBaris(index, b.copy(debet = it)) }, Modifier.weight(1.5f), sel.getValue(KolomJurnal.DEBET))
        IsianAngka("Kredit", b.kredit, { vm.ubahBaris(index, b.copy(kredit = it)) }, Modifier.weight(1.5f), sel.getValue(KolomJurnal.KREDIT))
        CustomInput(b.keterangan, { vm.ubahBaris(index, b.copy(keterangan = it)) }, "Keterangan", Modifier.weight(2f),
            focusRequester = sel.getValue(KolomJurnal.KET))
        // Removes this line from the view model by its index.
        CustomIconButton(Icons.Default.Close, { vm.hapusBaris(index) }, contentDescription = "Hapus baris", tooltip = "Hapus baris")
    }
}
