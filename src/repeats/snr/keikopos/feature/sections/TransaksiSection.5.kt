/*
 * Runs in-place navigation for the transaction section. One remembered string names the open
 * sub-screen, and null means the menu grid. The grid's callback writes a destination name into
 * that state, and AnimatedContent animates from the old value to the new one. A when picks the
 * screen by exact string match. Each sub-screen's onBack sets the state back to null, which brings
 * back the grid with the reverse slide, and any unmatched name opens a placeholder titled with
 * that name.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.akuntansi.jurnal.JurnalTransaksiScreen
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalScreen
import snr.keikopos.feature.laporan.stock.ui.StokPerSupplierScreen
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.produksi.SPKScreen
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalScreen
import snr.keikopos.feature.transaksi.bilyet_giro.BilyetGiroScreen
import snr.keikopos.feature.transaksi.expedisi.ExpedisiScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukScreen
import snr.keikopos.feature.transaksi.pecah_stock.PecahStockScreen
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangScreen
import snr.keikopos.feature.transaksi.pembelian.PembelianScreen
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangScreen
import snr.keikopos.feature.transaksi.resep.ResepScreen
import snr.keikopos.feature.transaksi.returbeli.ReturBeliScreen
import snr.keikopos.feature.transaksi.returjual.ReturJualScreen
import snr.keikopos.feature.transaksi.service_ticket.DiagnostikScreen
import snr.keikopos.feature.transaksi.service_ticket.ReminderServisScreen
import snr.keikopos.feature.transaksi.service_ticket.ServiceDashboardScreen
import snr.keikopos.feature.transaksi.service_ticket.ServiceHistoryScreen
import snr.keikopos.feature.transaksi.service_ticket.ServiceTicketScreen
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameScreen
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockScreen
import snr.keikopos.feature.transaksi.uang_muka_supplier.UangMukaSupplierScreen

// Routes each sub-screen name to its screen; a null name shows the menu grid.
@Composable
fun TransaksiSection(
    sessionManager: SessionManager,
    labels: ProductionLabels = ProductionLabels()
) {
    // Held with remember, not rememberSaveable, so the open sub-screen lasts across recompositions
    // but is lost on a configuration change or process recreation, which reopens the menu grid.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // The transition direction depends only on whether the target is null. For example, going from
    // null to "Kas Masuk" slides the new screen up from below while the grid leaves upward, and
    // "Kas Masuk" back to null does the opposite. The offset lambdas receive the content's full
    // height, so each slide covers exactly one screen height.
    AnimatedContent(
        targetState = currentSubScreen,
        label = "TransaksiNav",
        transitionSpec = {
            if (targetState != null) {
                // MENUJU HALAMAN BARU: Slide-In dari BAWAH ke ATAS
                (slideInVertically(initialOffsetY = { it }) + fadeIn()) togetherWith
                (slideOutVertically(targetOffsetY = { -it }) + fadeOut())
            } else {
                // KEMBALI KE MENU UTAMA: Slide-In dari ATAS ke BAWAH
                (slideInVertically(initialOffsetY = { -it }) + fadeIn()) togetherWith
                (slideOutVertically(targetOffsetY = { it }) + fadeOut())
            }
        }
    ) { screenName ->
        when (screenName) {
            // The destination strings the grid sends must match the branch literals below
            // character for character, including case and spaces. A name with no exact match falls
            // through to the placeholder branch instead of failing.
            null -> TransaksiMenuGrid(sessionManager) { destination ->
                currentSubScreen = destination
            }

            "By Operasional" -> Box(Modifier.fillMaxSize()) {
                // The Box with fillMaxSize makes every sub-screen take the full available space,
                // so the enter and exit slides are measured against the whole height. Every onBack
                // in this when only sets the state to null, so a sub-screen always returns to the
                // grid and never opens another sub-screen directly.
                BiayaOperasionalScreen(onBack = { currentSubScreen = null })
            }

            "Kas Keluar" -> Box(Modifier.fillMaxSize()) {
                KasKeluarScreen(onBack = { currentSubScreen = null })
            }

            "Kas Masuk" -> Box(Modifier.fillMaxSize()) {
                KasMasukScreen(onBack = { currentSubScreen = null })
            }

            "Piutang" -> Box(Modifier.fillMaxSize()) {
                PenerimaanPiutangScreen(onBack = { currentSubScreen = null })
            }

            "Hutang" -> Box(Modifier.fillMaxSize()) {
                PembayaranHutangScreen(onBack = { currentSubScreen = null })
            }

            "Transfer" -> Box(Modifier.fillMaxSize()) {
                TransferStockScreen(onBack = { currentSubScreen = null })
            }

            "Pecah Stok" -> Box(Modifier.fillMaxSize()) {
                PecahStockScreen(onBack = { currentSubScreen = null })
            }

            "Stock Opname" -> Box(Modifier.fillMaxSize()) {
                StockOpnameScreen(onBack = { currentSubScreen = null })
            }

            "Jurnal Umum" -> Box(Modifier.fillMaxSize()) {
                JurnalTransaksiScreen(onBack = { currentSubScreen = null })
            }

            "Proses Jurnal" -> Box(Modifier.fillMaxSize()) {
                ProsesJurnalScreen(onBack = { currentSubScreen = null })
            }

            // This branch compares against a value from labels, not a fixed literal. Kotlin checks
            // when branches top to bottom, so if menuProduksi equals one of the literals above,
            // the earlier branch wins. If it equals one of the literals below, SPKScreen opens
            // instead of that screen.
            labels.menuProduksi -> Box(Modifier.fillMaxSize()) {
                SPKScreen(onBack = { currentSubScreen = null })
            }

            "Tiket Servis" -> Box(Modifier.fillMaxSize()) {
                ServiceTicketScreen(onBack = { currentSubScreen = null })
            }

            "Diagnostik" -> Box(Modifier.fillMaxSize()) {
                DiagnostikScreen(onBack = { currentSubScreen = null })
            }

            "Riwayat Servis" -> Box(Modifier.fillMaxSize()) {
                ServiceHistoryScreen(onBack = { currentSubScreen = null })
            }

            "Dashboard Servis" -> Box(Modifier.fillMaxSize()) {
                ServiceDashboardScreen(onBack = { currentSubScreen = null })
            }

            "Reminder Servis" -> Box(Modifier.fillMaxSize()) {
                ReminderServisScreen(onBack = { currentSubScreen = null })
            }

            "Resep" -> Box(Modifier.fillMaxSize()) {
                ResepScreen(onBack = { currentSubScreen = null })
            }

            "Uang Muka Supplier" -> Box(Modifier.fillMaxSize()) {
                UangMukaSupplierScreen(onBack = { currentSubScreen = null })
            }

            "Bilyet Giro" -> Box(Modifier.fillMaxSize()) {
                BilyetGiroScreen(onBack = { currentSubScreen = null })
            }

            "Expedisi" -> Box(Modifier.fillMaxSize()) {
                ExpedisiScreen(onBack = { currentSubScreen = null })
            }

            "Pembelian" -> Box(Modifier.fillMaxSize()) {
                PembelianScreen(onBack = { currentSubScreen = null })
            }

            "Purchase Order" -> Box(Modifier.fillMaxSize()) {
                // The name "Purchase Order" opens StokPerSupplierScreen, so the menu label and the
                // screen it opens differ in name. Keep both in mind when renaming either one.
                StokPerSupplierScreen(onBack = { currentSubScreen = null })
            }

            "Retur Jual" -> Box(Modifier.fillMaxSize()) {
                ReturJualScreen(onBack = { currentSubScreen = null })
            }

            "Retur Beli" -> Box(Modifier.fillMaxSize()) {
                ReturBeliScreen(onBack = { currentSubScreen = null })
            }

            else -> Box(Modifier.fillMaxSize()) {
                // This branch uses screenName, the value AnimatedContent passes in, rather than
                // currentSubScreen. That way the exiting content keeps showing its own name while
                // the state has already changed.
                PlaceholderTransaksiScreen(title = screenName, onBack = { currentSubScreen = null })
            }
        }
    }
}
