package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.util.bandingNomorTransaksi
import snr.keikopos.util.pembandingAngkaRiwayat
import snr.keikopos.util.pembandingTanggalRiwayat
import snr.keikopos.util.pembandingTeksRiwayat

@Composable
fun PembelianHistoryMobileSheet(
    state: PembelianState,
    viewModel: PembelianViewModel,
    onDismiss: () -> Unit
) {
    // Skipping the partially expanded state makes the sheet open straight to full expansion
    // instead of stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Visibility is fixed to true, so the sheet shows whenever this composable is in composition;
    // the caller hides it by dropping the call after onDismiss.
    CommonManagedModalBottomSheet(
        visible = true,
        onRequestClose = onDismiss,
        sheetState = sheetState,
        fillMaxHeight = false
    ) {
        // The coroutine scope is created here and handed down so the content can launch work tied
        // to this sheet.
        PembelianHistoryMobileSheetContent(state, viewModel, onDismiss, scope, this)
    }
}

// Sort options for the purchase history: sort key to display label.
private val OPSI_URUT_PEMBELIAN = listOf(
    "tanggal" to "Tanggal",
    "noTrx" to "No. Transaksi",
    "supplier" to "Supplier",
    "total" to "Total",
    "sisa" to "Sisa",
    "user" to "User",
)

// Comparator for each sort key in OPSI_URUT_PEMBELIAN.
private fun pembandingPembelian(terminalId: String): Map<String, Comparator<BeliHeadModel>> = mapOf(
    "tanggal" to pembandingTanggalRiwayat { it.tanggal },
    "noTrx" to Comparator<BeliHeadModel> { a, b ->
        bandingNomorTransaksi(a.noTrx, b.noTrx, terminalId)
    },
    "supplier" to pembandingTeksRiwayat { it.supplier },
    "total" to pembandingAngkaRiwayat { it.total },
    "sisa" to pembandingAngkaRiwayat { it.sisa },
    "user" to pembandingTeksRiwayat { it.user },
)
