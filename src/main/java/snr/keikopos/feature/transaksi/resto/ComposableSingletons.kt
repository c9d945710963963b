/*
 * Shared slot lambdas for the stock-usage screen: a top-bar help button titled "Penggunaan Stok"
 * and a snackbar renderer that shows every snackbar as an info-level toast, each created once as
 * an object val.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel

internal object ComposableSingletons {

    @JvmField
    val topBarActions: @Composable RowScope.() -> Unit = 
        @Composable {
            HelpButton(screenTitle = "Penggunaan Stok")
        }


    @JvmField
    val infoSnackbar: @Composable (SnackbarData) -> Unit = 
        @Composable { data ->
            CustomToastSnackbar(data = data, level = ToastLevel.Info)
        }

}
