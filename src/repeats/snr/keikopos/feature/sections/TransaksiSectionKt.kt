/*
 * Builds the transactions section as its own navigation graph, with a grid menu as the start
 * screen and one composable entry per route. Each tile pushes its route, and each destination pops
 * back when its back action fires. The SessionManager is read as each destination composes,
 * supplying outlet, user and role values to the screens and deciding which tiles the menu shows. A
 * tile's route string must match a composable entry exactly, since navigating to an unknown route
 * throws.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.LocalPharmacy
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Payment
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import snr.keikopos.data.SessionManager

@Composable
fun TransaksiSection(
    sessionManager: SessionManager
) {
    // The remembered controller survives recompositions and holds a back stack of its own,
    // separate from any outer navigation.
    val navController = rememberNavController()

    NavHost(navController = navController, startDestination = "menu") {
        composable("menu") {
            TransaksiMenuGrid(
                sessionManager = sessionManager,
                onNavigate = { route -> navController.navigate(route) }
            )
        }

        // Tile routes are pushed directly over the menu, so popBackStack from these screens
        // returns to the grid.
        composable("penjualan") { PenjualanHarianScreen(onBack = { navController.popBackStack() }) }
        composable("transaksi_rentang") { TransaksiRentangScreen(onBack = { navController.popBackStack() }) }
        composable("payment_mgmt") { 
            PaymentMethodManagementScreen(
                outletId = sessionManager.outletId,
                userId = sessionManager.userId,
                onBack = { navController.popBackStack() }
            ) 
        }
        composable("cashflow") { 
            // The check is an exact, case-sensitive match on "ADMIN"; any other role value yields
            // the non-admin view.
            val isAdmin = sessionManager.roleName == "ADMIN"
            ArusKasScreen(
                isAdmin = isAdmin,
                onBack = { navController.popBackStack() }
            ) 
        }
        composable("tutup_laci") { 
             // A null userName falls back to the label "Kasir" so the screen always receives a
             // name.
             TutupLaciScreen(
                outletId = sessionManager.outletId,
                userId = sessionManager.userId,
                roleId = sessionManager.roleName,
                userName = sessionManager.userName ?: "Kasir",
                onBack = { navController.popBackStack() }
            ) 
        }
        composable("promo") { PlaceholderTransaksiScreen("Daftar Promosi", onBack = { navController.popBackStack() }) }
        composable("hari_tutup") { PlaceholderTransaksiScreen("Hari Tutup", onBack = { navController.popBackStack() }) }
    }
}

@Composable
private fun TransaksiMenuGrid(
    sessionManager: SessionManager,
    onNavigate: (String) -> Unit
) {
    val isAdmin = sessionManager.roleName == "ADMIN"
    // Keying remember on isAdmin rebuilds and refilters the list only when the role result
    // changes, not on every recomposition.
    val menuItems = remember(isAdmin) {
        listOf(
            MenuItem("Penjualan Harian", Icons.Default.LocalPharmacy, "penjualan", Color(0xFF66BB6A)),
            MenuItem("Transaksi Rentang Tanggal", Icons.Default.CalendarMonth, "transaksi_rentang", Color(0xFF42A5F5)),
            MenuItem("Payment Channel", Icons.Default.Payment, "payment_mgmt", Color(0xFFFFA726)),
            MenuItem("Arus Kas", Icons.Default.AccountBalanceWallet, "cashflow", Color(0xFF7E57C2)),
            MenuItem("Tutup Laci", Icons.Default.Lock, "tutup_laci", Color(0xFFEF5350))
        ).filter { it.requiresAdmin == false || isAdmin } // admin-only entries are hidden from other roles
    }

    // Adaptive fits as many columns of at least 140dp as the width allows; a 400dp-wide screen
    // leaves about 352dp after both paddings, and (352 + 12) / (140 + 12) rounds down to 2
    // columns.
    LazyVerticalGrid(
        modifier = Modifier.padding(16.dp),
        columns = GridCells.Adaptive(minSize = 140.dp),
        contentPadding = PaddingValues(8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        items(menuItems) { item ->
            MenuWidget(item = item) {
                // The grid only reports the route to its caller, so it needs no reference to the
                // NavController.
                onNavigate(item.route)
            }
        }
    }
}

/**
 * Fills the whole destination with one centered message that names the feature.
 */
@Composable
private fun PlaceholderTransaksiScreen(title: String, onBack: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Fitur $title sedang dalam proses implementasi.", style = MaterialTheme.typography.bodyMedium)
    }
}
