/*
 * Helpers for a tools section built with Compose. Small wrappers read and write the section's
 * state holders: sync status, previous sync status, snackbar level and current tool screen name.
 * The force-sync click handler uses the sync status and the tool screen name to decide where the
 * force-sync choices appear. Other helpers pick the slide transition, fill a lazy grid with menu
 * items, run a menu item by its title and show a snackbar styled by the stored level.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.feature.tools.ForceSyncChoicesFullScreenBinding
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel

private fun isSyncingValue(isSyncing: State<Boolean>): Boolean = isSyncing.value

private fun wasSyncingValue(wasSyncing: MutableState<Boolean>): Boolean = wasSyncing.value

/**
 * Writing `.value` on a MutableState makes composables that read it recompose.
 */
private fun setWasSyncing(wasSyncing: MutableState<Boolean>, value: Boolean) {
    wasSyncing.value = value
}

private fun lastSnackbarLevelValue(lastSnackbarLevel: MutableState<ToastLevel>): ToastLevel =
    lastSnackbarLevel.value

private fun setLastSnackbarLevel(lastSnackbarLevel: MutableState<ToastLevel>, level: ToastLevel) {
    lastSnackbarLevel.value = level
}

private fun currentToolScreenValue(currentToolScreen: MutableState<String>): String = currentToolScreen.value

private fun setCurrentToolScreen(currentToolScreen: MutableState<String>, s: String) {
    currentToolScreen.value = s
}

/**
 * Does nothing while a sync is running. Otherwise it checks three cases in order: a DocTabs tab
 * when `DocTabs.pakaiTab` is set, then a pushed full-screen binding on narrow screens, and
 * otherwise an inline screen for wide layouts.
 */
private fun onForceSyncClick(
    navigator: Navigator,
    isSyncing: State<Boolean>,
    currentToolScreen: MutableState<String>
) {
    if (isSyncingValue(isSyncing)) return
    
    val isWide = CommonUiDimens.isWideScreen()
    if (DocTabs.pakaiTab) {
        DocTabs.openScreen("ForceSyncChoices", "Force Sync") {
            ForceSyncChoicesFullScreenBinding().Content()
        }
    } else if (!isWide) {
        navigator.push(ForceSyncChoicesFullScreenBinding())
    } else {
        // Stores the key "ForceSyncChoices" so the wide layout can show that tool in place.
        setCurrentToolScreen(currentToolScreen, "ForceSyncChoices")
    }
}

// Content slides up when a target is set and slides down when it is cleared.
private fun toolsSectionTransition(scope: AnimatedContentTransitionScope<*>): ContentTransform {
    // With a content height of 400, a non-null target enters from y = 400 while the old content
    // leaves to y = -400. When the target is null, both directions are reversed.
    return if (scope.targetState != null) {
        (slideInVertically(initialOffsetY = { fullHeight -> fullHeight }) + fadeIn()) togetherWith
                (slideOutVertically(targetOffsetY = { fullHeight -> -fullHeight }) + fadeOut())
    } else {
        (slideInVertically(initialOffsetY = { fullHeight -> -fullHeight }) + fadeIn()) togetherWith
                (slideOutVertically(targetOffsetY = { fullHeight -> fullHeight }) + fadeOut())
    }
}

private fun selectMenuItem(menuItems: List<ToolsMenuItem>, judul: String) {
    // Only the first item whose title matches runs. If no title matches or `onClick` is null,
    // nothing happens.
    menuItems.firstOrNull { it.title == judul }?.onClick?.invoke()
}

private fun addMenuItems(
    menuItems: List<ToolsMenuItem>,
    lazyVerticalGrid: LazyGridScope
) {
    // Adds one grid cell per item, with cell content built from the same list.
    lazyVerticalGrid.items(menuItems, itemContent = toolsMenuItemContent(menuItems))
}

@Composable
private fun ToolsSectionSnackbar(
    lastSnackbarLevel: MutableState<ToastLevel>,
    data: SnackbarData
) {
    // The level is read during composition, so the snackbar's style follows whatever level is
    // stored at that moment.
    CustomToastSnackbar(data, lastSnackbarLevelValue(lastSnackbarLevel))
}
