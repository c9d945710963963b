/*
 * The tools section shows either its menu or one tool screen, keyed by a string. The menu layout
 * depends on platform and width: a compact Android grid, or a lazy grid with adaptive columns. The
 * chosen tool itself decides when to leave, by writing null into the shared currentToolScreen
 * state. Because the function takes an AnimatedContentScope receiver, it can only be called inside
 * an animated content block.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.akuntansi.CrossCheckScreen
import snr.keikopos.feature.help.HelpScreen
import snr.keikopos.feature.sections.home_android.MenuAndroidGrid
import snr.keikopos.feature.sections.home_android.MenuEntriAndroid
import snr.keikopos.feature.sections.home_android.sorotanSering
import snr.keikopos.feature.tools.AboutScreen
import snr.keikopos.feature.tools.BarcodePrintScreen
import snr.keikopos.feature.tools.CekJurnalScreen
import snr.keikopos.feature.tools.ExportImportScreen
import snr.keikopos.feature.tools.ForceSyncChoicesScreen
import snr.keikopos.feature.tools.JurnalPenutupScreen
import snr.keikopos.feature.tools.KelolaDatabaseScreen
import snr.keikopos.feature.tools.LabelHargaPrintScreen
import snr.keikopos.feature.tools.PrinterTestScreen
import snr.keikopos.feature.tools.SelisihStokScreen
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.tools.TutupBukuScreen
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.menuColumns
import snr.keikopos.global.menuVerticalSpacing

// Picks a tool screen from its name; with no name set, draws the tools menu
// with its grid and snackbar host. Each tool's back action clears the name.
@Composable
private fun AnimatedContentScope.ToolsScreenContent(
    menuItems: List<ToolsMenuItem>,
    snackbarHostState: SnackbarHostState,
    isWideScreen: Boolean,
    lastSnackbarLevel: MutableState<String?>,
    currentToolScreen: MutableState<String?>,
    screenName: String?,
) {
    // The branch is chosen from screenName, not from currentToolScreen.value. Names must match
    // exactly, case included, and an unknown name falls to the empty else branch, which draws
    // nothing.
    when (screenName) {
        // The Box layers the menu and the snackbar host, so the host can be aligned at the bottom
        // over the grid.
        null -> Box(modifier = Modifier.fillMaxSize()) {
            // This reads the global CommonUiDimens flags rather than the isWideScreen parameter,
            // so the two checks in this function may disagree.
            if (CommonUiDimens.isAndroid && !CommonUiDimens.isWideScreen) {
                // Each menu item is rebuilt on every recomposition, and the last argument is the
                // negation of isLoading, so an item that is still loading passes false.
                val entries = menuItems.map { item ->
                    MenuEntriAndroid(item.title, item.description, item.icon, item.color, !item.isLoading)
                }
                // This is keyed on menuItems, so sorotanSering runs again only when a list that is
                // not equal to the previous one arrives.
                val sorotan = remember(menuItems) { sorotanSering(menuItems.map { it.title }) }
                // The grid reports a tapped entry by its title, and highlightMenuItem looks the
                // item up in menuItems by that title.
                MenuAndroidGrid(
                    entries,
                    { judul -> highlightMenuItem(menuItems, judul) },
                    sorotan = sorotan,
                )
            } else {
                // This is the path for wide screens and for non-Android platforms.
                LazyVerticalGrid(
                    columns = menuColumns(
                        if (CommonUiDimens.isAndroid && !CommonUiDimens.isWideScreen) {
                            GridCells.Fixed(3)
                        } else {
                            // Here each column is at least 240 dp wide on a wide screen, otherwise
                            // 160 dp. So an 800 dp wide grid fits three columns wide or four
                            // narrow ones.
                            GridCells.Adaptive(if (CommonUiDimens.isWideScreen) 240.dp else 160.dp)
                        }
                    ),
                    contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
                    verticalArrangement = Arrangement.spacedBy(menuVerticalSpacing(CommonUiDimens.spacingMd)),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                ) {
                    // The grid scope is passed in explicitly, so menuGridContent adds its items to
                    // this grid.
                    menuGridContent(menuItems, this)
                }
            }
            // Horizontal insets use the isWideScreen parameter, so the snackbar spans the full
            // width on narrow screens. The bottom inset of spacingLg always applies.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(
                        start = if (isWideScreen) CommonUiDimens.spacingLg else 0.dp,
                        top = 0.dp,
                        end = if (isWideScreen) CommonUiDimens.spacingLg else 0.dp,
                        bottom = CommonUiDimens.spacingLg,
                    ),
            ) { data ->
                snackbarContent(lastSnackbarLevel, data)
            }
        }

        "Settings" -> Box(modifier = Modifier.fillMaxSize()) {
            // Settings is the only screen opened through ContentWithBack, and its back lambda
            // resets the shared state to return to the menu.
            SettingScreen().ContentWithBack { currentToolScreen.value = null }
        }

        "PrinterTest" -> Box(modifier = Modifier.fillMaxSize()) {
            // The printer test, barcode and price label screens are classes whose ContentBody
            // takes the back lambda.
            PrinterTestScreen().ContentBody { currentToolScreen.value = null }
        }

        "ForceSyncChoices" -> Box(modifier = Modifier.fillMaxSize()) {
            // The remaining tools are composables that take the back action as a trailing lambda.
            ForceSyncChoicesScreen { currentToolScreen.value = null }
        }

        "TutupBuku" -> Box(modifier = Modifier.fillMaxSize()) {
            TutupBukuScreen { currentToolScreen.value = null }
        }

        "JurnalPenutup" -> Box(modifier = Modifier.fillMaxSize()) {
            JurnalPenutupScreen { currentToolScreen.value = null }
        }

        "CekJurnal" -> Box(modifier = Modifier.fillMaxSize()) {
            CekJurnalScreen { currentToolScreen.value = null }
        }

        "CrossCheck" -> Box(modifier = Modifier.fillMaxSize()) {
            CrossCheckScreen { currentToolScreen.value = null }
        }

        "SelisihStok" -> Box(modifier = Modifier.fillMaxSize()) {
            SelisihStokScreen { currentToolScreen.value = null }
        }

        "KelolaDB" -> Box(modifier = Modifier.fillMaxSize()) {
            KelolaDatabaseScreen { currentToolScreen.value = null }
        }

        "ExportImport" -> Box(modifier = Modifier.fillMaxSize()) {
            ExportImportScreen { currentToolScreen.value = null }
        }

        "CetakBarcode" -> Box(modifier = Modifier.fillMaxSize()) {
            BarcodePrintScreen().ContentBody { currentToolScreen.value = null }
        }

        "CetakLabelHarga" -> Box(modifier = Modifier.fillMaxSize()) {
            LabelHargaPrintScreen().ContentBody { currentToolScreen.value = null }
        }

        "Help" -> Box(modifier = Modifier.fillMaxSize()) {
            // HelpScreen gets its back action as a positional argument inside the parentheses, not
            // as a trailing lambda.
            HelpScreen({ currentToolScreen.value = null })
        }

        "About" -> Box(modifier = Modifier.fillMaxSize()) {
            AboutScreen { currentToolScreen.value = null }
        }

        else -> {}
    }
}
