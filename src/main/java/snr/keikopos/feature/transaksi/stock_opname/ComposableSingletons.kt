/*
 * Holds three fixed composable lambdas for the stock opname feature: a help button labelled "Stock
 * Opname", a search icon sized to 18 dp and one at the default icon size.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.help.HelpButton

public object ComposableSingletons
        {

                            // The RowScope receiver means this can only be invoked where a
                            // RowScope is in scope.
                            val `helpButtonLambda`: @Composable ((RowScope).() -> Unit) = 
                @Composable {
                HelpButton("Stock Opname")
                }

                    // The content description is null, so accessibility services get no label for
                    // this icon.
                    val `searchIconSizedLambda`: @Composable (() -> Unit) = 
                @Composable {            ->
                Icon(Icons.Default.Search, null, Modifier.size(18.dp))
                }

                    val `searchIconLambda`: @Composable (() -> Unit) = 
                @Composable {            ->
                Icon(Icons.Default.Search, null)
                }

}
