/*
 * Draws the customer section of the sales screen in one of two layouts, chosen by the compact
 * flag. The full layout has a code input field with add, scan and search buttons, followed by rows
 * for name, receivable balance and points. The compact layout puts the name and badges on a single
 * row and has no input. The composable holds no state of its own. It reads everything from
 * PenjualanState and sends edits, the search action and focus changes to the view model, while
 * scanning goes through the caller's callback. The point rows and badges appear only when a
 * customer model is present and nonPoint is not 1.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.addCustomerFromKodeInput
import snr.keikopos.feature.transaksi.penjualan.updateFocusTarget
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.shared.point.PointPelanggan
import snr.keikopos.util.DateTimeUtils

/**
 * customerFocusRequester is attached only in the full layout, so in compact mode it is bound to no
 * node. onShowCustomerScanner is the only action not routed through viewModel.
 */
@Composable
fun PenjualanCustomerCard(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    customerFocusRequester: FocusRequester,
    onShowCustomerScanner: () -> Unit,
    compact: Boolean
) {
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(CommonUiDimens.spacingSm)) {
            // The input field and its three buttons exist only in the full layout, so the F4 field
            // and the add, scan and search actions are absent when compact.
            if (!compact) {
                // The field shows state.customerKode and passes each edit to onCustomerKodeChange.
                // The keyboard Search action calls addCustomerFromKodeInput, so the typed code is
                // looked up only when the user submits it, not on every keystroke.
                CustomInput(
                    value = state.customerKode,
                    onValueChange = viewModel::onCustomerKodeChange,
                    label = "Kode Pelanggan (F4)",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(customerFocusRequester),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { addCustomerFromKodeInput(viewModel) }),
                    leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                    trailingIcon = {
                        androidx.compose.foundation.layout.Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.trailingIconGap)
                        ) {
                            // Opens the new-customer dialog through the view model. The dialog
                            // itself is driven by view model state, not by this card.
                            CustomIconButton(
                                icon = Icons.Default.PersonAdd,
                                onClick = viewModel::openTambahPelangganDialog,
                                contentDescription = "Tambah Pelanggan",
                                tint = KeikoTheme.extraColors.textDefault,
                                tooltip = "Tambah pelanggan baru"
                            )
                            // Scanning is delegated to the caller, which decides how the scanner
                            // is shown.
                            CustomIconButton(
                                icon = Icons.Default.QrCode,
                                onClick = onShowCustomerScanner,
                                contentDescription = "Scan barcode",
                                tint = KeikoTheme.extraColors.textDefault,
                                tooltip = "Scan barcode pelanggan"
                            )
                            // Opens the customer search dialog through the view model, as an
                            // alternative to typing an exact code.
                            CustomIconButton(
                                icon = Icons.Default.Search,
                                onClick = viewModel::openPelangganSearchDialog,
                                contentDescription = "Cari",
                                tint = KeikoTheme.extraColors.textDefault,
                                tooltip = "Cari pelanggan"
                            )
                        }
                    },
                    onFocusChanged = { f ->
                        if (f.isFocused) updateFocusTarget(viewModel, PenjualanState.FocusTarget.Customer)
                    },
                    accessibilityDescription = "Kode pelanggan"
                )

                // Small gap between the input field and the detail rows. It is added only in the
                // full layout.
                Spacer(modifier = Modifier.height(4.dp))
            }

            if (compact) {
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.Person, null, modifier = Modifier.height(18.dp), tint = MaterialTheme.colorScheme.primary)
                    // A blank name such as "" or "   " is shown as "UMUM" here, whereas the full
                    // layout below shows the raw name, blank or not.
                    Text(
                        text = state.customerNama.ifBlank { "UMUM" },
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge
                    )
                    // The receivable badge appears only for a balance strictly above zero, so a
                    // balance of 0.0 or a negative balance shows no badge.
                    if (state.customerSaldo > 0.0) {
                        BadgeBox(
                            text = "Piutang ${formatCurrency(state.customerSaldo)}",
                            containerColor = KeikoTheme.extraColors.errorSoft,
                            tooltip = "Saldo piutang pelanggan ini yang belum dibayar"
                        )
                    }
                    // The point badge needs a loaded customer model whose nonPoint is not 1. A
                    // null nonPoint counts as 0, so the badge is shown, and a null point is shown
                    // as 0.
                    state.customerModel?.let { customer ->
                        if ((customer.nonPoint ?: 0) != 1) {
                            BadgeBox(
                                text = "Point ${formatThousandSeparator(customer.point ?: 0.0)}",
                                containerColor = MaterialTheme.colorScheme.primary,
                                tooltip = "Point pelanggan yang bisa dipakai membayar"
                            )
                        }
                    }
                }
            } else {
                // Name row, with the label on the left and the value pushed to the right by
                // SpaceBetween.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Nama", style = MaterialTheme.typography.labelMedium)
                    Text(state.customerNama, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                }

                // The balance is always shown in the full layout, even when it is zero.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Saldo Piutang", style = MaterialTheme.typography.labelMedium)
                    // A balance above 0.0 is drawn in red. A balance of zero or less uses the
                    // normal surface text color.
                    Text(
                        formatCurrency(state.customerSaldo),
                        color = if (state.customerSaldo > 0.0) Color.Red else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    )
                }

                // Angka point tetap tampil; kalau sudah kedaluwarsa (PointPelanggan.pointKedaluwarsa)
                // warnanya jadi warna error dan keterangan "point terkunci" ditambahkan.
                state.customerModel?.let { customer ->
                    if ((customer.nonPoint ?: 0) != 1) {
                        // The current date-time string is read on each recomposition. The same
                        // value is passed to both PointPelanggan calls, so the color and the note
                        // are judged against the same moment.
                        val hariIni = DateTimeUtils.getCurrentDateTimeString()
                        // The expiry flag decides the error color of the point value and whether
                        // the locked-points suffix is added below it.
                        val kedaluwarsa = PointPelanggan.pointKedaluwarsa(customer.pointExpired, hariIni)
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Same rule as the compact badge: the point amount still shows when
                            // expired, and a null point is shown as 0.
                            Text("Point", style = MaterialTheme.typography.labelMedium)
                            Text(
                                formatThousandSeparator(customer.point ?: 0.0),
                                color = if (kedaluwarsa) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // The note text comes from PointPelanggan. A blank note removes the line
                        // entirely, so the suffix can appear only when the helper returns some
                        // text.
                        PointPelanggan.keteranganKedaluwarsa(customer.pointExpired, hariIni, customer.nonPoint)
                            .takeIf { it.isNotBlank() }
                            ?.let {
                                // The note uses the error color and gains the locked-points suffix
                                // when expired. Otherwise it is muted with no suffix.
                                Text(
                                    text = it + if (kedaluwarsa) " — point terkunci, perpanjang member" else "",
                                    color = if (kedaluwarsa) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                    }
                }
            }
        }
    }
}
