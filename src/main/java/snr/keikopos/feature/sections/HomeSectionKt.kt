package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.STAND_ALONETransaction

// Home screen sections (stand-alone transactions and notifications) and the
// handlers for its sub-screens and toast messages.
@Composable
private fun HomeSTAND_ALONETransactions(
    items: List<STAND_ALONETransaction>,
    isSyncing: Boolean,
    onSyncNow: () -> Unit,
    onLihatSemua: () -> Unit
) {
    // With no transactions, nothing is drawn, not even an empty card.
    if (items.isEmpty()) return
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        StandAloneTransactionsCardContent(isSyncing, onSyncNow, items, onLihatSemua)
    }
}

@Composable
private fun HomeNotificationList(
    items: List<NotificationItem>,
    onBuka: (String) -> Unit
) {

    // Unlike the transactions card, this card is drawn even when items is empty.
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        NotificationListCardContent(items, onBuka)
    }
}

private fun showHomeMessage(
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    snackbarHostState: SnackbarHostState,
    message: String,
    level: ToastLevel
) {
    // The level is set before the snackbar is queued, so the host already has the new level when
    // this message appears. showSnackbar suspends until the snackbar is dismissed, so it runs in
    // its own coroutine and this function returns at once.
    toastLevel.value = level
    scope.launch {
        snackbarHostState.showSnackbar(message)
    }
}

// Opens the chosen menu as a tab when tabs are in use, otherwise as a sub-screen.
private fun openHomeMenu(currentSubScreen: MutableState<String>, label: String) {
    // The tab setting is read once per call. Labels without a tab entry always go to the
    // sub-screen, even when tabs are in use.
    val useTabs = DocTabs.pakaiTab
    when (label) {
        "Barang" -> if (useTabs) DocTabs.openScreen("MasterBarang", "Master Barang", content = { MasterBarangScreen() })
        else currentSubScreen.value = label
        "Hitung Kas" -> if (useTabs) DocTabs.openScreen("HitungKas", "Hitung Kas", content = { HitungKasScreen() })
        else currentSubScreen.value = label
        "Operasional" -> if (useTabs) DocTabs.openScreen("BiayaOperasional", "Operasional", content = { BiayaOperasionalScreen() })
        else currentSubScreen.value = label
        "Stok Opname" -> if (useTabs) DocTabs.openScreen("StockOpname", "Stok Opname", content = { StockOpnameScreen() })
        else currentSubScreen.value = label
        "Setting" -> if (useTabs) DocTabs.openScreen("Settings", "Settings", content = { SettingsScreen() })
        else currentSubScreen.value = label
        "Transaksi Pending" -> if (useTabs) DocTabs.openScreen("TransaksiPending", "Transaksi Belum Terkirim", content = { TransaksiPendingScreen() })
        else currentSubScreen.value = label
        else -> currentSubScreen.value = label
    }
}

/**
 * Identity keeps the sign and the negated ones flip it, e.g. 300 gives 300 or -300.
 */
private val transitionOffset0: (Int) -> Int = { it }

private val transitionOffset1: (Int) -> Int = { -it }

private val transitionOffset2: (Int) -> Int = { it }

private val transitionOffset3: (Int) -> Int = { -it }

private val transitionOffset4: (Int) -> Int = { -it }

private val transitionOffset5: (Int) -> Int = { it }
