package snr.keikopos.feature.transaksi.penjualan_android

import androidx.compose.runtime.Composable
import snr.keikopos.feature.transaksi.penjualan.PenjualanScreen
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.rememberPenjualanViewModel

/** Layar kasir untuk tampilan sentuh; di desktop memakai layar kasir yang sama. */
@Composable
fun PenjualanAndroidScreen(
    onBack: () -> Unit,
    viewModel: PenjualanViewModel = rememberPenjualanViewModel(),
    onCartChanged: (Boolean) -> Unit = {},
    onCreateFaktur: (() -> Unit)? = null,
) = PenjualanScreen(onBack = onBack, viewModel = viewModel, onCreateFaktur = onCreateFaktur, onCartChanged = onCartChanged)
