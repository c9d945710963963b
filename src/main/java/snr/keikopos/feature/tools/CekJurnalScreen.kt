/*
 * Lists journal problems found by JurnalChecker.periksa and lets the user open one to see its
 * header and lines in a dialog. The screen keeps the check result and the dialog's data in
 * remembered state. CekJurnalIssueOnClick fills that state from the database on a background
 * dispatcher and then sets showDetail, which makes the dialog appear. The refresh button bumps a
 * counter that reruns the check, and toast levels travel as enum names in a MutableState<String?>
 * that is turned back into ToastLevel on recomposition.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.feature.akuntansi.LayarAkuntansi
import snr.keikopos.feature.akuntansi.rememberPesanLayar
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.repository.JurnalChecker

/** Satu baris tampilan rincian jurnal: kepala (tanpa akun) atau baris akunnya. */
data class JurnalCard(
    val jurnalNo: String,
    val tanggal: String = "",
    val keterangan: String = "",
    val kodeAkun: String = "",
    val namaAkun: String = "",
    val debet: Double = 0.0,
    val kredit: Double = 0.0,
)

/** Klik sebuah masalah: muat kepala dan baris jurnalnya lalu tampilkan rincian; jurnal hilang dilaporkan lewat snackbar. */
internal class CekJurnalIssueOnClick(
    private val issue: JurnalChecker.JurnalIssue,
    private val scope: CoroutineScope,
    private val db: KeikoDatabase,
    private val snackbarHostState: SnackbarHostState,
    private val allAkunKodes: MutableState<List<String>>,
    private val detailHead: MutableState<JurnalCard?>,
    private val detailDetails: MutableState<List<JurnalCard>>,
    private val showDetail: MutableState<Boolean>,
    private val toastLevel: MutableState<String?>,
) : () -> Unit {
    /**
     * Runs in the screen's scope: the database reads happen on Dispatchers.IO, and the state
     * updates come after they finish.
     */
    override fun invoke() {
        scope.launch {
            val muat = withContext(Dispatchers.IO) {
                // A missing head ends the IO block with null and skips the account and line loads.
                val h = db.jurnalHeadDao().selectByJurnalNo(issue.jurnalNo) ?: return@withContext null
                // All account codes are reloaded on every click, so the dialog can mark lines
                // whose code is not among them.
                allAkunKodes.value = db.akunDao().selectAllList().map { it.kodeAkun }
                // The head card carries the issue's debet and kredit as the checker reported them,
                // not sums of the lines, and its account fields stay empty.
                JurnalCard(h.jurnalNo, h.tanggal, h.keterangan.orEmpty(), debet = issue.debet, kredit = issue.kredit) to
                    db.jurnalDetailDao().selectByJurnalNo(h.jurnalNo).map {
                        // Lines take the head's tanggal, and a null keterangan or namaAkun becomes
                        // an empty string.
                        JurnalCard(it.jurnalNo, h.tanggal, it.keterangan.orEmpty(), it.kodeAkun, it.namaAkun.orEmpty(), it.debet, it.kredit)
                    }
            }
            // The level is set before the snackbar is shown, so the message picks up the danger
            // style.
            if (muat == null) {
                toastLevel.value = ToastLevel.Danger.name
                snackbarHostState.showSnackbar("Jurnal ${issue.jurnalNo} tidak ditemukan")
            } else {
                // Head and lines are stored before showDetail, so the dialog already has its data
                // on its first frame.
                detailHead.value = muat.first
                detailDetails.value = muat.second
                showDetail.value = true
            }
        }
    }
}

/** Isi kartu satu masalah jurnal. */
internal fun CekJurnalIssueCardContent(issue: JurnalChecker.JurnalIssue, isBalanceIssue: Boolean): @Composable ColumnScope.() -> Unit = {
    Text("${issue.jurnalNo}  ·  ${issue.tanggal.take(10)}", fontWeight = FontWeight.SemiBold)
    Text(issue.pesan, color = if (isBalanceIssue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
    if (isBalanceIssue) Text("Debet ${formatCurrency(issue.debet)}  ·  Kredit ${formatCurrency(issue.kredit)}  ·  Selisih ${formatCurrency(issue.debet - issue.kredit)}")
}

/** Cek Jurnal: daftar jurnal aktif yang tidak seimbang, tanpa baris, atau ber-akun di luar CoA; klik untuk rinciannya. */
@Composable
fun CekJurnalScreen(onBack: () -> Unit) {
    // pesan bundles the coroutine scope, the snackbar host and the toast level used by the click
    // handler and by LayarAkuntansi.
    val pesan = rememberPesanLayar()
    val db = DatabaseHelper.database
    // A counter whose only job is to restart the check; its value has no other meaning.
    var muat by remember { mutableIntStateOf(0) }
    var issues by remember { mutableStateOf<List<JurnalChecker.JurnalIssue>?>(null) }
    // Keyed on muat, so each refresh reruns the check on Dispatchers.IO. issues is not reset
    // first, so the old list stays visible during a recheck and the loading text appears only on
    // the first run.
    LaunchedEffect(muat) { issues = withContext(Dispatchers.IO) { JurnalChecker.periksa(db) } }
    val allAkunKodes = remember { mutableStateOf(emptyList<String>()) }
    val detailHead = remember { mutableStateOf<JurnalCard?>(null) }
    val detailDetails = remember { mutableStateOf(emptyList<JurnalCard>()) }
    val showDetail = remember { mutableStateOf(false) }
    // Holds a ToastLevel name, or null before any message; CekJurnalIssueOnClick writes it.
    val toastLevel = remember { mutableStateOf<String?>(null) }
    // Copies the stored name into pesan.level on every recomposition; valueOf needs an exact
    // ToastLevel name.
    toastLevel.value?.let { lvl -> pesan.level = ToastLevel.valueOf(lvl) }
    // Null, meaning the check is still running, is rendered as an empty list.
    val daftar = issues.orEmpty()
    // Rebuilt on each recomposition from the current issues and the shared state holders, and
    // invoked once per row index in the LazyColumn below.
    val itemContent = CekJurnalIssueItem(daftar, pesan.scope, db, pesan.host, allAkunKodes, detailHead, detailDetails, showDetail, toastLevel)

    // Refresh only increments muat; the LaunchedEffect above does the work.
    LayarAkuntansi("Cek Jurnal", onBack, pesan, gulir = false, actions = {
        CustomIconButton(Icons.Default.Refresh, { muat++ }, contentDescription = "Periksa ulang", tooltip = "Periksa ulang")
    }) {
        // While issues is null the check is still running, an empty result gets the success
        // sentence, and anything else shows the count.
        Text(when {
            issues == null -> "Memeriksa jurnal..."
            daftar.isEmpty() -> "Semua jurnal seimbang dan akunnya ada di CoA."
            else -> "${daftar.size} masalah ditemukan"
        })
        // weight(1f) gives the list the height left over in the column.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Rows are addressed by index into daftar, which itemContent was built from.
            items(daftar.size) { i -> itemContent(this, i) }
        }
    }
    // Read into a local so the null check smart-casts for the dialog body.
    val head = detailHead.value
    // The dialog needs both the flag and a loaded head; both buttons only clear the flag and leave
    // the loaded data in place.
    if (showDetail.value && head != null) CustomDialog(
        title = "Jurnal ${head.jurnalNo}", confirmText = "TUTUP", buttonCount = 1,
        onConfirm = { showDetail.value = false }, onDismiss = { showDetail.value = false },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${head.tanggal}  ${head.keterangan}")
            // Lines whose kodeAkun is missing from allAkunKodes are drawn in the error colour.
            detailDetails.value.forEach { d ->
                val dikenal = d.kodeAkun in allAkunKodes.value
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("${d.kodeAkun} ${d.namaAkun}", Modifier.weight(2f),
                        color = if (dikenal) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error)
                    Text(formatCurrency(d.debet), Modifier.weight(1f))
                    Text(formatCurrency(d.kredit), Modifier.weight(1f))
                }
            }
            // Totals are summed from the loaded lines, so they can differ from the checker's
            // figures on the card; for example, debet lines of 100 and 50 show a total debet of
            // 150.
            Text("Total debet ${formatCurrency(detailDetails.value.sumOf { it.debet })} · kredit ${formatCurrency(detailDetails.value.sumOf { it.kredit })}",
                fontWeight = FontWeight.SemiBold)
        }
    }
}
