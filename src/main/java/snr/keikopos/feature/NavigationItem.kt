/*
 * Declares the fixed set of main-screen sections; each entry pairs the text shown in the side menu
 * with a Material icon.
 */
package snr.keikopos.feature

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Bagian layar utama yang dipilih dari menu samping. */
enum class NavigationItem(val title: String, val icon: ImageVector) {
    /**
     * Titles are plain strings, separate from the constant names, so MasterData appears as "Master
     * Data".
     */
    Home("Home", Icons.Default.Home),
    Dashboard("Dashboard", Icons.Default.Dashboard),
    MasterData("Master Data", Icons.Default.Inventory),
    Transaksi("Transaksi", Icons.Default.PointOfSale),
    Laporan("Laporan", Icons.Default.Assessment),
    Tools("Tools", Icons.Default.Build),
    Setting("Setting", Icons.Default.Settings),
}
