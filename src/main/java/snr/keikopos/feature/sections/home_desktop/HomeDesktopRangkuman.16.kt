package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatNumber
import snr.keikopos.theme.garisLembut
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

// ─────────────────────────────────────────────────────────────────────────────
// NOTA TERAKHIR
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun KartuNotaTerakhirContent(daftar:List<NotaRingkas>) {
    Column(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm)) {
        JudulKartu("NOTA TERAKHIR","30 hari")
        // An empty list shows a placeholder instead of rows.
        if(daftar.isEmpty()){ Kosong("Belum ada nota.") }
        else {
            // Dividers go before every row except the first, so they appear only between notes.
            daftar.forEachIndexed{i,n->
                if(i>0) HorizontalDivider(color=garisLembut(MaterialTheme.colorScheme.outlineVariant))
                Row(Modifier.fillMaxWidth().padding(vertical = 7.dp),verticalAlignment=Alignment.CenterVertically){
                    Icon(Icons.AutoMirrored.Filled.ReceiptLong,null,Modifier.size(16.dp),violet); Spacer(Modifier.width(CommonUiDimens.spacingSm))
                    // Weight 1 gives the name column only the width left after the amount column,
                    // so long names ellipsize instead of pushing the amount and badge off the row.
                    Column(Modifier.weight(1f)){
                        Text(n.customer, fontWeight=FontWeight.SemiBold,fontSize=12.sp,lineHeight=12.sp,maxLines=1,overflow=TextOverflow.Ellipsis)
                        // With a blank time only the transaction number shows, so no dangling " ·
                        // " separator appears.
                        Text(if(n.jam.isBlank())n.noTrx else "${n.noTrx} · ${n.jam}", fontSize=DesktopMetrics.fsEyebrow,color=MaterialTheme.colorScheme.onSurfaceVariant,lineHeight=DesktopMetrics.fsEyebrow,maxLines=1,overflow=TextOverflow.Ellipsis)
                    }
                    Spacer(Modifier.width(CommonUiDimens.spacingSm))
                    Column(horizontalAlignment=Alignment.End){
                        // softWrap false keeps the amount on one line; the weighted column beside
                        // it is the part that shrinks.
                        Text("Rp ${n.total.formatNumber()}", fontWeight=FontWeight.Bold,fontSize=12.sp,lineHeight=12.sp,softWrap=false,maxLines=1,overflow=TextOverflow.Ellipsis)
                        // One lunas flag drives label, colour and tooltip together; any unpaid
                        // note is shown as Piutang.
                        BadgeBox(text=if(n.lunas)"Lunas" else "Piutang", color=if(n.lunas)successSoft else orangeMaterial, maxLines=1, tooltip=if(n.lunas)"Sudah dibayar penuh" else "Belum lunas — sisa masuk piutang")
                    }
                }
            }
        }
    }
}
