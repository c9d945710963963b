/*
 * Holds one shared composable lambda that renders a grid cell for a purchase header by passing the
 * BeliHeadModel and DataGridColumn unchanged to SelPembelian. It is created once when the object
 * loads and reused rather than rebuilt on each recomposition.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import snr.keikopos.global.desktop.DataGridColumn
import snr.keikopos.models.BeliHeadModel

object ComposableSingletonsPembelianHistoryDesktopKt {
    internal val selPembelian:
        @Composable (BeliHeadModel, DataGridColumn) -> Unit =
        composableLambdaInstance(-78948948, false, @Composable {
            beli: BeliHeadModel, kolom: DataGridColumn, ->

            SelPembelian(item = beli, kolom = kolom)
        }) as @Composable (BeliHeadModel, DataGridColumn) -> Unit
}
