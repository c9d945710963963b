package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import snr.keikopos.feature.transaksi.penjualan.MetodeBayarJual
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanState.FocusTarget
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.onBankChange
import snr.keikopos.feature.transaksi.penjualan.onCardInputChange
import snr.keikopos.feature.transaksi.penjualan.onCashInputChange
import snr.keikopos.feature.transaksi.penjualan.onChargePersenInputChange
import snr.keikopos.feature.transaksi.penjualan.onDiscAkhirInputChange
import snr.keikopos.feature.transaksi.penjualan.onMetodeBayarChange
import snr.keikopos.feature.transaksi.penjualan.onNomorKartuChange
import snr.keikopos.feature.transaksi.penjualan.onPointPayInputChange
import snr.keikopos.feature.transaksi.penjualan.savePendingTransaction
import snr.keikopos.feature.transaksi.penjualan.updateFocusTarget
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatCurrency

private val METODE_BAYAR = listOf(
    MetodeBayarJual.TUNAI, MetodeBayarJual.NON_TUNAI, MetodeBayarJual.KARTU_KREDIT, MetodeBayarJual.BG, MetodeBayarJual.KREDIT,
)

/** Isian sesudah metode bayar: kartu lanjut ke bank, selain itu ke tunai. */
fun lanjutMetodeBayar(state: PenjualanState): FocusTarget? = if (state.isCardPayment) FocusTarget.Bank else FocusTarget.Cash

/** Isian sesudah bank: nomor kartu (hanya bila bayar kartu). */
fun lanjutBank(state: PenjualanState): FocusTarget? = if (state.isCardPayment) FocusTarget.NoKartu else null

/**
 * Form bayar kasir: potongan akhir, metode bayar, blok kartu (bank, no. kartu, charge, nominal),
 * point pelanggan, tunai, kembalian, lalu tombol SIMPAN / CETAK / PENDING.
 */
@Composable
fun MobilePaymentSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isDesktop: Boolean,
    discAkhirFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    metodeBayarFocusRequester: FocusRequester,
    chargeFocusRequester: FocusRequester,
    isTabletLeftPanel: Boolean,
) {
    val angka = KeyboardOptions(keyboardType = KeyboardType.Number)
    fun fokus(t: FocusTarget): (androidx.compose.ui.focus.FocusState) -> Unit = { if (it.isFocused) updateFocusTarget(viewModel, t) }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            CustomInput(
                value = state.discAkhirInput, onValueChange = viewModel::onDiscAkhirInputChange, label = "Potongan Akhir (F11)",
                modifier = Modifier.weight(1f), focusRequester = discAkhirFocusRequester, textAlign = TextAlign.End,
                keyboardOptions = angka, visualTransformation = ThousandSeparatorTransformation(), onFocusChanged = fokus(FocusTarget.DiscAkhir),
            )
            CustomExposedDropdown(
                value = state.metodeBayar ?: MetodeBayarJual.TUNAI, label = "Metode Bayar",
                options = METODE_BAYAR.map { MetodeBayarJual.label(it) }, optionValues = METODE_BAYAR,
                onValueChange = viewModel::onMetodeBayarChange, modifier = Modifier.weight(1f),
                focusRequester = metodeBayarFocusRequester, onFocusChanged = fokus(FocusTarget.MetodeBayar),
            )
        }
        if (state.isCardPayment) {
            CustomExposedDropdown(
                value = state.selectedBank, label = "Akun Bank / EDC", options = state.availableBanks,
                onValueChange = viewModel::onBankChange, modifier = Modifier.fillMaxWidth(),
                focusRequester = bankFocusRequester, onFocusChanged = fokus(FocusTarget.Bank),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CustomInput(
                    value = state.nomorKartu, onValueChange = viewModel::onNomorKartuChange, label = "No. Kartu",
                    modifier = Modifier.weight(1f), focusRequester = noKartuFocusRequester, onFocusChanged = fokus(FocusTarget.NoKartu),
                )
                CustomInput(
                    value = state.chargePersenInput, onValueChange = viewModel::onChargePersenInputChange, label = "Charge %",
                    modifier = Modifier.weight(0.6f), focusRequester = chargeFocusRequester, textAlign = TextAlign.End,
                    keyboardOptions = angka, onFocusChanged = fokus(FocusTarget.Charge),
                )
            }
            if (state.chargeKartu > 0.0) Text("Charge kartu Rp ${formatCurrency(state.chargeKartu)}", style = MaterialTheme.typography.labelSmall)
            CustomInput(
                value = state.cardInput, onValueChange = viewModel::onCardInputChange, label = "Bayar Kartu",
                modifier = Modifier.fillMaxWidth(), focusRequester = cardFocusRequester, textAlign = TextAlign.End,
                keyboardOptions = angka, visualTransformation = ThousandSeparatorTransformation(), onFocusChanged = fokus(FocusTarget.Card),
            )
        }
        val cust = state.customerModel
        if (cust != null && (cust.nonPoint ?: 0) != 1 && (cust.point ?: 0.0) > 0.0) {
            CustomInput(
                value = state.pointPayInput, onValueChange = viewModel::onPointPayInputChange, label = "Bayar Point",
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End, keyboardOptions = angka,
            )
        }
        CustomInput(
            value = state.cashInput, onValueChange = viewModel::onCashInputChange, label = "Tunai (F12)",
            modifier = Modifier.fillMaxWidth(), focusRequester = cashFocusRequester, textAlign = TextAlign.End, fontSize = 18,
            keyboardOptions = angka, visualTransformation = ThousandSeparatorTransformation(), onFocusChanged = fokus(FocusTarget.Cash),
            selectAllOnFocus = true,
        )
        Text(if (state.kembali < 0) "Kurang" else "Kembali", style = MaterialTheme.typography.labelMedium)
        Text(
            "Rp ${formatCurrency(kotlin.math.abs(state.kembali))}",
            style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
            color = if (state.kembali < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            CustomButton(
                text = "SIMPAN", onClick = { viewModel.savePendingTransaction(pendingOnly = false, isPrint = false) },
                modifier = Modifier.weight(1f).focusRequester(simpanFocusRequester).onFocusChanged(fokus(FocusTarget.Simpan)),
                isLoading = state.isLoading, variant = CustomButtonVariant.Success,
            )
            CustomButton(
                text = "CETAK", onClick = { viewModel.savePendingTransaction(pendingOnly = false, isPrint = true) },
                modifier = Modifier.weight(1f).focusRequester(cetakFocusRequester).onFocusChanged(fokus(FocusTarget.Cetak)),
                isLoading = state.isLoading,
            )
            CustomButton(
                text = "PENDING", onClick = { viewModel.savePendingTransaction() },
                modifier = Modifier.weight(1f).focusRequester(pendingFocusRequester).onFocusChanged(fokus(FocusTarget.Pending)),
                variant = CustomButtonVariant.Secondary,
            )
        }
    }
}
