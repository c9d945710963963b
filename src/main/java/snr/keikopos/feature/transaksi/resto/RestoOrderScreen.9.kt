package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.feature.transaksi.resto.ui.MejaBar
import snr.keikopos.feature.transaksi.resto.ui.OrderSlotBar

// Order area: the meja bar for dine-in, otherwise the order slot bar of the current order type.
@Composable
private fun RestoOrderContent(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
    tipeOrderState: MutableState<String>,
    listMejaState: MutableState<List<MejaEntity>>,
    selectedMejaState: MutableState<MejaEntity?>,
    orderSlotsState: MutableState<List<OrderSlot>>,
    selectedSlotIdState: MutableState<String>,
    nextOrderNumState: MutableIntState
) {
    Column(
        Modifier.padding(8.dp).fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (tipeOrderState.value == "DINE_IN") {
            MejaBar(
                mejas = listMejaState.value,
                selectedMeja = selectedMejaState.value,
                showMeja = true,
                onMejaSelected = remember { { selectedMejaState.value = it } },
                cartPerMeja = cartPerMeja
            )
        } else {
            // Only slots of the current order type are shown, so switching type hides the other
            // type's slots without dropping them.
            val slots = orderSlotsState.value.filter { it.tipe == tipeOrderState.value }
            OrderSlotBar(
                orderSlots = slots,
                selectedSlotId = selectedSlotIdState.value,
                showSlot = true,
                cartPerMeja = cartPerMeja,
                onSlotSelected = remember { { selectedSlotIdState.value = it } },
                onSlotLoaded = remember(scope, restoCartDao) {
                    { id -> loadSlotCart(cartPerMeja, scope, orderSlotsState, selectedSlotIdState, restoCartDao, id) }
                },
                onAddSlot = remember {
                    {
                        // Each new slot takes the shared counter's current value, then the counter
                        // is bumped. With TAKE_AWAY and counter 3 this gives id "TAKE_AWAY-3" and
                        // label "TA #3", and the counter becomes 4. Every other type gets a "DEL
                        // #" label. The counter is shared by all order types.
                        val slotId = "${tipeOrderState.value}-${nextOrderNumState.intValue}"
                        val label = if (tipeOrderState.value == "TAKE_AWAY") "TA #${nextOrderNumState.intValue}" else "DEL #${nextOrderNumState.intValue}"
                        orderSlotsState.value = orderSlotsState.value + OrderSlot(slotId, label, tipeOrderState.value)
                        selectedSlotIdState.value = slotId
                        nextOrderNumState.intValue++
                    }
                }
            )
        }
    }
}

private fun onSearchChanged(searchQueryState: MutableState<String>, it: String) { searchQueryState.value = it }

private fun LazyListScope.KategoriRow(
    kategoriList: List<String>,
    selectedKategoriState: MutableState<String>
) {
    items(kategoriList.size) { index ->
        KategoriChip(kategoriList[index], selectedKategoriState.value == kategoriList[index]) { selectedKategoriState.value = if (selectedKategoriState.value == kategoriList[index]) "" else kategoriList[index] }
    }
}

private fun LazyGridScope.BarangGrid(
    filteredBarang: List<BarangDenganKategori>,
    currentMejaId: String?,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    tipeOrderState: MutableState<String>,
    selectedSlotIdState: MutableState<String>,
    nextOrderNumState: MutableIntState,
    orderSlotsState: MutableState<List<OrderSlot>>,
    isPhoneLandscape: Boolean,
    gambarMapState: MutableState<Map<Long, GambarBarangEntity?>>
) {
    items(filteredBarang.size) { index ->
        RestoMenuCard(
            barang = filteredBarang[index],
            meja = currentMejaId,
            scope = scope,
            restoCartDao = restoCartDao,
            cartPerMeja = cartPerMeja,
            tipeOrder = tipeOrderState.value,
            activeSlotId = selectedSlotIdState.value,
            onAddSlot = {
                val slotId = "${tipeOrderState.value}-${nextOrderNumState.intValue}"
                val label = if (tipeOrderState.value == "TAKE_AWAY") "TA #${nextOrderNumState.intValue}" else "DEL #${nextOrderNumState.intValue}"
                orderSlotsState.value = orderSlotsState.value + OrderSlot(slotId, label, tipeOrderState.value)
                selectedSlotIdState.value = slotId
                nextOrderNumState.intValue++
            },
            isPhoneLandscape = isPhoneLandscape,
            gambarUtama = gambarMapState.value[filteredBarang[index].barang.id]
        )
    }
}
