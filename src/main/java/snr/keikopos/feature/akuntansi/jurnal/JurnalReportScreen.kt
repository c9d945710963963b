package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.Composable
import snr.keikopos.feature.sections.JurnalListScreen

/** Laporan jurnal: daftar jurnal periode terpilih dengan baris-barisnya (layar Jurnal List). */
@Composable
fun JurnalReportScreen(onBack: () -> Unit) = JurnalListScreen(onBack)
