package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.DashboardModel
import snr.keikopos.theme.ErrorSoft
import snr.keikopos.theme.OrangeMaterial
import snr.keikopos.theme.SuccessSoft

// Lays out the KPI cards in rows of two; a lone card in the last row keeps half the width.
@Composable
private fun KolomKpi(hariIni: DashboardModel?) {
    // When hariIni is null, every card still renders and shows 0.0 rather than being hidden.
    val kpi = listOf(
        Triple("LABA KOTOR", hariIni?.labaKotor ?: 0.0, SuccessSoft),
        Triple("PIUTANG BARU", hariIni?.jualKredit ?: 0.0, OrangeMaterial),
        Triple("DISKON", hariIni?.diskon ?: 0.0, MaterialTheme.colorScheme.onSurface),
        Triple("RETUR JUAL", hariIni?.retur ?: 0.0, ErrorSoft)
    )
    Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        // chunked(2) yields lists of two items, with only the last possibly holding one.
        kpi.chunked(2).forEach { baris ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                verticalAlignment = Alignment.Top
            ) {
                // Each card gets weight 1f, so two cards split the row width equally.
                baris.forEach { (label, nilai, warna) ->
                    Box(modifier = Modifier.weight(1f)) {
                        KartuKpi(label, nilai, warna)
                    }
                }
                // Without this empty weighted filler, a single card's weight would stretch it
                // across the whole row.
                if (baris.size == 1) Box(modifier = Modifier.weight(1f)) {}
            }
        }
    }
}
