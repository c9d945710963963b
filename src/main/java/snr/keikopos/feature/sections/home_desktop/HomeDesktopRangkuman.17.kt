package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.DashboardModel
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial

/** Isi kartu ringkasan: piutang, hutang supplier dan nilai stok dalam satu baris. */
@Composable
private fun kartuRingkasanContent(hariIni: DashboardModel?) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When hariIni is null, every cell shows 0.0 instead of the row being left empty. Each
        // cell has weight 1f, so the three cells split the padded row width into equal thirds.
        SelRingkasan("PIUTANG BERJALAN", hariIni?.totalPiutang ?: 0.0, orangeMaterial, Modifier.weight(1f))
        SelRingkasan("HUTANG SUPPLIER", hariIni?.totalHutang ?: 0.0, errorSoft, Modifier.weight(1f))
        SelRingkasan("NILAI STOK", hariIni?.nilaiStok ?: 0.0, neonAqua, Modifier.weight(1f))
    }
}
