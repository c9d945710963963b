/*
 * Hosts the reports area: a menu of reports plus one report at a time, chosen by a screen name
 * held in local state. Picking an entry sets that name, and the animated switch slides to the
 * matching report. Each report's onBack sets the name back to null, which falls into the else
 * branch and shows the menu again. On narrow screens several reports are pushed onto the Voyager
 * navigator instead of being drawn inline; their onBack clears the state and pops that screen.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.akuntansi.jurnal.JurnalReportScreen
import snr.keikopos.feature.laporan.custom.ui.CustomReportScreen
import snr.keikopos.feature.laporan.diskoverride.DiskonOverrideScreen
import snr.keikopos.feature.laporan.ppn.PpnReportScreen
import snr.keikopos.feature.laporan.ppn.PpnReportType
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirScreen
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.laporan.stock.ui.StokPerSupplierScreen
import snr.keikopos.feature.laporan.voidlog.VoidLogScreen
import snr.keikopos.global.AppState

@Composable
fun LaporanSection(
    navigator: Navigator,
    sessionManager: SessionManager,
    currentSubScreen: String?,
    animatedContentScope: AnimatedContentScope,
    onNavigate: (String) -> Unit,
) {
    // currentSubScreen only seeds the state, because remember has no key. If the caller passes a
    // different value later, the shown screen does not change; only the callbacks below change it.
    var activeSubScreen by remember { mutableStateOf(currentSubScreen) }

    // Every switch uses the same animation: new content enters from the right edge while the old
    // content leaves to the left, both with the same duration and easing. Going back to the menu
    // therefore also slides right to left.
    AnimatedContent(
        targetState = activeSubScreen,
        transitionSpec = {
            slideInHorizontally(
                animationSpec = tween(
                    SimplePOSTheme.Motion.NORMAL,
                    easing = SimplePOSTheme.Motion.EasingEmphasized,
                ),
                initialOffsetX = { it },
            ) togetherWith slideOutHorizontally(
                animationSpec = tween(
                    SimplePOSTheme.Motion.NORMAL,
                    easing = SimplePOSTheme.Motion.EasingEmphasized,
                ),
                targetOffsetX = { -it },
            )
        },
        modifier = Modifier.fillMaxSize(),
        label = "LaporanSubscreen",
    ) { screen ->
        when (screen) {
            "Rekap Kasir" -> {
                // Width is read inside the branch, so a change in window width recomposes it and
                // can switch between the inline view and the pushed view.
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    // Narrow screens open the report as its own navigator screen
                    LaunchedEffect(Unit) {
                        // LaunchedEffect(Unit) runs once each time this branch enters composition,
                        // so the push happens after composition and not on every recompose. onBack
                        // clears the name before popping, so this section shows the menu
                        // afterwards instead of the report branch.
                        navigator.push(
                            RekapKasirScreen(onBack = {
                                activeSubScreen = null
                                navigator.pop()
                            }),
                        )
                    }
                } else {
                    val repositorySwitcher = LocalRepositorySwitcher.current
                    // The view model lives only while this branch stays composed. Going back to
                    // the menu and opening Rekap Kasir again builds a new one with the current
                    // repository switcher.
                    val viewModel = remember {
                        RekapKasirViewModel(sessionManager, repositorySwitcher)
                    }
                    RekapKasirScreen(viewModel = viewModel, onBack = { activeSubScreen = null })
                }
            }
            "PPN Masukan" -> {
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    LaunchedEffect(Unit) {
                        navigator.push(
                            PpnReportScreen(type = PpnReportType.MASUKAN, onBack = {
                                activeSubScreen = null
                                navigator.pop()
                            }),
                        )
                    }
                } else {
                    // In the inline variant nothing was pushed, so onBack only resets the state
                    // and does not pop.
                    PpnReportScreen(type = PpnReportType.MASUKAN, onBack = { activeSubScreen = null })
                }
            }
            "PPN Keluaran" -> {
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    LaunchedEffect(Unit) {
                        navigator.push(
                            PpnReportScreen(type = PpnReportType.KELUARAN, onBack = {
                                activeSubScreen = null
                                navigator.pop()
                            }),
                        )
                    }
                } else {
                    PpnReportScreen(type = PpnReportType.KELUARAN, onBack = { activeSubScreen = null })
                }
            }
            // ── Stok ──────────────────────────────────────────────────────────
            "Stok per Supplier (Interaktif)" -> {
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    LaunchedEffect(Unit) {
                        navigator.push(
                            StokPerSupplierScreen(onBack = {
                                activeSubScreen = null
                                navigator.pop()
                            }),
                        )
                    }
                } else {
                    StokPerSupplierScreen(onBack = { activeSubScreen = null })
                }
            }
            "Diskon Override" -> {
                // Diskon Override, Jurnal List and Log Void are always drawn inline, whatever the
                // screen width.
                DiskonOverrideScreen(onBack = { activeSubScreen = null })
            }
            // ── Jurnal List ───────────────────────────────────────────────────
            "Jurnal List" -> {
                JurnalReportScreen(onBack = { activeSubScreen = null })
            }
            "Custom Report" -> {
                val isWide by AppState.isWideScreenState()
                if (!isWide) {
                    LaunchedEffect(Unit) {
                        navigator.push(
                            CustomReportScreen(onBack = {
                                activeSubScreen = null
                                navigator.pop()
                            }),
                        )
                    }
                } else {
                    CustomReportScreen(onBack = { activeSubScreen = null })
                }
            }
            // ── Log Void ──────────────────────────────────────────────────────
            "Log Void" -> {
                VoidLogScreen(onBack = { activeSubScreen = null })
            }
            // ── Menu utama Laporan ────────────────────────────────────────────
            else -> {
                // Keyed on sessionManager, so the same lambda is reused until the session object
                // changes. Each selection is logged with the user id, or an empty id when there is
                // none.
                val onMenuSelect = remember(sessionManager) {
                    { menu: String ->
                        val userId = sessionManager.getUserId() ?: ""
                        // For example, selecting "Stok per Supplier" logs the event
                        // "MENU_LAPORAN_Stok per Supplier" with the text "Accessed Stok per
                        // Supplier Report".
                        ActivityLogger.log("MENU_LAPORAN_$menu", userId, "Accessed %s Report".format(menu))
                        // Only "Stok per Supplier" changes the view here, mapping to the
                        // interactive branch's name. Every other menu name is just logged.
                        when (menu) {
                            "Stok per Supplier" -> activeSubScreen = "Stok per Supplier (Interaktif)"
                        }
                    }
                }
                // Sets any name as given. A name that matches no branch falls into else, so the
                // menu stays visible.
                val onSubScreen = remember { { screen: String -> activeSubScreen = screen } }
                // onNavigate is passed through unchanged; this section does not handle it.
                LaporanMenuContent(
                    sessionManager = sessionManager,
                    onNavigate = onNavigate,
                    onMenuSelect = onMenuSelect,
                    onSubScreen = onSubScreen,
                )
            }
        }
    }
}
