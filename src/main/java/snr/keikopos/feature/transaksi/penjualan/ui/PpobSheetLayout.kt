package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens

// Ukuran lembar riwayat PPOB (MopulPrepaidListModal, MopulPostpaidListModal).

/** Layar lebar: lembar tampil sebagai dialog di tengah, selain itu sebagai bottom sheet. */
internal val isWideScreen: Boolean get() = CommonUiDimens.isWideScreen

/** Lebar maksimum lembar riwayat saat tampil sebagai dialog. */
internal val dialogWidth: Dp get() = 760.dp
