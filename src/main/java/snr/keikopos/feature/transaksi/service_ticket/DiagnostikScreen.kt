/*
 * Records a fixed diagnostic checklist against an open service ticket. The screen loads tickets
 * whose status is DITERIMA or DIKERJAKAN once, lets the user pick one, tick the items found good
 * and add a note. Saving runs simpanDiagnostik on the IO dispatcher, which appends a one-line
 * result to the ticket's notes and advances DITERIMA to DIKERJAKAN. The selection, ticks, note and
 * message live only in the composable's remembered state, and the binding class shows the screen
 * through Voyager, popping the navigator on back.
 */
package snr.keikopos.feature.transaksi.service_ticket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.rememberCoroutineScope
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ServiceTicketEntity
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.SrDropdown

/** Butir pemeriksaan standar. */
val CHECKLIST_DIAGNOSTIK = listOf("Menyala / power", "Layar", "Baterai / pengisian", "Tombol", "Audio", "Konektivitas", "Fisik / casing")

/**
 * Tulis hasil checklist ([baik] = butir yang baik) dan [catatan] ke catatan tiket [noTicket];
 * tiket DITERIMA berpindah ke DIKERJAKAN. false bila tiket tidak ada.
 */
fun simpanDiagnostik(noTicket: String, baik: Set<String>, catatan: String): Boolean {
    val dao = DatabaseHelper.database.serviceTicketDao()
    // Nothing is written when no ticket has this number; the false result makes the screen show
    // "Tiket tidak ditemukan".
    val t = dao.selectByNoTicket(noTicket) ?: return false
    // Every checklist item appears in fixed order, marked OK when it is in baik and RUSAK
    // otherwise, and entries of baik not in the checklist are ignored. Example: baik = {"Layar"}
    // and catatan "  retak " give "Diagnostik: Menyala / power RUSAK, Layar OK, …, Fisik / casing
    // RUSAK; retak". A blank note adds no "; " part.
    val hasil = "Diagnostik: " + CHECKLIST_DIAGNOSTIK.joinToString(", ") { "$it ${if (it in baik) "OK" else "RUSAK"}" } +
        catatan.trim().takeIf { it.isNotEmpty() }?.let { "; $it" }.orEmpty()
    // The result is appended below any non-blank existing note, so repeated saves pile up lines.
    // Status moves only from DITERIMA to DIKERJAKAN and any other status is kept. updatedAt is
    // restamped and syncStatus reset to 0.
    dao.upsert(t.copy(
        catatan = listOfNotNull(t.catatan?.takeIf { it.isNotBlank() }, hasil).joinToString("\n"),
        status = if (t.status == "DITERIMA") "DIKERJAKAN" else t.status,
        updatedAt = System.currentTimeMillis(), syncStatus = 0,
    ))
    return true
}

/** Checklist pemeriksaan untuk tiket yang belum selesai. */
@Composable
fun DiagnostikScreen(onBack: () -> Unit = {}) {
    // Tied to the composition and used only by the save button, so the save coroutine belongs to
    // this screen.
    val scope = rememberCoroutineScope()
    var tiket by remember { mutableStateOf<List<ServiceTicketEntity>>(emptyList()) }
    var noTicket by remember { mutableStateOf("") }
    // Names of the items ticked good; the empty set shows every item as RUSAK.
    var baik by remember { mutableStateOf(emptySet<String>()) }
    var catatan by remember { mutableStateOf("") }
    var pesan by remember { mutableStateOf<String?>(null) }
    // Runs once on entry. The list is not reloaded after a save, so the note shown for the
    // selected ticket stays as first loaded.
    LaunchedEffect(Unit) {
        tiket = withContext(Dispatchers.IO) {
            DatabaseHelper.database.serviceTicketDao().selectRiwayat().filter { it.isDeleted == 0 && it.status in setOf("DITERIMA", "DIKERJAKAN") }
        }
    }
    Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        CommonTopAppBar("Diagnostik", onBack = onBack)
        // Picking a ticket clears the ticks so results are not carried over from another ticket;
        // the typed note is kept.
        SrDropdown(noTicket, tiket.map { it.noTicket }, { noTicket = it; baik = emptySet() }, "Tiket", 300.dp)
        // Shows the selected ticket's current notes, and nothing when no ticket is selected or its
        // note is null.
        tiket.firstOrNull { it.noTicket == noTicket }?.catatan?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        CHECKLIST_DIAGNOSTIK.forEach { butir ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(butir in baik, { ok -> baik = if (ok) baik + butir else baik - butir })
                Text("$butir: ${if (butir in baik) "OK" else "RUSAK"}")
            }
        }
        CustomInput(catatan, { catatan = it }, "Catatan Diagnostik", Modifier.fillMaxWidth())
        CustomButton("Simpan Diagnostik", {
            // Stops here with a message when no ticket is chosen, so simpanDiagnostik is never
            // called with a blank number.
            if (noTicket.isBlank()) { pesan = "Pilih tiket terlebih dahulu."; return@CustomButton }
            scope.launch {
                val ok = withContext(Dispatchers.IO) { simpanDiagnostik(noTicket, baik, catatan) }
                pesan = if (ok) "Diagnostik $noTicket tersimpan" else "Tiket tidak ditemukan"
                // Only the note is cleared on success. The ticket and ticks stay, so pressing
                // again appends another result line.
                if (ok) catatan = ""
            }
        })
        pesan?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    }
}

class DiagnostikFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { DiagnostikScreen(onBack = { navigator.pop() }) }
    }
}
