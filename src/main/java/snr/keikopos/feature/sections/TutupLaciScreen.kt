/*
 * Runs the cash-drawer closing for one cashier, for today only. On first show, and whenever the
 * cashier changes, it loads `rekapSatuKasir` on the IO dispatcher and prefills the modal and
 * setoran fields from any saved values. On every recomposition, the screen derives the expected
 * cash and the difference from those text fields and the loaded components. Simpan writes modal
 * and setoran for today through the local daily-user repository, then reloads the summary. A null
 * `userId` becomes an empty cashier key, which disables Simpan.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirHarian
import snr.keikopos.feature.laporan.rekap_kasir.URUTAN_KOMPONEN
import snr.keikopos.feature.laporan.rekap_kasir.rekapSatuKasir
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale

/**
 * Tutup laci kasir [userId] hari ini: komponen kas dari transaksi, isian modal dan setoran, dan
 * selisihnya; Simpan mencatat modal dan setoran hari ini.
 */
@Composable
fun TutupLaciScreen(outletId: String, userId: String?, roleId: String?, userName: String, onBack: () -> Unit) {
    // The same switcher serves both the initial load and the save.
    val switcher = LocalRepositorySwitcher.current
    // Empty string when `userId` is null. It is used as the `LaunchedEffect` key and as the
    // cashier key for the save.
    val kasir = userId.orEmpty()
    // Stays null until the first load finishes; the component rows below are hidden while it is
    // null.
    var rekap by remember { mutableStateOf<RekapKasirHarian?>(null) }
    var modal by remember { mutableStateOf("") }
    var setoran by remember { mutableStateOf("") }
    var pesan by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Keyed by `kasir`, so a different cashier cancels the running load and starts a new one.
    LaunchedEffect(kasir) {
        rekap = withContext(Dispatchers.IO) { rekapSatuKasir(switcher, kasir, todayStr()) }
        // With a saved rekap, both fields are overwritten with its formatted values. Without one,
        // they stay as they are.
        rekap?.rekap?.let { modal = formatCurrency(it.modal); setoran = formatCurrency(it.setoran) }
    }
    // Local copy, so the smart cast to non-null works in the checks below.
    val r = rekap
    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar(title = "Tutup Laci", onBack = onBack)
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("$userName (${roleId.orEmpty()}) · Lokasi $outletId · ${todayStr()}", style = MaterialTheme.typography.bodySmall)
            CustomInput(modal, { modal = it }, "Modal awal", Modifier.width(240.dp))
            // One row per component, in `URUTAN_KOMPONEN` order; a component missing from the
            // rekap shows 0.
            if (r != null) URUTAN_KOMPONEN.forEach { (kunci, label) ->
                Row(Modifier.fillMaxWidth()) { Text(label, Modifier.width(220.dp)); Text(formatCurrency(r.komponen(kunci)?.nilai ?: 0.0)) }
            }
            HorizontalDivider()
            // Expected cash swaps the saved modal for the one typed now: totalDenganModal − saved
            // modal + typed modal. Example: totalDenganModal 1,500,000, saved modal 500,000 and
            // typed modal 600,000 give 1,600,000. With no rekap, only the typed modal counts.
            val kas = (r?.rekap?.totalDenganModal ?: 0.0) - (r?.rekap?.modal ?: 0.0) + toDoubleLocale(modal)
            Row(Modifier.fillMaxWidth()) { Text("Total kas seharusnya", Modifier.width(220.dp)); Text(formatCurrency(kas)) }
            CustomInput(setoran, { setoran = it }, "Setoran (uang di laci)", Modifier.width(240.dp))
            // The difference is counted cash minus expected cash, so a negative value means the
            // drawer is short. Example: setoran 1,550,000 against 1,600,000 shows −50,000.
            Row(Modifier.fillMaxWidth()) { Text("Selisih", Modifier.width(220.dp)); Text(formatCurrency(toDoubleLocale(setoran) - kas)) }
            CustomButton("Simpan", {
                scope.launch {
                    withContext(Dispatchers.IO) {
                        switcher.getLocalDailyUserRepository().simpan(todayStr(), kasir, toDoubleLocale(modal), toDoubleLocale(setoran))
                        // Reloaded after the save, so the component rows and totals reflect the
                        // figures just stored.
                        rekap = rekapSatuKasir(switcher, kasir, todayStr())
                    }
                    // Set only after the IO block returns, so the message appears only when both
                    // the save and the reload finished without throwing.
                    pesan = "Tutup laci tersimpan"
                }
            }, enabled = kasir.isNotBlank())
            if (pesan.isNotBlank()) Text(pesan, color = MaterialTheme.colorScheme.primary)
        }
    }
}
