/*
 * Builds the desktop status bar for the sales screen from the sale state and the session.
 * PenjualanFooterBar reads session fields and a live count of unsynced records, then passes cart,
 * payment and printer details to infoBarisPenjualan, which joins them into one line with " · ". In
 * order mode, the payment method, bank and change are left out. The total comes from grandTotal
 * instead of totalBayar, and the SO printer replaces the receipt printer.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.emptyFlow
import snr.keikopos.BuildKonfig
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.transaksi.penjualan.MetodeBayarJual
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.namaBankDipilih
import snr.keikopos.global.AppState
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateStringRegional
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.desktop.DesktopStatusBar

@Composable
fun PenjualanFooterBar(
    state: PenjualanState,
    modifier: Modifier = Modifier,
    sessionManager: SessionManager = LocalSessionManager.current
) {
    val epoch = AppState.dbSwitcherEpoch
    // The flow is rebuilt only when dbSwitcherEpoch changes, so a database switch picks up the new
    // repository. When no repository is returned, an empty flow keeps the count at its initial 0.
    val unsyncedFlow = remember(epoch) { RepositoryHelper.syncRepositoryAda()?.unsyncedCountFlow ?: emptyFlow() }
    val unsyncedCount by unsyncedFlow.collectAsState(initial = 0)

    // A blank mode falls back to STAND_ALONE; only CLOUD_VPS gets the cloud label below.
    val modeKoneksi = sessionManager.operationMode.ifBlank { "STAND_ALONE" }
    // Null when there is no expiry date; the type is appended in brackets only when it is
    // non-blank.
    val masaAktif = sessionManager.muExpired?.takeIf { it.isNotBlank() }?.let {
        formatDateStringRegional(it) + (sessionManager.muType?.takeIf { t -> t.isNotBlank() }?.let { t -> " ($t)" } ?: "")
    }
    // Joins the non-blank id and name with " - ", so a name alone shows just the name; null when
    // both are missing.
    val userSesi = listOfNotNull(
        sessionManager.userId?.takeIf { it.isNotBlank() },
        sessionManager.userName?.takeIf { it.isNotBlank() }
    ).joinToString(" - ").takeIf { it.isNotBlank() }

    val isOrderMode = state.isOrderMode
    val namaBank = if (isOrderMode) null else namaBankDipilih(state.selectedBank, state.availableBanks).takeIf { it.isNotBlank() }
    DesktopStatusBar(
        namaPerusahaan = sessionManager.currentPerusahaan?.naPer,
        lokasi = sessionManager.lokasi,
        modeKoneksi = modeKoneksi,
        labelKoneksi = if (modeKoneksi == "CLOUD_VPS") "cloud" else "lokal",
        modifier = modifier,
        infoBaris = infoBarisPenjualan(
            noTrx = state.noTrx,
            sumberSoOrder = state.sourceNoOrder,
            jumlahItem = state.cartItems.size,
            totalQty = state.cartItems.sumOf { it.qty ?: 0.0 },
            totalNilai = if (isOrderMode) state.grandTotal else state.totalBayar,
            kembali = if (isOrderMode) 0.0 else state.kembali,
            metodeBayar = if (isOrderMode) null else MetodeBayarJual.label(state.metodeBayar),
            namaAkunBank = namaBank,
            labelPrinter = if (isOrderMode) "Cetak SO" else "Struk",
            namaPrinter = if (isOrderMode) sessionManager.fakturPrinterName else sessionManager.printerName
        ),
        unsyncedCount = unsyncedCount,
        terminalId = sessionManager.terminalId,
        userSesi = userSesi,
        level = sessionManager.level?.takeIf { it.isNotBlank() },
        masaAktif = masaAktif,
        appVersion = BuildKonfig.APP_VERSION,
        isDesktop = true
    )
}

fun infoBarisPenjualan(
    noTrx: String,
    sumberSoOrder: String? = null,
    jumlahItem: Int,
    totalQty: Double,
    totalNilai: Double,
    kembali: Double,
    metodeBayar: String?,
    namaAkunBank: String?,
    labelPrinter: String,
    namaPrinter: String?
): String = buildList {
    // A blank transaction number adds no segment; a non-blank source order adds " (dari SO ...)".
    noTrx.trim().takeIf { it.isNotBlank() }?.let { nomor ->
        val suffix = sumberSoOrder?.trim()?.takeIf { it.isNotBlank() }?.let { " (dari SO $it)" } ?: ""
        add("$nomor$suffix")
    }
    add(
        if (jumlahItem <= 0) "Keranjang kosong"
        else "$jumlahItem item · ${formatThousandSeparator(totalQty)} qty"
    )
    val metode = metodeBayar?.trim().orEmpty()
    // A method of "-" counts as no method, so no payment segment is added.
    if (metode.isNotBlank() && metode != "-") {
        val namaBank = namaAkunBank?.trim().orEmpty()
        add(if (namaBank.isNotBlank()) "Bayar $metode ($namaBank)" else "Bayar $metode")
    }
    // A total of zero or below hides both the total and the change segments.
    if (totalNilai > 0.0)
        add("Total Rp ${formatCurrency(totalNilai)}")
    // Positive kembali is change due; negative is a shortfall shown as its absolute value, e.g.
    // -5000 shows as Kurang with 5000 formatted.
    if (totalNilai > 0.0 && kembali != 0.0) {
        add(
            if (kembali > 0.0) "Kembali Rp ${formatCurrency(kembali)}"
            else "Kurang Rp ${formatCurrency(kotlin.math.abs(kembali))}"
        )
    }
    // A blank name, or "none" in any letter case, counts as no printer chosen.
    val printer = namaPrinter?.trim().orEmpty()
    add(
        if (printer.isNotBlank() && !printer.equals("none", true)) "$labelPrinter $printer"
        else "$labelPrinter belum dipilih"
    )
}.joinToString(" · ")
