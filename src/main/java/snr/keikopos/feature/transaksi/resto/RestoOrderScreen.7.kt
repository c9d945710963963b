package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.theme.SuccessSoft

/**
 * Top bar actions of the resto order screen: on wide, non-Android screens the
 * F1-F5 shortcut hints followed by a divider, then the history and help buttons.
 */
@Composable
fun RowScope.RestoOrderTopBarActions(
    isWideScreenState: State<Boolean>,
    currentMejaId: String,
    scope: CoroutineScope,
    cartPerMeja: SnapshotStateMap<String, Any?>,
    selectedMejaState: MutableState<Any?>,
    tipeOrderState: MutableState<Any?>,
    namaPelayanState: MutableState<Any?>,
    snackbarHostState: SnackbarHostState,
    showPaymentDialogState: MutableState<Boolean>,
    showSplitDialogState: MutableState<Boolean>,
    showGabungDialogState: MutableState<Boolean>,
    showHistorySheetState: MutableState<Boolean>,
    historyPeriodState: MutableState<Any?>,
    historyDariState: MutableState<Any?>,
    historySampaiState: MutableState<Any?>,
    historySearchQueryState: MutableState<Any?>,
    historyItemsState: MutableState<Any?>
) {
    // Only the hints and their divider depend on screen width and platform; the history and help
    // buttons always show.
    if (isWideScreenState.value && !CommonUiDimens.isAndroid()) {
        // The F-key names are only drawn as badges here; this list does not listen for key presses
        // itself.
        val shortcuts = listOf(
            Triple("F1", "Bayar", MaterialTheme.colorScheme.primary) to remember {
                { showPaymentDialogState.value = true }
            },
            Triple("F2", "Dapur", SuccessSoft) to remember(currentMejaId, scope) {
                {
                    // currentMejaId is a plain String captured by value, so it is a remember key;
                    // without it the cached lambda would keep sending the table that was selected
                    // first.
                    sendToKitchen(
                        scope,
                        cartPerMeja,
                        currentMejaId,
                        selectedMejaState,
                        tipeOrderState,
                        namaPelayanState,
                        snackbarHostState
                    )
                }
            },
            Triple("F3", "Split", MaterialTheme.colorScheme.secondary) to remember {
                { showSplitDialogState.value = true }
            },
            Triple("F4", "Gabung", MaterialTheme.colorScheme.tertiary) to remember {
                { showGabungDialogState.value = true }
            },
            Triple("F5", "Riwayat", MaterialTheme.colorScheme.onSurfaceVariant) to remember(scope) {
                {
                    showHistorySheetState.value = true
                    // The sheet flag is set before the history load starts, and the list button
                    // below repeats this same order; keep the two in step.
                    loadHistory(
                        scope,
                        historyPeriodState,
                        historyDariState,
                        historySampaiState,
                        historySearchQueryState,
                        historyItemsState,
                        snackbarHostState
                    )
                }
            }
        )
        // List order fixes display order, F1 through F5 left to right.
        shortcuts.forEach { (info, action) ->
            val (key, label, color) = info
            Row(
                modifier = Modifier
                    .clip(MaterialTheme.shapes.extraSmall)
                    .clickable(onClick = remember(action) { { action() } })
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BadgeBox(key, color)
                Spacer(Modifier.size(4.dp))
                Text(
                    label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        // The divider is drawn only with the hints, separating them from the always-present
        // buttons.
        VerticalDivider(
            modifier = Modifier
                .height(24.dp)
                .padding(horizontal = 8.dp),
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }
    CustomIconButton(
        Icons.AutoMirrored.Filled.List,
        remember(scope) {
            {
                // Same action as the F5 hint, so the history sheet stays reachable when the hints
                // are hidden on narrow or Android screens.
                showHistorySheetState.value = true
                loadHistory(
                    scope,
                    historyPeriodState,
                    historyDariState,
                    historySampaiState,
                    historySearchQueryState,
                    historyItemsState,
                    snackbarHostState
                )
            }
        },
        contentDescription = "History",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
        size = 32.dp,
        iconPadding = 4.dp
    )
    HelpButton("Resto Order")
}
