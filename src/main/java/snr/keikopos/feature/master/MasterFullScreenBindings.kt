/*
 * Wraps the customer, supplier, company and cost master screens as navigator screens. Each one
 * draws its screen over the shared gradient background and pops itself from the navigator on back.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground

// Layar penuh master customer, supplier, perusahaan dan biaya (layar sempit): tiap layar tampil di
// atas latar gradasi bersama; kembali mengeluarkannya dari navigator.

class CustomerFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if no navigator is present, so these screens must be pushed
        // through a navigator.
        val navigator = LocalNavigator.currentOrThrow
        // Popping removes only this screen and returns to the one beneath it.
        CommonGradientBackground { CustomerScreen(onBack = { navigator.pop() }) }
    }
}

class SupplierFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { SupplierScreen(onBack = { navigator.pop() }) }
    }
}

class PerusahaanFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { PerusahaanScreen(onBack = { navigator.pop() }) }
    }
}

class BiayaFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { BiayaScreen(onBack = { navigator.pop() }) }
    }
}
