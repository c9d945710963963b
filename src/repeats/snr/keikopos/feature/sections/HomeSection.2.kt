/*
 * Private building blocks for a home screen: a content transition keyed on a Pair of a direction
 * flag and an optional value, plus three composables that pass their arguments through to the
 * shortcut grid, the notification and offline-transaction lists, and the styled snackbar. The
 * transition is an extension on AnimatedContentTransitionScope, so it runs inside an
 * AnimatedContent transitionSpec whose state has that Pair shape. The wrappers keep no state of
 * their own. The transactions and snackbar wrappers read State values during composition, so what
 * they show follows those states.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlin.Pair
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel

// A non-null second value on either side selects the first transition;
// otherwise the first value picks the direction of the slide.
private fun <T> AnimatedContentTransitionScope<Pair<Boolean, T?>>.homeSectionContentTransform(): ContentTransform {
    // The branches are tested in order, so the non-null check wins over the direction flag. A
    // change from (true, null) to (false, x) still uses the half-height entry, not the downward
    // slide.
    return when {
        // Entering or leaving a state with a non-null second value enters from half height and
        // exits only a sixth up. With full = 600 px, content enters 300 below and the old content
        // exits 100 above.
        targetState.second != null || initialState.second != null -> {
            (
                slideInVertically(initialOffsetY = { full -> full / 2 }) + fadeIn()
                ) togetherWith (
                slideOutVertically(targetOffsetY = { full -> -full / 6 }) + fadeOut()
                )
        }
        // True moves content upward: new content rises from a third below while the old leaves a
        // third up. False mirrors both offsets.
        targetState.first -> {
            (
                slideInVertically(initialOffsetY = { full -> full / 3 }) + fadeIn()
                ) togetherWith (
                slideOutVertically(targetOffsetY = { full -> -full / 3 }) + fadeOut()
                )
        }
        else -> {
            (
                slideInVertically(initialOffsetY = { full -> -full / 3 }) + fadeIn()
                ) togetherWith (
                slideOutVertically(targetOffsetY = { full -> full / 3 }) + fadeOut()
                )
        }
    }
}

/**
 * Holds no logic of its own: every argument goes to HomeShortcutGrid unchanged.
 */
@Composable
private fun homeShortcutSection(
    sessionManager: SessionManager,
    onNavigate: (String) -> Unit,
    wide: Boolean,
    hak: HakAksesEntity,
    onShowMessage: (String, String) -> Unit,
    isPhoneLandscape: Boolean,
    onOpenSubScreen: (String) -> Unit,
) {
    // The only renaming is hak, which the grid receives as hakAkses.
    HomeShortcutGrid(
        sessionManager = sessionManager,
        onNavigate = onNavigate,
        wide = wide,
        hakAkses = hak,
        onShowMessage = onShowMessage,
        isPhoneLandscape = isPhoneLandscape,
        onOpenSubScreen = onOpenSubScreen,
    )
}

@Composable
private fun homeTransactionsSection(
    notifications: List<NotificationItem>,
    onOpenSubScreen: (String) -> Unit,
    onSyncNow: () -> Unit,
    offlineTransactions: State<List<STAND_ALONETransaction>>,
    isSyncing: State<Boolean>,
) {
    // Notifications sit above the offline list, separated by spacingMd.
    Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
        // onOpenSubScreen is passed as onBuka with no wrapping. The offline list below instead
        // gets a remembered lambda fixed to the "Transaksi Pending" key, and the remember key
        // means that lambda is rebuilt only when onOpenSubScreen changes.
        HomeNotificationList(
            items = notifications,
            onBuka = onOpenSubScreen,
        )
        // Reading both .value here ties this section's recomposition to changes in the offline
        // list and the sync flag.
        HomeSTAND_ALONETransactions(
            items = offlineTransactions.value,
            isSyncing = isSyncing.value,
            onSyncNow = onSyncNow,
            onLihatSemua = remember(onOpenSubScreen) { { onOpenSubScreen("Transaksi Pending") } },
        )
    }
}

/**
 * Taking the MutableState rather than a ToastLevel moves the read into this composable's scope
 * instead of the caller's.
 */
@Composable
private fun homeToastSnackbar(
    toastLevel: MutableState<ToastLevel>,
    data: SnackbarData,
) {
    // toastLevel is read at composition, so a changed level restyles the current snackbar.
    CustomToastSnackbar(
        snackbarData = data,
        level = toastLevel.value,
    )
}
