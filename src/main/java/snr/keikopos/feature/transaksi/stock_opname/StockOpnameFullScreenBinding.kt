/*
 * Wraps StockOpnameScreen as a Voyager screen on the common gradient background, passing along the
 * optional initialKode and a back callback that pops the current navigator.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

public class StockOpnameFullScreenBinding(
          val initialKode: String? = null,
    ) : Screen
        {

                        @Composable
    
                override fun Content()
                   
            {
            // currentOrThrow throws if no Voyager navigator is provided above this screen.
            val navigator = LocalNavigator.currentOrThrow
            
            CommonGradientBackground(
            content = 
                {
            
                
            
                val onBack = remember(navigator) { 
                    // Keyed on navigator, so recompositions reuse this callback until the
                    // navigator changes.
                    fun() {
                            navigator.pop()
                            }
            
                 }
                StockOpnameScreen(
            onBack = onBack,
            initialKode = initialKode)
                }
            )
            
        }

}
