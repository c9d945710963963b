/*
 * Renders the Transaksi section around a single nullable sub-screen key. A null key shows
 * TransaksiView, while "customer", "cabang" or "produksi" show their content screens, and each
 * screen's onBack sets the key back to null. Taps in TransaksiView and pending MenuRequest entries
 * both go through bukaMenu, which maps a menu key to a sub-screen key or pushes the report screen.
 * While a key is set, the back action clears it and AppState is told that a sub-screen is open.
 * Moving forward slides the new screen in from a full width on the right while the old one moves
 * left by a fifth; going back mirrors this.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.util.BackHandler

@Composable
fun TransaksiSection(sessionManager: SessionManager) {
    // The MutableState object is held directly instead of delegated, so every lambda reads and
    // writes the current value.
    val currentSubScreen = remember { mutableStateOf<String?>(null) }
    // Back is intercepted only while a sub-screen is open, and it returns to TransaksiView.
    BackHandler(enabled = currentSubScreen.value != null) {
        currentSubScreen.value = null
    }
    // Also runs on first composition, so AppState is told false at the start.
    LaunchedEffect(currentSubScreen.value) {
        AppState.setSubScreenOpen(currentSubScreen.value != null)
    }

    val perusahaan = sessionManager.getCurrentPerusahaan()
    val labels = ProductionLabels.get(perusahaan?.tipeUsaha)
    val navigator = LocalNavigator.currentOrThrow

    // A new lambda is remembered whenever the session, navigator or labels change. Keys not listed
    // fall through the when and do nothing. "laporan" reads the company when it is called and does
    // nothing if there is none.
    val bukaMenu: (String) -> Unit = remember(sessionManager, navigator, labels) {
        { selected ->
            when (selected) {
                "pelanggan" -> currentSubScreen.value = "customer"
                "cabang" -> currentSubScreen.value = "cabang"
                "laporan" -> sessionManager.getCurrentPerusahaan()?.let { perusahaan ->
                    navigator.push(LaporanScreen(perusahaan = perusahaan))
                }
                "produksi" -> currentSubScreen.value = "produksi"
            }
        }
    }

    // Open a menu requested from elsewhere for the Transaksi section.
    val menuPending = MenuRequest.pending
    LaunchedEffect(menuPending) {
        MenuRequest.ambil(NavigationItem.Transaksi)?.let { bukaMenu(it) }
    }

    // Render konten sesuai sub-screen yang aktif.
    AnimatedContent(
        targetState = currentSubScreen.value,
        transitionSpec = {
            val forward = targetState != null
            val enter = if (forward) slideInHorizontally(spring(stiffness = Spring.StiffnessMediumLow)) { it } + fadeIn()
                        else slideInHorizontally(spring(stiffness = Spring.StiffnessMediumLow)) { -it / 5 } + fadeIn()
            val exit = if (forward) slideOutHorizontally(spring(stiffness = Spring.StiffnessMediumLow)) { -it / 5 } + fadeOut()
                       else slideOutHorizontally(spring(stiffness = Spring.StiffnessMediumLow)) { it } + fadeOut()
            enter togetherWith exit
        },
        modifier = Modifier.padding(top = CommonUiDimens.getTopPadding()),
        label = "TransaksiNav"
    ) { subScreen ->
        when (subScreen) {
            "customer" -> {
                // With no company this branch returns without drawing anything. The key stays
                // "customer", so the area is empty until back clears the key.
                val perusahaan = sessionManager.getCurrentPerusahaan() ?: return@AnimatedContent
                // The customer screen shown follows the business's label for customers; any label
                // not listed falls to CustomerContent.
                when (labels.panggilPelanggan) {
                    "Pasien" -> PasienContent(
                        perusahaan = perusahaan,
                        onBack = { currentSubScreen.value = null }
                    )
                    "Peternak" -> PeternakContent(
                        perusahaan = perusahaan,
                        onBack = { currentSubScreen.value = null }
                    )
                    "Pemilik" -> PemilikContent(
                        perusahaan = perusahaan,
                        onBack = { currentSubScreen.value = null }
                    )
                    "Tamu" -> TamuContent(
                        perusahaan = perusahaan,
                        onBack = { currentSubScreen.value = null }
                    )
                    "Pelanggan" -> PelangganContent(
                        perusahaan = perusahaan,
                        onBack = { currentSubScreen.value = null }
                    )
                    else -> CustomerContent(
                        perusahaan = perusahaan,
                        onBack = { currentSubScreen.value = null }
                    )
                }
            }
            "cabang" -> {
                val perusahaan = sessionManager.getCurrentPerusahaan() ?: return@AnimatedContent
                AdminsCabangContent(
                    perusahaan = perusahaan,
                    onBack = { currentSubScreen.value = null }
                )
            }
            "produksi" -> {
                val perusahaan = sessionManager.getCurrentPerusahaan()
                val user = sessionManager.getCurrentUser()
                // Handles a missing company like the branches above, drawing nothing while the key
                // stays "produksi".
                if (perusahaan != null) {
                    // namaKasir prefers adminEmail, then email, then an empty string; jabatan is
                    // empty when there is no user.
                    ProduksiContent(
                        perusahaan = perusahaan,
                        labels = labels,
                        onBack = { currentSubScreen.value = null },
                        authToken = sessionManager.getSupabaseAuthToken(),
                        jabatan = user?.jabatan ?: "",
                        namaKasir = user?.adminEmail ?: user?.email ?: "",
                        userCabangId = user?.cabangId
                    )
                }
            }
            else -> {
                val sessionUser = sessionManager.getCurrentUser()
                // The role is compared case-insensitively. A null user or role counts as
                // non-admin, so onAdminsCabang is passed as null.
                val isAdmin = sessionUser?.role?.lowercase() == "admin"
                TransaksiView(
                    perusahaan = sessionManager.getCurrentPerusahaan(),
                    admin = sessionManager.getCurrentUser(),
                    labels = labels,
                    onPelanggan = { bukaMenu("pelanggan") },
                    onLaporan = { bukaMenu("laporan") },
                    onAdminsCabang = if (isAdmin) { { bukaMenu("cabang") } } else null,
                    onProduksi = { bukaMenu("produksi") }
                )
            }
        }
    }
}
