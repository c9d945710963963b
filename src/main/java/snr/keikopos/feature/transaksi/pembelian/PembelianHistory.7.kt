package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import snr.keikopos.global.desktop.DesktopFilterChip

@Composable
private fun RowScope.DesktopFilterBarContent(
    selectedDate: String,
    onFilterClick: () -> Unit,
    dateOptions: List<String>,
    onDateChange: (String) -> Unit,
    showDateRangePicker: MutableState<Boolean>
) {
    // The menu's open state lives in this composition only and is not passed up.
    var menuPeriode by remember { mutableStateOf(false) }
    Box {
        // A blank selection shows the "Periode" placeholder and marks the chip inactive.
        DesktopFilterChip(
            label = selectedDate.ifBlank { "Periode" },
            isActive = selectedDate.isNotBlank(),
            onClick = { menuPeriode = true },
            tooltip  = "Pilih periode filter"
        )
        DropdownMenu(expanded = menuPeriode, onDismissRequest = { menuPeriode = false }) {
            // Picking an entry only reports the date and closes the menu. The filter runs when
            // "Terapkan filter" is pressed.
            dateOptions.forEach { date ->
                DropdownMenuItem(
                    text    = { Text(date, fontSize = 13.sp, fontWeight = if (selectedDate == date) FontWeight.SemiBold else FontWeight.Normal) },
                    trailingIcon = if (selectedDate == date) {{ Icon(Icons.Default.Add, null, Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary) }} else null,
                    onClick = { onDateChange(date); menuPeriode = false }
                )
            }
        }
    }
    // This matches the exact label "Custom", so dateOptions must use that spelling for the range
    // picker chip to appear.
    if (selectedDate == "Custom") DesktopFilterChip(
        label       = "Atur rentang tanggal",
        onClick     = { showDateRangePicker.value = true },
        icon        = Icons.Default.DateRange,
        tooltip     = "Buka kalender untuk memilih tanggal awal & akhir"
    )
    DesktopFilterChip(
        label       = "Terapkan filter",
        onClick     = onFilterClick,
        icon        = Icons.Default.FilterList,
        tooltip  = "Terapkan filter yang dipilih"
    )
}

private fun LazyListScope.PembelianHistoryListItems(
    listTampil: List<JsonObject>,
    expandedId: MutableState<String?>,
    onExpand: (String) -> Unit,
    expandedDetails: Map<String, List<DetailPembelian?>>,
    isWideScreen: State<Boolean>,
    onEdit: (JsonObject) -> Unit,
    onDelete: (JsonObject) -> Unit,
    onUndelete: (JsonObject) -> Unit
) {
    items(listTampil) { item ->
        val uid = item["uid"]?.jsonPrimitive?.contentOrNull ?: ""
        // A single expandedId means at most one uid is expanded at a time. Rows without "uid" all
        // use "", so they share one expanded state and one details entry.
        val isExp = expandedId.value == uid
        // This is null when the map holds no entry for this uid.
        val detail = expandedDetails[uid]

        Column {
            PembelianCardRow(
                data = item,
                expanded = isExp,
                onExpandToggle = { onExpand(uid) },
                onEdit = { onEdit(item) },
                onDelete = { onDelete(item) },
                onUndelete = { onUndelete(item) },
                detail = detail?.map { it as DetailPembelian },
                isWide = isWideScreen.value
            )
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Checks run top to bottom and the first substring hit wins, so order decides the result. For
 * example, "1 DUS ISI 12" contains "DUS" and gives "BOX", and "KILOGRAM" is caught by "KILO". Text
 * matching none of them comes back uppercased and trimmed, so " ikat " gives "IKAT".
 */
private fun String.simplifySatuan(): String {
    val upper = uppercase().trim()
    return when {
        upper.contains("BOX") -> "BOX"
        upper.contains("DUS") -> "BOX"
        upper.contains("DOUS") -> "BOX"
        upper.contains("CTN") -> "BOX"
        upper.contains("CRT") -> "BOX"
        upper.contains("PAK") -> "PAK"
        upper.contains("PACK") -> "PAK"
        upper.contains("RCG") -> "PAK"
        upper.contains("LSN") -> "PAK"
        upper.contains("LUSIN") -> "LUSIN"
        upper.contains("LSN") -> "LUSIN"
        upper.contains("PCS") -> "PCS"
        upper.contains("PC") -> "PCS"
        upper.contains("CUP") -> "CUP"
        upper.contains("GLS") -> "CUP"
        upper.contains("GELAS") -> "CUP"
        upper.contains("KG") -> "KG"
        upper.contains("KILO") -> "KG"
        upper.contains("KILOGRAM") -> "KG"
        upper.contains("KGS") -> "KG"
        upper.contains("RIT") -> "RIT"
        upper.contains("RIM") -> "RIT"
        upper.contains("TRAY") -> "TRAY"
        upper.contains("STG") -> "TRAY"
        upper.contains("SLOP") -> "SLOP"
        upper.contains("SLP") -> "SLOP"
        upper.contains("TOP") -> "TOP"
        upper.contains("BTL") -> "BTL"
        upper.contains("BOTTLE") -> "BTL"
        upper.contains("BOTOL") -> "BTL"
        upper.contains("STB") -> "STB"
        upper.contains("SETENGAH BUAH") -> "STB"
        upper.contains("DIS") -> "SCOOP"
        upper.contains("SCOOP") -> "SCOOP"
        upper.contains("BKS") -> "BKS"
        upper.contains("BKU") -> "BKS"
        upper.contains("BKT") -> "BKS"
        upper.contains("BUNGKUS") -> "BKS"
        upper.contains("KATONG") -> "BKS"
        upper.contains("LTR") -> "LTR"
        upper.contains("LITER") -> "LTR"
        upper.contains("LITRE") -> "LTR"
        else -> uppercase().trim()
    }
}

/**
 * Whole values print without decimals, so 3.0 gives "3". Other values get two decimals with
 * trailing zeros dropped, so 2.5 becomes "2.50" and then "2.5". String.format uses the default
 * locale, so the separator may be a comma.
 */
private fun Double.fmt(): String = when {
    toLong().toDouble() == this -> toLong().toString()
    else -> "%.2f".format(this).trimEnd('0')
}

private fun onUrutChange(urut: MutableState<String>, it: String) { urut.value = it }

private fun onUrutNaikChange(urutNaik: MutableState<Boolean>, it: Boolean) { urutNaik.value = it }

/**
 * The action scope is ignored, so any keyboard action runs the same filter as the button.
 */
private fun onFilterKeyboardAction(onFilterClick: () -> Unit, KeyboardActionScope: KeyboardActionScope) { onFilterClick() }

private fun onUrutSecondChange(urut: MutableState<String>, it: String) { urut.value = it }

private fun onUrutNaikSecondChange(urutNaik: MutableState<Boolean>, it: Boolean) { urutNaik.value = it }

private fun onPageSelected(onPageChange: (Int) -> Unit, it: Int) { onPageChange(it) }

private fun onPerHalamanSelected(onPerHalamanChange: (Int) -> Unit, it: Int) { onPerHalamanChange(it) }

private fun onPageSelectedSecond(onPageChange: (Int) -> Unit, it: Int) { onPageChange(it)  }
