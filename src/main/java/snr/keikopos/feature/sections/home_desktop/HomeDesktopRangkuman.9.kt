package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storage
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.sections.MenuRequest
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.appPrimary
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.successSoft

// Baris kartu pintasan desktop; tanpa hak akses (hak == null) semua kartu ditampilkan.
@Composable
fun DeskShortcutBagian(
    onNavigate: (NavigationItem) -> Unit,
    onHitungKas: () -> Unit,
    hak: HakAksesEntity? = null,
    modifier: Modifier = Modifier,
) {
    // Hitung Kas uses the same "Penjualan" permission as the sales card, so the two cards always
    // appear or disappear together. When hak is null, every flag is true.
    val bolehHitungKas = hak == null || hak.hasPermission("Penjualan")
    val bolehJual = hak == null || hak.hasPermission("Penjualan")
    val bolehBeli = hak == null || hak.hasPermission("Pembelian")

    // Cards run left to right in this order: Penjualan, Pembelian, the four section cards, then
    // Hitung Kas.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        if (bolehJual) {
            // Every card gets weight 1f, so visible cards split the row equally. With all
            // permissions there are 7 cards, each about a seventh of the width after six spacings.
            // Without Penjualan and Pembelian only the four section cards remain, each taking a
            // quarter.
            Box(Modifier.weight(1f)) {
                // This card and the Pembelian card go through MenuRequest.open with a name rather
                // than through onNavigate.
                KartuPintasan(
                    ikon     = Icons.Default.PointOfSale,
                    warna    = appPrimary,
                    judul    = "Penjualan",
                    sub      = "Kasir / POS · F1",
                    onClick  = { MenuRequest.open(NavigationItem.Transaksi, "Penjualan") },
                )
            }
        }

        if (bolehBeli) {
            Box(Modifier.weight(1f)) {
                KartuPintasan(
                    ikon     = Icons.Default.ShoppingCart,
                    warna    = successSoft,
                    judul    = "Pembelian",
                    sub      = "Stok masuk · F2",
                    onClick  = { MenuRequest.open(NavigationItem.Transaksi, "Pembelian") },
                )
            }
        }

        // These four section cards are shown whatever hak holds.
        listOf(
            Icons.Default.ShoppingCart to Triple("Transaksi",  "POS, pembelian, piutang", NavigationItem.Transaksi),
            Icons.Default.Storage      to Triple("Data",        "Barang, customer, supplier", NavigationItem.MasterData),
            Icons.Default.BarChart     to Triple("Laporan",     "Penjualan, stok, akuntansi", NavigationItem.Laporan),
            Icons.Default.Settings     to Triple("Tools",       "Settings, sync, database",   NavigationItem.Tools),
        ).forEach { (ikon, meta) ->
            val (judul, sub, tujuan) = meta
            Box(Modifier.weight(1f)) {
                KartuPintasan(
                    ikon     = ikon,
                    warna    = warnaBagianDesk(tujuan),
                    judul    = judul,
                    sub      = sub,
                    onClick  = { onNavigate(tujuan) },
                )
            }
        }

        // Hitung Kas — hanya untuk user dengan hak Penjualan
        if (bolehHitungKas) {
            Box(Modifier.weight(1f)) {
                KartuPintasan(
                    ikon     = Icons.Default.AccountBalance,
                    warna    = errorSoft,
                    judul    = "Hitung Kas",
                    sub      = "Kasir, setoran, selisih",
                    onClick  = onHitungKas,
                )
            }
        }
    }
}
