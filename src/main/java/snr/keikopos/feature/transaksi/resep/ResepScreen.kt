/*
 * Runs the prescription screen as one composable with two modes chosen by form: null shows the
 * searchable list, and non-null shows the edit form for that prescription. The medicine rows live
 * in their own MutableState, so applyAturanPakai can be handed the state and a row index and fill
 * that row after it finishes. The list is read on entry and reread through muat after every save
 * and delete. Deleting only marks the row with isDeleted = 1 through upsert.
 * ResepFullScreenBinding wraps the screen for the navigator.
 */
package snr.keikopos.feature.transaksi.resep

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import java.time.LocalDate
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ResepEntity
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.models.v_BarangModel

/**
 * Resep dokter: daftar resep (cari, buka, hapus) dan form resep dengan identitas pasien/dokter seperti
 * isian SIPNAP di layar jual, serta obat beserta signaturanya (diisi otomatis dari aturan pakai barang).
 */
@Composable
fun ResepScreen(onBack: () -> Unit = {}) {
    val db = DatabaseHelper.database
    val scope = rememberCoroutineScope()
    var daftar by remember { mutableStateOf<List<ResepEntity>>(emptyList()) }
    var cari by remember { mutableStateOf("") }
    var form by remember { mutableStateOf<ResepEntity?>(null) }
    // Kept as a state object rather than a delegated var, because applyAturanPakai receives this
    // state itself and writes to it later.
    val items = remember { mutableStateOf<List<ResepItemUi>>(emptyList()) }
    var barangs by remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    var cariObat by remember { mutableStateOf("") }
    var pesan by remember { mutableStateOf<String?>(null) }
    var hapus by remember { mutableStateOf<ResepEntity?>(null) }
    // Rereads the whole list. It is called on entry, after a save and after a delete, so daftar
    // follows the database.
    val muat = { daftar = db.resepDao().selectAll() }
    // Runs once when the screen enters composition and loads the prescriptions and the item
    // catalogue used by the medicine search.
    LaunchedEffect(Unit) { muat(); barangs = db.barangDao().selectAllVBarang() }

    Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CommonTopAppBar("Resep", onBack = onBack)
        pesan?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // Copied into a local so the smart cast holds; every field edit below writes a copy of
        // this snapshot back into form.
        val f = form
        if (f == null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CustomInput(cari, { cari = it }, "Cari Resep", Modifier.weight(1f))
                CustomButton("+ Resep Baru", {
                    // The number is taken at the click, and nothing is stored until Simpan Resep.
                    // The date is today's LocalDate as ISO text (year-month-day), and asalResep
                    // starts at the first dropdown option.
                    form = ResepEntity(noResep = nomorResepBaru(db), tanggal = LocalDate.now().toString(), asalResep = "TIDAK ADA")
                    items.value = emptyList(); pesan = null
                })
            }
            // A blank search shows every prescription; otherwise the number, patient or doctor
            // must contain the text, ignoring case.
            daftar.filter { r -> cari.isBlank() || listOf(r.noResep, r.namaPasien, r.dokter).any { it.contains(cari, true) } }.forEach { r ->
                CommonSurfaceCard(Modifier.fillMaxWidth(), onClick = {
                    form = r
                    items.value = db.resepDao().selectItems(r.noResep).map {
                        // Qty comes back as a Double and is turned into form text: 2.0 shows as
                        // "2", while 1.5 stays "1.5".
                        ResepItemUi(it.kodeBarang.orEmpty(), it.namaBarang.orEmpty(), it.satuan, it.qty.toString().removeSuffix(".0"),
                            it.frekuensi, it.dosisPerMinum, it.waktuMinum, it.keteranganMinum)
                    }
                }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${r.noResep} • ${r.namaPasien}", fontWeight = FontWeight.SemiBold)
                            Text("${r.tanggal.orEmpty()} • dr. ${r.dokter} • ${r.asalResep}", style = MaterialTheme.typography.bodySmall)
                        }
                        // Only sets hapus; the confirmation dialog at the end of the screen does
                        // the deleting.
                        IconButton({ hapus = r }, content = ComposableSingletons.param_icon_Delete)
                    }
                }
            }
        } else {
            Text("Resep ${f.noResep} • ${f.tanggal.orEmpty()}", fontWeight = FontWeight.Bold)
            CustomInput(f.namaPasien, { form = f.copy(namaPasien = it) }, "Nama Pasien", Modifier.fillMaxWidth())
            CustomInput(f.nik, { form = f.copy(nik = it) }, "NIK", Modifier.fillMaxWidth())
            CustomInput(f.alamat, { form = f.copy(alamat = it) }, "Alamat", Modifier.fillMaxWidth())
            CustomInput(f.dokter, { form = f.copy(dokter = it) }, "Dokter", Modifier.fillMaxWidth())
            CustomInput(f.noSip, { form = f.copy(noSip = it) }, "No. SIP Dokter", Modifier.fillMaxWidth())
            CustomExposedDropdown(label = "Asal Resep", options = listOf("TIDAK ADA", "LOKAL", "LUAR"), selected = f.asalResep,
                onSelectedChange = { form = f.copy(asalResep = it) })
            Text("Obat", fontWeight = FontWeight.SemiBold)
            // ubah swaps row i in a fresh list and assigns that list back, so the state change
            // triggers recomposition. Every field edits its own row by this index.
            items.value.forEachIndexed { i, it ->
                fun ubah(b: ResepItemUi) { items.value = items.value.toMutableList().also { l -> l[i] = b } }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(it.namaBarang, Modifier.width(180.dp))
                    CustomInput(it.qty, { v -> ubah(it.copy(qty = v)) }, "Qty", Modifier.width(80.dp))
                    CustomInput(it.frekuensi, { v -> ubah(it.copy(frekuensi = v)) }, "Frekuensi", Modifier.width(100.dp))
                    CustomInput(it.dosisPerMinum, { v -> ubah(it.copy(dosisPerMinum = v)) }, "Dosis", Modifier.width(120.dp))
                    CustomInput(it.waktuMinum, { v -> ubah(it.copy(waktuMinum = v)) }, "Waktu Minum", Modifier.width(150.dp))
                    CustomInput(it.keteranganMinum, { v -> ubah(it.copy(keteranganMinum = v)) }, "Keterangan", Modifier.weight(1f))
                    // Removes row i by position; the rows after it shift down one index.
                    IconButton({ items.value = items.value.filterIndexed { j, _ -> j != i } }, content = ComposableSingletons.param_icon_Delete)
                }
            }
            CustomInput(cariObat, { cariObat = it }, "Cari Obat", Modifier.fillMaxWidth())
            // Suggestions appear only while the search is not blank. They list up to five
            // catalogue items whose name or code contains the text, ignoring case.
            if (cariObat.isNotBlank()) barangs.filter { it.nama.contains(cariObat, true) || it.kode.contains(cariObat, true) }.take(5).forEach { b ->
                Row(Modifier.fillMaxWidth().clickable {
                    // The row is appended with qty "1" and empty dosage fields. idx is read right
                    // after the append, so it is the new row's position, and that is the index
                    // handed to applyAturanPakai.
                    items.value = items.value + ResepItemUi(b.kode, b.nama, b.satuan)
                    val idx = items.value.lastIndex
                    cariObat = ""
                    scope.launch { applyAturanPakai(db, b, items, idx) }
                }.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    ComposableSingletons.item_icon_AddCircle()
                    Text(" ${b.kode} - ${b.nama}")
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CustomButton("Simpan Resep", {
                    // The checks run in this order, and the first failure becomes the message.
                    // Only when all pass is the prescription saved, the form closed and the list
                    // reloaded; the last line of the else block then becomes the success message.
                    pesan = when {
                        f.namaPasien.isBlank() -> "Nama pasien wajib diisi."
                        f.dokter.isBlank() -> "Nama dokter wajib diisi."
                        items.value.isEmpty() -> "Tambahkan minimal satu obat."
                        else -> { simpanResep(db, f, items.value); form = null; muat(); "Resep ${f.noResep} tersimpan" }
                    }
                })
                // Closes the form without saving, so unsaved edits and rows are discarded.
                CustomButton("Batal", { form = null; pesan = null }, variant = CustomButtonVariant.Secondary)
            }
        }
    }

    // Confirming marks the prescription deleted with a new updatedAt instead of removing the row,
    // then closes the dialog and reloads the list.
    hapus?.let { r ->
        CustomDialog(title = "Hapus Resep", message = "Hapus resep ${r.noResep} (${r.namaPasien})?",
            onConfirm = { db.resepDao().upsert(r.copy(isDeleted = 1, updatedAt = System.currentTimeMillis())); hapus = null; muat() },
            onDismiss = { hapus = null }, confirmText = "Hapus", dismissText = "Batal")
    }
}

/**
 * Hosts the screen on a gradient background; back pops the navigator.
 */
class ResepFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { ResepScreen(onBack = { navigator.pop() }) }
    }
}
