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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft

// Card listing pending work: unsent transactions, pending receipts and low stock,
// or an all-clear message when nothing is outstanding.
@Composable
fun DeskPerluDikerjakan(
    belumSinkron: Int,
    notaPending: Int,
    stokMenipis: Int,
    onTugasTools: () -> Unit,
    onTugasPenjualan: () -> Unit,
    onTugasBarang: () -> Unit,
    onTugasPending: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any count above zero switches to the task list, so zero or negative counts all read as
    // nothing pending.
    val adaTugas = belumSinkron > 0 || notaPending > 0 || stokMenipis > 0
    DeskContentCard(modifier = modifier) {
        Column(modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm)) {
            // The subtitle lists all three counts in a fixed order (unsent, receipts, stock), so
            // counts 2, 0 and 7 give "2 · 0 · 7" even though only two rows appear.
            JudulKartu("PERLU DIKERJAKAN", if (adaTugas) "$belumSinkron · $notaPending · $stokMenipis" else "")
            if (!adaTugas) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no description because the text beside it carries the message.
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(15.dp), tint = successSoft)
                    Spacer(Modifier.width(6.dp))
                    Text("Tidak ada yang tertunda hari ini", color = successSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            } else {
                // Each row appears only for a count above zero.
                if (belumSinkron > 0) BarisTugas(Icons.Filled.CloudOff, orangeMaterial, "$belumSinkron transaksi belum terkirim", "Antrean · lihat daftar & kirim", onTugasPending)
                if (notaPending > 0) BarisTugas(Icons.AutoMirrored.Filled.ReceiptLong, orangeMaterial, "$notaPending nota pending belum difakturkan", "Penjualan · daftar pending", onTugasPenjualan)
                // The "≤ 5" in the label is fixed text and is not checked against stokMenipis
                // here.
                if (stokMenipis > 0) BarisTugas(Icons.Filled.Inventory2, errorSoft, "$stokMenipis barang stok menipis (≤ 5)", "Data · Barang", onTugasBarang)
            }
        }
    }
}
