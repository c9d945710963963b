package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.ui.PenjualanLandscapeActions

@Composable
private fun RowScope.PenjualanTopBarStrip(stripPintasan: @Composable () -> Unit) {
    stripPintasan()
}
@Composable
private fun PenjualanTopBarActions(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    showPpobPanel: Boolean,
    navigator: Navigator?,
    bukaCashDrawer: () -> Unit,
    showAktifkanPpobPpob: MutableState<Boolean>,
    showOrderPicker: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The ppob and order-picker callbacks use plain remember. They only flip the captured
        // MutableState holders to true and read no changing state.
        PenjualanLandscapeActions(
            state = state,
            viewModel = viewModel,
            discAkhirFocusRequester = discAkhirFocusRequester,
            cashFocusRequester = cashFocusRequester,
            noHpFocusRequester = noHpFocusRequester,
            showPpobPanel = showPpobPanel,
            onKasKeluar = remember(state, viewModel, navigator) {
                {
                    // With items in the cart, navigation is handed to the view model with the key
                    // "kas_keluar" instead of pushing the screen at once. An empty cart pushes
                    // KasKeluarFullScreenBinding directly, and nothing happens when navigator is
                    // null.
                    if (state.cartItems.isNotEmpty())
                        viewModel.requestKasNavigation("kas_keluar")
                    else
                        navigator?.push(KasKeluarFullScreenBinding())
                }
            },
            onKasMasuk = remember(state, viewModel, navigator) {
                {
                    // Same rule as kas keluar, with the key "kas_masuk". Both lambdas are keyed on
                    // state, so a cart change rebuilds them and the isNotEmpty check never reads a
                    // stale cart.
                    if (state.cartItems.isNotEmpty())
                        viewModel.requestKasNavigation("kas_masuk")
                    else
                        navigator?.push(KasMasukFullScreenBinding())
                }
            },
            bukaLaci = bukaCashDrawer,
            onAktifkanPpob = remember {
                { setShowAktifkanPpobPpob(showAktifkanPpobPpob, true) }
            },
            onOrderPicker = remember {
                { setShowOrderPicker(showOrderPicker, true) }
            },
        )
    }
}
