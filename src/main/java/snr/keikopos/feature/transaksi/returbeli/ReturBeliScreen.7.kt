package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.portrait.StrukPalette
import snr.keikopos.global.portrait.StrukTokens
import snr.keikopos.global.style.glassBorderColor
import snr.keikopos.global.style.isGlassDark
import snr.keikopos.theme.isianTegas

// Body of the summary section: the summary surface, tax rows, payment method tabs,
// the invoice deduction picker, the BG fields, the EDC bank and the save button.
@Composable
internal fun ReturBeliSummaryBody(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {
    Column(
        modifier = Modifier.padding(StrukTokens.gap),
        verticalArrangement = Arrangement.spacedBy(StrukTokens.gap),
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(StrukTokens.cornerSm),
            color = isianTegas(MaterialTheme.colorScheme.primaryContainer),
            border = if (isGlassDark()) {
                androidx.compose.foundation.BorderStroke(1.dp, glassBorderColor)
            } else {
                null
            }
        ) {
            SummarySurfaceContent(state = state)
        }

        // Tax rows show only for a positive rate. A zero or negative ppnRate hides DPP and PPN
        // entirely.
        if (state.ppnRate > 0.0) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("DPP (Dasar Pengenaan Pajak)", style = MaterialTheme.typography.labelMedium)
                Text(formatCurrency(state.dpp), style = MaterialTheme.typography.bodySmall)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // toInt() truncates the rate for the label, so 11.5 shows as "PPN (11%)" while
                // ppnAmount keeps the exact value.
                Text(
                    "PPN (${state.ppnRate.toInt()}%)",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                Text(
                    formatCurrency(state.ppnAmount),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }

        val metodePembelianTabs = listOf(
            ModernTabItem(
                id = "tunai",
                label = "Tunai",
                icon = Icons.Default.Payments
            ),
            ModernTabItem(
                id = "non_tunai",
                label = "Non-Tunai",
                icon = Icons.Default.CreditCard
            ),
            ModernTabItem(
                id = "potong_nota",
                label = "Potong Nota"
            )
        )

        // A null metodeBayar is shown as "tunai", so a tab is always highlighted. The tabWeights
        // keys must match the tab ids above, or that tab gets no weight entry.
        ModernTab(
            items = metodePembelianTabs,
            selectedId = state.metodeBayar ?: "tunai",
            onSelected = { ReturBeliTabSelected(viewModel, it) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            false,
            false,
            tabWeights = mapOf("tunai" to 0.9f, "non_tunai" to 1.5f, "potong_nota" to 1.3f)
        )

        // The deduction picker appears only for the "potong_nota" method. Switching to another tab
        // hides it, but any chosen invoice stays in state.
        if (state.metodeBayar == "potong_nota") {
            // A supplier counts as chosen only when the code is non-blank and not "000". Both the
            // click and the key handler below are gated on this, so no invoice list can open
            // before a supplier is set.
            val supplierTerpilih = !state.returHead.supplier.isNullOrBlank() &&
                state.returHead.supplier != "000"
            // Empty until an invoice is picked, which lets the placeholder show through.
            val fakturAsalLabel = state.fakturPotong?.noTrx.orEmpty()
            // The field is read-only. The value changes only through the picker opened by click or
            // key, not by typing.
            CustomInput(
                value = fakturAsalLabel,
                onValueChange = { FakturAsalChanged(it) },
                label = "Faktur Asal (Potong Nota)",
                isReadOnly = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .onPreviewKeyEvent(FakturKeyEventHandler(supplierTerpilih, viewModel))
                    .clickable(enabled = supplierTerpilih) { viewModel.bukaPilihFaktur() },
                placeholder = when {
                    // Order matters. A missing supplier outranks the loading hint, so "Memuat
                    // faktur…" shows only once a supplier is chosen.
                    !supplierTerpilih -> "Pilih supplier dulu"
                    state.memuatFaktur -> "Memuat faktur…"
                    else -> "Ketuk untuk memilih faktur"
                },
                supportingText = "Pilih faktur pembelian supplier ini yang hutangnya dipotong — " +
                    "daftar faktur belum lunas",
                trailingIcon = { FakturAsalTrailingContent(state, viewModel, supplierTerpilih) }
            )
            // Informasi Sisa Faktur (tampil setelah faktur dipilih)
            state.fakturPotong?.let { faktur ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXXs)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            "Tanggal: ${snr.keikopos.feature.shared.tanggalFakturRingkas(faktur.tanggal)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            "Jatuh Tempo: ${snr.keikopos.feature.shared.tanggalFakturRingkas(faktur.jatuhTempo)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            "Total: ${formatThousandSeparator(faktur.total)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            "Sisa Faktur: ${formatThousandSeparator(faktur.sisa)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text("Sisa Setelah Potong:", style = MaterialTheme.typography.labelSmall)
                        // The remainder is floored at zero so an oversized return never shows a
                        // negative balance. For example, sisa 500000 and totalBayar 650000 display
                        // 0, not -150000.
                        Text(
                            formatThousandSeparator((faktur.sisa - state.totalBayar).coerceAtLeast(0.0)),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // Field BG muncul saat metode bayar = BG
        if (state.metodeBayar == "bg") {
            // The BG number and bank sit side by side, and the equal weights split the row width
            // in half.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                CustomInput(
                    value = state.noBG ?: "",
                    onValueChange = { BgNoChanged(viewModel, it) },
                    label = "No. BG",
                    modifier = Modifier.weight(1f),
                    supportingText = "Nomor Bilyet Giro"
                )

                CustomInput(
                    value = state.bankBG ?: "",
                    onValueChange = { BgBankChanged(viewModel, it) },
                    label = "Bank BG",
                    modifier = Modifier.weight(1f),
                    supportingText = "Nama bank penerbit BG"
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // These are free-text date fields, and the supporting text asks for the yyyy-MM-dd
                // format.
                CustomInput(
                    value = state.tglBG ?: "",
                    onValueChange = { TanggalBgChanged(viewModel, it) },
                    label = "Tanggal BG",
                    modifier = Modifier.weight(1f),
                    supportingText = "Tanggal BG (yyyy-MM-dd)"
                )

                CustomInput(
                    value = state.jatuhTempoBG ?: "",
                    onValueChange = { JatuhTempoBgChanged(viewModel, it) },
                    label = "Jatuh Tempo BG",
                    modifier = Modifier.weight(1f),
                    supportingText = "Jatuh tempo BG (yyyy-MM-dd)"
                )
            }
        }

        // The EDC bank dropdown appears only for card payments. The options come from the view
        // model, not from state.
        val isCardPayment = state.isCardPayment
        if (isCardPayment) {
            val availableBanks = viewModel.availableBanks

            CustomExposedDropdown(
                value = state.returHead.bank ?: "",
                label = "Bank (EDC)",
                options = availableBanks,
                onOptionSelected = { BankEdcChanged(viewModel, it) },
                modifier = Modifier.fillMaxWidth(),
                supportingText = "Pilih bank untuk pembayaran non-tunai"
            )
        }

        val isSaving = state.isSaving
        // Saving is offered only when the cart has at least one item.
        val hasCartItems = state.cartItems.isNotEmpty()

        // The button shows a loading state while isSaving is true. Its enabled flag depends only
        // on the cart being non-empty.
        CustomButton(
            text = "SIMPAN TRANSAKSI",
            onClick = { viewModel.saveTransaction() },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            isLoading = isSaving,
            enabled = hasCartItems,
            containerColor = StrukPalette.primaryAction,
            contentColor = StrukPalette.onPrimaryAction
        )
    }
}
