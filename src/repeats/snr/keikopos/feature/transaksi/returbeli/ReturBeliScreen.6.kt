/*
 * Renders the purchase-return screen as a full-screen box with three layers: a scrollable list
 * holding a scan card, one card per return item and an empty-state message; a top app bar; and a
 * summary panel pinned to the bottom. Screen state is collected from the view model. Scan-card
 * callbacks are passed straight to view model methods, and row callbacks capture the row's index
 * so edits and removals reach the right entry. The app bar's measured height is written into local
 * state, which feeds the list's top padding, so the list starts below the bar once the bar has
 * been measured.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReturBeliScreen(
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    viewModel: ReturBeliViewModel = hiltViewModel()
) {
    // Each new state from the view model recomposes the whole screen, including the list and the
    // summary panel.
    val state by viewModel.state.collectAsState()
    // Starts at 0, so on the first frame the list's top padding is only 12 dp. When onSizeChanged
    // reports the bar's height, the change recomposes the screen and the padding grows to bar
    // height plus 12 dp. For example, a bar 128 px tall at density 2.0 converts to 64 dp and gives
    // 76 dp of top padding.
    var topBarHeightPx by remember { mutableStateOf(0) }
    // Used to convert the bar height, which is measured in pixels, to dp for the content padding.
    val density = LocalDensity.current

    // Children stack in order, so the app bar and the summary panel draw over the list. The list's
    // bottom content padding keeps its last rows from ending up hidden behind the panel.
    Box(modifier = Modifier.fillMaxSize()) {

        KeikoBackground(modifier = Modifier.fillMaxSize()) {
            // Scrollable content — bottom padding leaves room for the summary panel
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize(),
                contentPadding = PaddingValues(
                    top = with(density) { topBarHeightPx.toDp() } + 12.dp,
                    start = 8.dp,
                    end = 8.dp,
                    bottom = 160.dp + CommonUiDimens.spacingMd
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Scan card
                item {
                    // The scan card and its error text share one lazy item, so the error scrolls
                    // with the card and always sits directly under it.
                    ReturBeliScanCard(
                        scanValue      = state.scanValue,
                        onScanChange   = viewModel::onScanChange,
                        onScanSubmit   = viewModel::onScanSubmit,
                        onProdukSelect = viewModel::onProdukSelect,
                        onClearValue = viewModel::onClearScanValue
                    )
                    // A null or blank message shows nothing. The check is what lets the non-null
                    // assertion below hold.
                    if ((state.errorMessage?.isNotBlank() == true)) {
                        // The vertical padding separates the error text from the scan card above
                        // it and from the first item row below it.
                        Column(Modifier.padding(vertical = 8.dp)) {
                            // The error colour from the theme sets this message apart from the
                            // muted empty-state text further down.
                            SnrText(
                                state.errorMessage!!,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }

                // List item retur
                itemsIndexed(state.items) { index, item ->
                    ReturBeliItemCard(
                        item          = item,
                        onQtyChange   = { qty -> viewModel.onQtyChange(index, qty) },
                        onRemove      = { viewModel.onRemoveItem(index) }
                    )
                }

                // Empty state
                if (state.items.isEmpty()) {
                    // This item is added only when there are no rows, so the scan card is always
                    // the first item.
                    item {
                        // The 48 dp of vertical padding gives the placeholder a tall band under
                        // the scan card, and its content is centred in that band.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 48.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon and the two lines stack centred horizontally, with 8 dp
                            // between each.
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Plain Text is used here so the emoji can be given a 48 sp font
                                // size as a large icon.
                                Text("📦", fontSize = 48.sp)
                                // The heading and the hint both use the muted colour, so the empty
                                // state reads as secondary to the scan card.
                                SnrText(
                                    "BELUM ADA ITEM DIRETUR", style = MaterialTheme.typography.labelLarge,
                                    color = KeikoColors.TextMuted
                                )
                                SnrText(
                                    "Scan barcode atau cari produk di atas",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = KeikoColors.TextMuted
                                )
                            }
                        }
                    }
                }

            }
        }
        // Declared after the background so it is drawn above the scrolled list content.
        TopAppBar(
            modifier = Modifier.onSizeChanged { topBarHeightPx = it.height },
            title = {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The title is wrapped in a Row that is centred vertically, which keeps it
                    // level with the navigation icon.
                    SnrText(
                        text = "Retur Pembelian",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    // "Kembali" is the content description that accessibility services read. A tap
                    // only calls onBack, so the caller decides where to navigate.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali")
                }
            }
        )
        // Sticky summary panel
        ReturBeliSummarySection(
            state = state,
            viewModel = viewModel,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * Sticky footer that shows the return total. It reads only from state and never calls the view
 * model.
 */
@Composable
private fun ReturBeliSummarySection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    modifier: Modifier = Modifier
) {
    // At least 110 dp tall, before padding. The 0.95 alpha lets list rows behind the panel show
    // through faintly.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 110.dp)
            .background(KeikoColors.Primary.copy(alpha = 0.95f))
            .padding(16.dp)
    ) {
        // The Row has a single child column, so SpaceBetween leaves the totals at the start edge.
        // The spacingSm padding is added on top of the panel's own 16 dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(CommonUiDimens.spacingSm),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // This column stacks the label, the large total and, when there is tax, the breakdown
            // line.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The label and the amounts are drawn in white so they stand out against the
                // Primary-coloured background.
                Text(
                    "TOTAL RETUR",
                    style = MaterialTheme.typography.labelSmall,
                    color = Color.White
                )
                // With PPN the total shown includes tax; otherwise the plain grand total
                Text(
                    if (state.ppnAmount > 0) formatCurrency(state.totalBayar) else formatCurrency(state.grandTotal),
                    fontWeight = FontWeight.ExtraBold,
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall
                )
                // The breakdown appears only when there is PPN. The rate is truncated by toInt(),
                // so a rate of 11.5 is shown as "11%" while the amount stays exact.
                if (state.ppnAmount > 0) {
                    // For example, grandTotal 100000, ppnRate 11.0 and ppnAmount 11000 give
                    // "Subtotal: " plus the formatted 100000, then " + PPN 11%: " plus the
                    // formatted 11000. The large figure above then shows totalBayar.
                    Text(
                        "Subtotal: ${formatCurrency(state.grandTotal)} + PPN ${state.ppnRate.toInt()}%: ${formatCurrency(state.ppnAmount)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White.copy(alpha = 0.8f)
                    )
                }
            }
        }
    }
}
