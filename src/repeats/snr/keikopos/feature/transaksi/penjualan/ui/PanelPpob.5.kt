/*
 * Draws the PPOB panel of the sales screen as two panes: a balance pane with action buttons, and a
 * pane of static guidance text. The composable holds no state of its own. It reads the balance and
 * the checking flag from PenjualanState and sends button presses to PenjualanViewModel extension
 * functions. Any new balance therefore shows up only when the caller passes in a new state and the
 * panel recomposes.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Payments
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.ppob.TombolDepositPpob
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.checkMopulSaldo
import snr.keikopos.feature.transaksi.penjualan.reloadMopulPriceList
import snr.keikopos.global.CustomButton

// PPOB panel of the sales screen: balance, check and reload buttons and the deposit button.
@Composable
fun PpobContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    serviceTFV: TextFieldValue,
    onServiceTFVChange: (TextFieldValue) -> Unit,
    noHpFocusRequester: FocusRequester
) {
    // The 980 dp breakpoint is handed to ResponsiveTwoPane together with both pane lambdas. How
    // the panes are arranged at that width is decided there, not here.
    ResponsiveTwoPane(
        breakpoint = 980.dp,
        left = {
            SectionCard(
                title = "Saldo PPOB",
                subtitle = "Cek saldo sebelum bayar tagihan",
                icon = Icons.Rounded.Payments
            ) {
                Column(
                    Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Saldo PPOB", style = MaterialTheme.typography.labelSmall)
                    // ifBlank covers both an empty balance and a whitespace-only one. Before any
                    // check, for example, a balance of "" is shown as "---" instead of an empty
                    // line.
                    Text(
                        state.mopulSaldo.ifBlank { "---" },
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // The 2 dp bar appears only while isCheckingSaldo is true. It disappears on
                    // the first recomposition after the flag turns false.
                    if (state.isCheckingSaldo) {
                        LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
                    }
                    // Each button has weight(1f), so the two split the row width equally. On a 300
                    // dp row, the 6 dp gap leaves each button 147 dp.
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The button only forwards the press. The new balance and the checking
                        // flag reach this panel later, through state.
                        CustomButton(
                            "Cek Saldo",
                            { viewModel.checkMopulSaldo() },
                            Modifier.weight(1f),
                            contentDescription = "Cek saldo PPOB"
                        )
                        // Reloading the price list does not change anything this panel reads, so
                        // no progress is shown for it here.
                        CustomButton(
                            "Reload",
                            { viewModel.reloadMopulPriceList() },
                            Modifier.weight(1f),
                            contentDescription = "Muat ulang daftar harga PPOB"
                        )
                    }
                    // The balance hash lets the deposit button react to balance changes.
                    TombolDepositPpob(
                        ppobHash = state.mopulSaldo.hashCode(),
                        onDepositAdded = { viewModel.checkMopulSaldo() },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    )
                }
            }
        },
        right = {
            SectionCard(
                title = "Isi lewat aplikasi",
                subtitle = "Pilih PPOB lewat kategori atau barcode.",
                icon = Icons.Rounded.QrCodeScanner,
                modifier = Modifier.fillMaxSize()
            ) {
                // The right pane has no actions. It only points the user to the product menu or to
                // barcode scanning.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "Cari produk PPOB di menu produk atau scan barcode.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    )
}
