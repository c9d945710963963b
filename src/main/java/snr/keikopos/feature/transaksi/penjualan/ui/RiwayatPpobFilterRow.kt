/*
 * Builds the PPOB history filter from a period dropdown, a date-range button that appears only for
 * the "Custom" period, and a keyword search field. The only state kept here is whether the range
 * picker dialog is open. The button sets it, and dismissing or confirming the dialog clears it. A
 * confirmed range goes to onRangeChange, which defaults to onCustomRangeChange, and
 * mulaiCustom/akhirCustom default to tglMulai/tglAkhir.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.text.take
import snr.keikopos.feature.transaksi.penjualan.PERIODE_RIIWAYAT_PPOB
import snr.keikopos.global.CommonDateRangePicker
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton

/**
 * Stateless filter row: the caller owns the period, custom range and search text and receives
 * every change through the callbacks. tglMulai/tglAkhir and onCustomRangeChange are the other
 * names callers use for the custom range; placeholderCari is the search field's hint.
 */
@Composable
internal fun RiwayatPpobFilterRow(
    periode: String,
    onPeriodeChange: (String) -> Unit,
    tglMulai: String = "",
    tglAkhir: String = "",
    mulaiCustom: String = tglMulai,
    akhirCustom: String = tglAkhir,
    onCustomRangeChange: (String, String) -> Unit = { _, _ -> },
    onRangeChange: (String, String) -> Unit = onCustomRangeChange,
    cari: String,
    onCariChange: (String) -> Unit,
    labelCari: String? = "Kata Kunci",
    placeholderCari: String = "Cari nomor tujuan / ref ID / produk / SN / pesan"
) {
    // Held with remember so the dialog's open flag survives recomposition while staying local to
    // this row; it starts closed.
    var showDateRangePicker by remember { mutableStateOf(false) }
    // While show is false the dialog stays hidden. On confirm only the end date is cut to its
    // first 10 characters, so a 16-character value keeps just its first 10, while the start date
    // is passed through whole. The picker is seeded with the first 10 characters of each stored
    // bound.
    CommonDateRangePicker(
        show = showDateRangePicker,
        onDismiss = { showDateRangePicker = false },
        onConfirm = { dari, sampai ->
            onRangeChange(dari, sampai.take(10))
            showDateRangePicker = false
        },
        initialMulai = mulaiCustom.take(10),
        initialAkhir = akhirCustom.take(10),
        toleransiHari = 366
    )

    Column(
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // On wide screens the dropdown gets a fixed 170 dp, otherwise weight 0.8f so it shares
            // the row with the range button. The selection is handed straight to the caller.
            CustomExposedDropdown(
                value = periode,
                label = "Periode",
                options = PERIODE_RIIWAYAT_PPOB,
                onValueSelected = onPeriodeChange,
                modifier = if (isWideScreen()) Modifier.width(170.dp) else Modifier.weight(0.8f),
                contentDescription = "Pilih periode riwayat (default Hari Ini)"
            )

            // The exact string "Custom" is required, and any other period hides the button while
            // the caller keeps its stored range.
            if (periode == "Custom") {
                // The label reads "start s/d end" from the untrimmed bounds only when both are
                // non-blank; if either is blank it falls back to "Pilih range".
                CustomOutlinedButton(
                    text = if (mulaiCustom.isNotBlank() && akhirCustom.isNotBlank()) "$mulaiCustom s/d $akhirCustom" else "Pilih range",
                    onClick = { showDateRangePicker = true },
                    modifier = Modifier,
                    icon = Icons.Default.DateRange,
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentDescription = "Pilih rentang tanggal (buka kalender)"
                )
            }
        }
        // Controlled by the caller, so each keystroke reaches onCariChange and appears only once
        // the caller passes back the new cari.
        CustomInput(
            value = cari,
            onValueChange = onCariChange,
            label = labelCari,
            modifier = Modifier.fillMaxWidth(),
            placeholder = placeholderCari,
            leading = {
                Icon(
                    Icons.Default.Search,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(CommonUiDimens.spacingXl)
                )
            }
        )
    }
}
