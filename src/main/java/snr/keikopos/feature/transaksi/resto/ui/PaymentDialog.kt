/*
 * Shows a payment sheet for a restaurant bill and reports the cashier's entries back through
 * onBayar. Each input is held as remembered text state: the final discount, the cash amount, the
 * card amount, the bank and the card or reference number. On every recomposition these strings are
 * parsed again into numbers. Those numbers give the final total, the summed payment, the change,
 * and whether SIMPAN is enabled. The tab key in metodeBayar picks which inputs are shown, but
 * fields on the hidden tab keep their values and still count in the totals. onDismiss and onBayar
 * are only called from the sheet and from the SIMPAN button.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.formatCurrency
import snr.keikopos.theme.isianLembut
import snr.keikopos.theme.isianTegas

/**
 * Dialog pembayaran.
 * Menampilkan ringkasan tagihan, quick cash denominations,
 * kalkulasi kembalian, dan dukungan pembayaran gabungan (combined payment).
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PaymentDialog(
    subtotal: Double,
    pajakDaerah: Double,
    service: Double,
    ppn: Double,
    grandTotal: Double,
    bankList: List<String>,
    onDismiss: () -> Unit,
    onBayar: (metodeBayar: String, bayarNominal: Double, bankName: String?, cardNumber: String?, discount: Double, cashAmount: Double, cardAmount: Double) -> Unit
) {
    // Holds the selected tab key, "tunai" or "non_tunai". Any value other than "non_tunai" makes
    // isCardPayment false and shows the cash layout.
    var metodeBayar by remember { mutableStateOf("tunai") }
    var discAkhirInput by remember { mutableStateOf("") }
    // Text that isn't a number, including an empty field, counts as no discount. For example, a
    // grand total of 120000 with 150000 typed gives discAkhir 120000 and a final total of 0.
    val discAkhir = (discAkhirInput.toDoubleOrNull() ?: 0.0).coerceAtMost(grandTotal)
    // The discount is capped at the grand total, so the final total never goes below zero.
    val finalTotal = grandTotal - discAkhir
    
    // Inputs for combined payment
    var cashInput by remember { mutableStateOf(formatCurrency(finalTotal)) }
    // cashInput above is seeded once with the formatted finalTotal. remember keeps that text, so a
    // later discount change leaves it at the old total until the cashier edits it or presses Uang
    // Pas. cardInput starts empty, so the card amount is 0 until typed.
    var cardInput by remember { mutableStateOf("") }
    
    // Non-cash details
    var selectedBank by remember { mutableStateOf(bankList.firstOrNull() ?: "") }
    // The bank defaults to the first entry of bankList, or to an empty string when the list is
    // empty. That empty string reaches onBayar as null.
    var noKartu by remember { mutableStateOf("") }

    val isCardPayment = metodeBayar == "non_tunai"

    // Dots and commas are stripped before parsing, so a grouped amount such as "100.000" reads as
    // 100000. Empty or non-numeric text counts as 0.0.
    val cashAmount = cashInput.replace(".", "").replace(",", "").toDoubleOrNull() ?: 0.0
    // The card amount is parsed the same way as the cash amount, so "150.000" typed here reads as
    // 150000; a non-number gives 0.0.
    val cardAmount = cardInput.replace(".", "").replace(",", "").toDoubleOrNull() ?: 0.0
    // Both amounts are summed whatever the tab. On Non-Tunai, the cash text left from the Tunai
    // tab still counts. For example, a total of 100000 with the seeded cash 100000 and card 20000
    // gives 120000.
    val bayarAmount = cashAmount + cardAmount
    // Change is only worked out for cash. With a final total of 85000, paying 100000 gives 15000,
    // and paying 50000 gives -35000, which the cash panel shows as KURANG.
    val kembali = if (!isCardPayment) bayarAmount - finalTotal else 0.0

    // Quick denominations
    val denominations = listOf(1000, 2000, 5000, 10000, 20000, 50000, 100000)

    // On wide screens this is a dialog at 45% of the width, and elsewhere a bottom sheet at 95%.
    // visible is fixed to true, so closing relies on the caller reacting to onDismiss.
    // skipPartiallyExpanded opens the sheet fully at once.
    CommonResponsiveSheet(
        visible = true,
        onDismiss = onDismiss,
        sheetState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true
        ),
        useDialog = CommonUiDimens.isWideScreen,
        widthFraction = if (CommonUiDimens.isWideScreen) 0.45f else 0.95f
    ) {
        // On a phone in landscape the content takes the remaining weight but is capped at 420dp,
        // so the form scrolls inside the short screen instead of growing past it.
        val scrollModifier = if (CommonUiDimens.isAndroidPhoneLandscapeState()) {
            Modifier
                .weight(1f)
                .heightIn(max = 420.dp)
        } else {
            Modifier
        }

        // The height limit comes before the padding and verticalScroll. This bounds the outer box,
        // and the padded content scrolls inside that bound.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(scrollModifier) // Limit height in landscape
                .padding(CommonUiDimens.spacingLg)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Summary Card
            Surface(
                shape = MaterialTheme.shapes.small,
                color = isianTegas(MaterialTheme.colorScheme.primaryContainer)
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("TOTAL BAYAR", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        Text(
                            "Rp ${formatCurrency(finalTotal)}",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                    // The breakdown appears only when a tax, service, PPN or discount is above
                    // zero. Otherwise the card shows just the total.
                    if (pajakDaerah > 0 || service > 0 || ppn > 0 || discAkhir > 0) {
                        HorizontalDivider(Modifier.padding(vertical = 4.dp))
                        SummaryRow("Subtotal", subtotal)
                        if (pajakDaerah > 0) SummaryRow("Pajak Daerah", pajakDaerah)
                        if (service > 0) SummaryRow("Service", service)
                        if (ppn > 0) SummaryRow("PPN", ppn)
                        // The discount is passed as a negative value so it reads as a deduction
                        // from the subtotal.
                        if (discAkhir > 0) SummaryRow("Disc Akhir", -discAkhir)
                    }
                }
            }

            Spacer(Modifier.height(8.dp))

            // Discount akhir input
            CustomInput(
                value = discAkhirInput,
                onValueChange = { discAkhirInput = it },
                label = "Discount Akhir (Rp)",
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                showClearButton = false,
                textAlign = TextAlign.End
            )

            Spacer(Modifier.height(CommonUiDimens.spacingMd))

            // Metode bayar
            val tabItems = listOf(
                ModernTabItem("tunai", "Tunai", Icons.Default.Payments),
                ModernTabItem("non_tunai", "Non-Tunai", Icons.Default.CreditCard)
            )

            // Picking a tab only rewrites metodeBayar. The amounts, bank and card number entered
            // on either tab are kept, which is what lets cash and card combine.
            ModernTab(
                tabs = tabItems,
                selectedTabKey = metodeBayar,
                onTabSelected = { metodeBayar = it },
                modifier = Modifier.fillMaxWidth(),
                scrollable = false,
                compact = false,
                weights = mapOf("tunai" to 1f, "non_tunai" to 1.5f) // non_tunai wider
            )

            Spacer(Modifier.height(CommonUiDimens.spacingMd))

            // The card layout has no change panel, and SIMPAN here also needs a card amount above
            // zero.
            if (isCardPayment) {
                CustomExposedDropdown(
                    value = selectedBank,
                    onValueChange = { selectedBank = it },
                    label = "Bank",
                    options = bankList,
                    placeholder = "Pilih bank",
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(4.dp))
                CustomInput(
                    value = noKartu,
                    onValueChange = { noKartu = it },
                    label = "No. Kartu / Ref",
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(4.dp))
                // The NON TUNAI amount is parsed by cardAmount. It is added to any cash text still
                // held, and the sum is compared with the final total.
                CustomInput(
                    value = cardInput,
                    onValueChange = { cardInput = it },
                    label = "NON TUNAI",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 16,
                    fontWeight = FontWeight.Bold,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    showClearButton = false,
                    textAlign = TextAlign.End
                )
            } else {
                // Typing here, the quick buttons, Reset and Uang Pas all write to the same
                // cashInput text. Each change recomputes cashAmount, kembali and canSave.
                CustomInput(
                    value = cashInput,
                    onValueChange = { cashInput = it },
                    label = "JUMLAH BAYAR",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 16,
                    fontWeight = FontWeight.Bold,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    showClearButton = false,
                    textAlign = TextAlign.End
                )
                // addBilling below parses the current cash text the same way as cashAmount, adds
                // the denomination and stores the formatted sum. For example, 50000 followed by
                // +20rb becomes formatCurrency(70000), and empty text starts from 0.
                Spacer(Modifier.height(6.dp))
                // Quick cash denominations
                val addBilling: (Double) -> Unit = { denom ->
                    val curr = cashInput.replace(".", "").replace(",", "").toDoubleOrNull() ?: 0.0
                    cashInput = formatCurrency(curr + denom)
                }

                CommonSurfaceCard(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                    color = isianTegas(MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Pecahan Cepat", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                            // Reset sets the text to "0". The change then shows KURANG for the
                            // whole final total.
                            TextButton(onClick = { cashInput = "0" }, modifier = Modifier.height(24.dp), contentPadding = PaddingValues(8.dp)) {
                                Text("Reset", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                            }
                        }

                        // Denomination Chunks (Row 1)
                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Integer division builds the labels, so 1000, 2000 and 5000 show as
                            // +1rb, +2rb and +5rb.
                            listOf(1000, 2000, 5000).forEach { denom ->
                                OutlinedButton(
                                    onClick = { addBilling(denom.toDouble()) },
                                    modifier = Modifier.weight(1f).height(32.dp),
                                    contentPadding = PaddingValues(0.dp)
                                ) {
                                    Text("+${denom/1000}rb", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }

                        // Denomination Chunks (Row 2)
                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            listOf(10000, 20000, 50000).forEach { denom ->
                                OutlinedButton(
                                    onClick = { addBilling(denom.toDouble()) },
                                    modifier = Modifier.weight(1f).height(32.dp),
                                    contentPadding = PaddingValues(0.dp)
                                ) {
                                    Text("+${denom/1000}rb", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }

                        // Special rows (Row 3)
                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // The 100rb button adds a fixed 100000 through addBilling, like the
                            // buttons above.
                            OutlinedButton(
                                onClick = { addBilling(100000.0) },
                                modifier = Modifier.weight(1f).height(32.dp),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text("+100rb", style = MaterialTheme.typography.labelSmall)
                            }
                            // Uang Pas replaces the cash text with the current final total,
                            // including the discount, so the change becomes exactly 0.
                            Button(
                                onClick = { cashInput = formatCurrency(finalTotal) },
                                modifier = Modifier.weight(1f).height(32.dp),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text("Uang Pas", style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(CommonUiDimens.spacingSm))

                // Kembalian
                val kembaliColor = if (kembali < 0) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.tertiary

                // The panel uses the error color while the cash falls short and the tertiary color
                // once it covers the total or exceeds it.
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = isianLembut(kembaliColor)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            if (kembali < 0) "KURANG" else "KEMBALI",
                            color = kembaliColor,
                            fontWeight = FontWeight.Bold
                        )
                        // The amount shown is the absolute value, because the KURANG or KEMBALI
                        // label already gives the sign.
                        Text(
                            "Rp ${formatCurrency(kotlin.math.abs(kembali))}",
                            color = kembaliColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            Spacer(Modifier.height(CommonUiDimens.spacingMd))

            // Tombol SIMPAN
            val canSave = bayarAmount >= finalTotal && (!isCardPayment || cardAmount > 0)
            // canSave needs the summed payment to reach the final total and, on Non-Tunai, a card
            // amount above zero. onBayar receives the bank and card number whatever the tab, and
            // they become null only when blank. It also gets the sum along with its separate cash
            // and card parts and the capped discount.
            CustomButton(
                text = "SIMPAN",
                onClick = { onBayar(metodeBayar, bayarAmount, selectedBank.takeIf { it.isNotBlank() }, noKartu.takeIf { it.isNotBlank() }, discAkhir, cashAmount, cardAmount) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSave
            )
        }
    }
}
