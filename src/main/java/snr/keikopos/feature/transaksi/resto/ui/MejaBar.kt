/*
 * Draws horizontally scrolling chip rows for picking a restaurant table or an order slot. Both
 * rows read the shared cartPerMeja map, keyed by table id or slot id, to show how many cart lines
 * each one holds. Each function has paired parameters whose defaults point at their partner, so
 * callers may pass either name; only the later parameter of each pair is read. Nothing is stored
 * here: choices and slot actions only go out through callbacks.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.feature.transaksi.resto.CartItem
import snr.keikopos.feature.transaksi.resto.OrderSlot
import snr.keikopos.global.CustomIconButton

/**
 * Deret meja: nomor, status dan jumlah baris keranjangnya; klik memilih meja. [meja]/[mejas],
 * [selected]/[selectedMeja] dan [onSelect]/[onMejaSelected] adalah nama lain satu sama lain.
 */
@Composable
fun MejaBar(
    meja: List<MejaEntity> = emptyList(),
    selected: MejaEntity? = null,
    onSelect: (MejaEntity) -> Unit = {},
    cartPerMeja: Map<String, List<CartItem>> = emptyMap(),
    mejas: List<MejaEntity> = meja,
    selectedMeja: MejaEntity? = selected,
    showMeja: Boolean = true,
    onMejaSelected: (MejaEntity) -> Unit = onSelect,
) {
    // When hidden, nothing is drawn and no callback can fire.
    if (!showMeja) return
    LazyRow(Modifier.fillMaxWidth(), contentPadding = PaddingValues(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Chips are keyed by table id, so each id must appear only once in mejas.
        items(mejas, key = { it.id }) { m ->
            val jumlah = cartPerMeja[m.id].orEmpty().size
            // Any status other than TERISI or RESERVASI keeps the default label colour.
            val warna = when (m.status) {
                "TERISI" -> MaterialTheme.colorScheme.error
                "RESERVASI" -> MaterialTheme.colorScheme.tertiary
                else -> Color.Unspecified
            }
            // The label reads like "Meja 4 (2) · TERISI". The count is left out when it is zero,
            // and a chip is marked selected only when its id matches selectedMeja.
            FilterChip(
                selected = selectedMeja?.id == m.id,
                onClick = { onMejaSelected(m) },
                label = { Text("Meja ${m.nomor}" + (if (jumlah > 0) " ($jumlah)" else "") + " · ${m.status}", color = warna) },
                colors = FilterChipDefaults.filterChipColors(),
            )
        }
    }
}

/**
 * Deret slot order take-away/delivery: klik memilih slot, ikon tutup memanggil [onHold]
 * ([onSlotLoaded]), tombol tambah membuat slot baru ([onNew]/[onAddSlot]). Pasangan nama lain
 * seperti pada [MejaBar].
 */
@Composable
fun OrderSlotBar(
    slots: List<OrderSlot> = emptyList(),
    selectedSlotId: String? = null,
    cartPerMeja: Map<String, List<CartItem>> = emptyMap(),
    onSelect: (String) -> Unit = {},
    onHold: (String) -> Unit = {},
    onNew: () -> Unit = {},
    orderSlots: List<OrderSlot> = slots,
    showSlot: Boolean = true,
    onSlotSelected: (String) -> Unit = onSelect,
    onSlotLoaded: (String) -> Unit = onHold,
    onAddSlot: () -> Unit = onNew,
) {
    if (!showSlot) return
    LazyRow(Modifier.fillMaxWidth(), contentPadding = PaddingValues(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items(orderSlots, key = { it.id }) { s ->
            val jumlah = cartPerMeja[s.id].orEmpty().size
            // The close icon reports the slot id through onSlotLoaded, which defaults to onHold.
            // Clicking the chip itself reports it through onSlotSelected.
            FilterChip(
                selected = selectedSlotId == s.id,
                onClick = { onSlotSelected(s.id) },
                label = { Text(s.label + if (jumlah > 0) " ($jumlah)" else "") },
                trailingIcon = {
                    CustomIconButton(Icons.Default.Close, { onSlotLoaded(s.id) }, contentDescription = "Tutup ${s.label}", size = 24.dp, padding = 2.dp)
                },
            )
        }
        // The add chip always comes after the last slot and has no key.
        item {
            AssistChip(onClick = onAddSlot, label = { Text("Order baru") }, leadingIcon = { Icon(Icons.Default.Add, null) })
        }
    }
}
