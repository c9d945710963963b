/*
 * Exposes a two-argument composable lambda that forwards each record and column pair unchanged to
 * SelPenjualan.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.runtime.Composable
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.models.JualHeadModel

internal val penjualanCell: @Composable (JualHeadModel, DataGridColumn) -> Unit =
    { item: JualHeadModel, kolom: DataGridColumn -> SelPenjualan(item, kolom) }
