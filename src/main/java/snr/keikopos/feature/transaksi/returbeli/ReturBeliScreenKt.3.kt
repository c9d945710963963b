package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput

@Composable
fun ReturBeliInfoSection(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onSearchSupplier: () -> Unit,
    onScanSupplier: () -> Unit,
    onFokusSupplierChange: (Boolean) -> Unit,
) {
    ReturBeliSurfaceCard(title = "Informasi Transaksi", icon = Icons.Outlined.Description, accent = snr.keikopos.global.BlueAccent) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // ── No. Transaksi — read-only ───────────────────────────────
            CustomInput(
                value = state.returHead.noTrx,
                label = "No. Transaksi",
                onValueChange = { },
                readOnly = true,
                supportingText = "Nomor transaksi retur beli",
                modifier = Modifier.fillMaxWidth()
            )

            // ── Supplier ────────────────────────────────────────────────
            val supplier = state.returHead.supplier ?: "000"
            // With no supplier set, this displays "000 — " with an empty name.
            val namaSupplier = state.returHead.namaSupplier ?: ""
            // The field is read-only. A click anywhere on it opens the supplier search, and focus
            // changes go to onFokusSupplierChange.
            CustomInput(
                value = "$supplier — $namaSupplier",
                label = "Supplier (F5)",
                onValueChange = { },
                readOnly = true,
                supportingText = "Pilih atau cari supplier — F5 saat field ini fokus",
                trailingContent = {
                    ReturBeliSupplierTrailing(
                        onScanSupplier = onScanSupplier,
                        onSearchSupplier = onSearchSupplier,
                    )
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSearchSupplier() },
                onFocusChanged = { onFokusSupplierChange(it.isFocused) }
            )

            // ── Tipe PPN ────────────────────────────────────────────────
            val tipePpnDisplay = mapOf(
                "EXCLUDED" to "PPN Excl (harga + PPN)",
                "INCLUDED" to "PPN Incl (harga sudah termasuk PPN)",
                "NON_PPN" to "Non PPN",
            )
            // These labels must match the values in tipePpnDisplay exactly, or the shown value
            // will not match any option.
            val tipePpnLabels = listOf(
                "PPN Excl (harga + PPN)",
                "PPN Incl (harga sudah termasuk PPN)",
                "Non PPN",
            )
            // Keep tipePpnValues in the same order as tipePpnLabels. The chosen label's index
            // picks the stored code, so reordering only one list would save the wrong PPN type.
            val tipePpnValues = listOf("EXCLUDED", "INCLUDED", "NON_PPN")
            // If inputTipePpn is not a key in tipePpnDisplay, the Excluded label is shown. The
            // state keeps its own value until another option is picked.
            CustomExposedDropdown(
                value = tipePpnDisplay[state.inputTipePpn] ?: "PPN Excl (harga + PPN)",
                label = "Tipe PPN",
                options = tipePpnLabels,
                onOptionSelected = { label ->
                    val idx = tipePpnLabels.indexOf(label)
                    if (idx >= 0) {
                        // Only labels found in tipePpnLabels reach the view model. Any other label
                        // is ignored.
                        viewModel.onTipePpnChange(tipePpnValues[idx])
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                supportingText = "Included = harga sudah termasuk PPN. Excluded = harga + PPN terpisah.",
            )

        }
    }
}
