/*
 * Renders the transaction section: a tab bar of open document tabs on top, and below it either the
 * open document for the selected title or a menu grid of three entries. The selection is a title
 * string kept with rememberSaveable and keyed on DocTabs.tabs, so it resets whenever the tab list
 * changes, and menu taps only write a title into it. A document shows only when an open tab
 * carries that exact title. Its back action closes that tab through DocTabs, which changes the tab
 * list and so also resets the selection. PlaceholderTransaksiScreen renders every open document
 * here, showing its title and a back button.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton

@Composable
fun TransaksiSection() {
    // Every menu title and the no-selection marker come from LocalStrings, so the selection
    // compares localized strings.
    val strings = LocalStrings.current
    // isNarrow sets both the column count and the grid's top padding.
    val isNarrow = LocalIsNarrow.current
    // With three items, the four-column layout leaves one cell empty.
    val columns = if (isNarrow) 2 else 4
    // The tab list is read once per composition and drives both the selection reset and showDoc.
    val openScreens = DocTabs.tabs.value
    // Keyed on the open tab list, so any change to that list resets the selection to the first
    // tab's title. If there are no tabs, or the first title is blank, the selection falls back to
    // transaksiMenu016, which the check below treats as "no document selected".
    var currentSubScreen by rememberSaveable(openScreens) {
        // Example: with tabs titled "A" and "B", the selection starts at "A". Closing both tabs
        // resets it to transaksiMenu016, and the menu shows.
        mutableStateOf(openScreens.firstOrNull()?.title?.ifBlank { strings.transaksiMenu016 } ?: strings.transaksiMenu016)
    }
    // This uses plain remember, so the count is lost on configuration change. It still survives
    // switching between the menu and a document, because this state lives above both branches.
    var lokasiCount by remember { mutableStateOf(0) }
    // Held at this level, so the document scroll position survives switching to the menu and back.
    // It is applied only in the document view.
    val scrollState = rememberScrollState()
    // Because the selection also resets whenever tabs change, the document shown is the first
    // tab's unless a later tap matched another open tab's title.
    val showDoc = openScreens.isNotEmpty() && currentSubScreen != strings.transaksiMenu016 && openScreens.any { it.title == currentSubScreen }
    // The menu grid scrolls on its own, so only the document view scrolls this column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .then(if (showDoc) Modifier.verticalScroll(scrollState) else Modifier)
    ) {
        // The tab bar sits outside the if/else, so it shows on both the menu and the document
        // view.
        DocTabs.SectionTabBar(accentColor = MaterialTheme.colorScheme.primary, toggleWidth = 358.dp, toggleHeight = 36.dp)
        // Show the open document only when the selected sub screen still has a matching tab
        if (showDoc) {
            val selected = currentSubScreen

            // first cannot throw here, because the condition above already required a tab with
            // this title.
            val tab = openScreens.first { it.title == selected }
            // Keyed on the tab id. Switching tabs slides the new document in from a quarter below
            // while the old one leaves a quarter up, so with an 800 px height both move 200 px. A
            // title change within the same id does not animate.
            AnimatedContent(
                targetState = tab.id,
                transitionSpec = {
                    slideInVertically { it / 4 } + fadeIn() togetherWith slideOutVertically { -it / 4 } + fadeOut()
                },
                label = "transaksi_doc_animation"
            ) { tabId ->
                val closeScreen = remember(tabId) { { DocTabs.closeScreen(tabId) } }
                // closeScreen is remembered per tab id, so the document always gets a stable
                // callback that closes the tab it was built for.
                PlaceholderTransaksiScreen(title = selected, onBack = closeScreen)
            }
        } else {
            // The heading and the spacer below it sit outside CommonDocMenuOnly, above the menu
            // container.
            Text(
                text = strings.transaksiMenu001,
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary
            )
            Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
            CommonDocMenuOnly {
                Column {
                    // Fixed columns: 2 when narrow and 4 otherwise, with top padding of 2 dp or 4
                    // dp to match.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(columns),
                        contentPadding = PaddingValues(top = if (isNarrow) 2.dp else 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        modifier = Modifier.wrapContentSize()
                    ) {
                        // lokasiCount lives in this section's state. LokasiMenu reads it through
                        // _tableCount and reports changes back through onTableCountChanged.
                        item {
                            // Tapping only sets the selection. The document view appears only if
                            // an open tab has exactly this title; otherwise the menu stays.
                            LokasiMenu(
                                title = strings.transaksiMenu010,
                                subtitle = strings.transaksiMenu011,
                                iconTint = MaterialTheme.colorScheme.primary,
                                commitOnDismiss = false,
                                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                                textColor = MaterialTheme.colorScheme.primary,
                                actionColor = MaterialTheme.colorScheme.onPrimary,
                                modifier = Modifier.padding(2.dp),
                                tap = {
                                    currentSubScreen = strings.transaksiMenu010
                                },
                                _tableCount = lokasiCount,
                                onTableCountChanged = { lokasiCount = it }
                            )
                        }
                        item {
                            // Same pattern as the Lokasi entry, without a count: the tap only
                            // records transaksiMenu012 as the selection.
                            MenuDocSell(
                                title = strings.transaksiMenu012,
                                subtitle = strings.transaksiMenu013,
                                iconTint = MaterialTheme.colorScheme.primary,
                                commitOnDismiss = false,
                                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                                textColor = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(2.dp),
                                tap = {
                                    currentSubScreen = strings.transaksiMenu012
                                }
                            )
                        }
                        item {
                            // The last menu entry; its tap records transaksiMenu014 in the same
                            // way.
                            MenuDocReceiv(
                                title = strings.transaksiMenu014,
                                subtitle = strings.transaksiMenu015,
                                iconTint = MaterialTheme.colorScheme.primary,
                                commitOnDismiss = false,
                                backgroundColor = MaterialTheme.colorScheme.surfaceVariant,
                                textColor = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.padding(2.dp),
                                tap = {
                                    currentSubScreen = strings.transaksiMenu014
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The title appears twice, in the header row and inside the card.
 */
@Composable
private fun PlaceholderTransaksiScreen(title: String, onBack: () -> Unit) {
    // Fills the area it is given; inside the scrolling parent column, the height comes from its
    // content.
    Column(modifier = Modifier.fillMaxSize()) {
        // Header row: the back button followed by the title, vertically centred.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back runs the caller's onBack, which here is DocTabs.closeScreen for this tab,
            // rather than a plain return to the menu.
            CustomIconButton(
                icon = Icons.AutoMirrored.Outlined.ArrowBackIos,
                onClick = onBack,
                contentDescription = "Kembali",
                tint = MaterialTheme.colorScheme.primary,
                tooltip = "Kembali ke menu sebelumnya"
            )
            Text(text = title, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
        // The card spans the full width, and its only content is the title shown again.
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
            Text(text = title, style = MaterialTheme.typography.titleLarge)
        }
    }
}
