package snr.keikopos.feature.transaksi.uang_muka_supplier

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

/** Layar penuh [UangMukaSupplierScreen]; kembali menutup layar lewat navigator. */
class UangMukaSupplierFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { UangMukaSupplierScreen(onBack = { navigator.pop() }) }
    }
}
