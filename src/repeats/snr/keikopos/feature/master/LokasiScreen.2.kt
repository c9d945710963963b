/*
 * Shows a location master list and keeps a filtered, sorted copy of it in sync with user input.
 * Entries stream from UnitMaster.lokasi into listLokasi, and a database reload is requested once
 * on entry. A keyed effect then rebuilds filteredLokasi whenever the list, search text, sort key
 * or sort direction changes. The rebuild matches text in lokasi or ket and orders by either field.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.LokasiModel

@Composable
fun LokasiScreen() {
    val coroutineScope = rememberCoroutineScope()

    // ── UI State ──────────────────────────────────────────
    // Responsive breakpoint
    val isWideScreen by rememberUpdatedState(LocalConfiguration.current.screenWidthDp > 600)
    var toastLevel by remember { mutableStateOf(ToastLevel.INFO) }

    var listLokasi by remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    var filteredLokasi by remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    var searchText by remember { mutableStateOf("") }
    var urutKey by remember { mutableStateOf("kode") }
    var urutNaik by remember { mutableStateOf(false) }

    var lokasiItem by remember { mutableStateOf(LokasiModel()) }
    var isEdit by remember { mutableStateOf(false) }
    var idLokasiForm by remember { mutableStateOf("") }

    var showListDialog by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    var jumlahStokLokasi by remember { mutableStateOf(0) }
    var showUpgradeDialog by remember { mutableStateOf(false) }
    var upgradeMessage by rememberSaveable { mutableStateOf("") }

    // ── Load & Sync Data ──────────────────────────────────
    LaunchedEffect(Unit) {
        // The collection runs in the remembered scope rather than the effect's scope, so it lasts
        // until the screen leaves composition. Each emission replaces listLokasi, which restarts
        // the search effect below.
        UnitMaster.lokasi
            .onEach { entries ->
                // Only assign here; filtering and sorting happen in the search effect below
                listLokasi = entries
            }
            .launchIn(coroutineScope)
    }


    LaunchedEffect(Unit) {
        // Runs only once, on first composition, because the Unit key never changes.
        reloadLokasiFromDatabase()
    }


    // Pencarian
    LaunchedEffect(searchText, urutKey, urutNaik, listLokasi) {
        // A blank or whitespace-only search becomes empty here, so every entry passes the filter.
        val key = searchText.trim().lowercase()
        // Changing any of the four keys cancels this coroutine while it waits, so only the last
        // change within 120 ms is applied.
        delay(120) // Debounce
        filteredLokasi = listLokasi
            .filter { l ->
                key.isEmpty() ||
                        l.lokasi.lowercase().contains(key) ||
                        l.ket.lowercase().contains(key)
            }
            .sortedWith{l1, l2 ->
                val result = when(urutKey){
                    "kode" -> l1.lokasi.compareTo(l2.lokasi,ignoreCase = true)
                    "nama" -> l1.ket.compareTo(l2.ket,ignoreCase = true)
                    else -> 0
                }
                // urutNaik starts false, so the default order is descending. Comparing "A" with
                // "B" gives a negative result, which is negated to positive, so "B" sorts first.
                // An unknown urutKey yields 0, and the stable sort then keeps the filtered order.
                if(urutNaik) result else -result
            }
    }
}
