package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

/**
 * Scan button then search button, 4dp apart; the search icon takes the primary tint.
 */
@Composable
private fun ReturBeliScanSearchRow(
  viewModel: ReturBeliViewModel,
  onShowScanner: () -> Unit,
) {
  Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                  CustomIconButton(
                    onClick = onShowScanner,
                    imageVector = Icons.Default.QrCode,
                    contentDescription = "Scan barcode",
                    tooltip = "Scan barcode barang"
                  )
                  Spacer(modifier = Modifier.width(4.dp))
                  // remember keyed on viewModel keeps the same lambda across recompositions, so
                  // CustomIconButton sees an unchanged onClick; a new lambda is made only when the
                  // view model instance changes.
                  val onSearchClick = remember(viewModel) { { viewModel.openFindBarang() } }
                  CustomIconButton(
                    onClick = onSearchClick,
                    tint = MaterialTheme.colorScheme.primary,
                    imageVector = Icons.Default.Search,
                    contentDescription = "Cari",
                    tooltip = "Cari barang"
                  )
  }
}

/**
 * Same buttons as ReturBeliScanSearchRow, but the search icon keeps the default tint and is
 * described as "Cari Barang".
 */
@Composable
private fun ReturBeliScanSearchRowLabeled(
  viewModel: ReturBeliViewModel,
  onShowScanner: () -> Unit,
) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                  CustomIconButton(
                    onClick = onShowScanner,
                    imageVector = Icons.Default.QrCode,
                    contentDescription = "Scan barcode",
                    tooltip = "Scan barcode barang"
                  )
                  Spacer(modifier = Modifier.width(4.dp))
                  // Same keyed remember as the unlabeled row; the lambda stays stable until
                  // viewModel changes.
                  val onSearchClick = remember(viewModel) { { viewModel.openFindBarang() } }
                  CustomIconButton(
                    onClick = onSearchClick,
                    imageVector = Icons.Default.Search,
                    contentDescription = "Cari Barang",
                    tooltip = "Cari barang",
                  )
                }
}

/**
 * Any text change moves the focus target to Qty, whatever the value is.
 */
private fun focusQtyOnTextChange(viewModel: ReturBeliViewModel, _value: String) {
  viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty)
}

private fun focusHargaOnTextDone(viewModel: ReturBeliViewModel, keyboard: androidx.compose.foundation.text.KeyboardActionScope) {
  viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
}

/**
 * Done adds the current item through the view model.
 */
private fun addItemOnDone(viewModel: ReturBeliViewModel, keyboard: androidx.compose.foundation.text.KeyboardActionScope) {
  viewModel.addItem()
}

private fun ignoreBarcodeChange(_value: String) {}

/**
 * Done on the barcode field checks the barang rather than adding an item.
 */
private fun checkBarangOnDone(viewModel: ReturBeliViewModel, keyboard: androidx.compose.foundation.text.KeyboardActionScope) {
  viewModel.checkBarang()
}

private fun focusQtyOnImeChange(viewModel: ReturBeliViewModel, _value: String) {
  viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Qty)
}

private fun focusHargaOnImeDone(viewModel: ReturBeliViewModel, @Suppress("UNUSED_PARAMETER") keyboard: androidx.compose.foundation.text.KeyboardActionScope) {
  viewModel.updateFocusTarget(ReturBeliState.FocusTarget.Harga)
}

private fun addItemOnImeDone(viewModel: ReturBeliViewModel, @Suppress("UNUSED_PARAMETER") keyboard: androidx.compose.foundation.text.KeyboardActionScope) {
  viewModel.addItem()
}
