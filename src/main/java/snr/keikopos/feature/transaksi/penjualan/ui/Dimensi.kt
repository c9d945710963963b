package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens

/** Layar lebar (desktop/tablet landscape). */
fun isWideScreen(): Boolean = CommonUiDimens.isWideScreen

/** Lebar dialog kecil (form ubah item). */
fun getSmalldialogWidth(): Dp = 520.dp
