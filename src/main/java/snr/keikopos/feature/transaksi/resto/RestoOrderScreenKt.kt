package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.dao.idRestoCart
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.RestoCartEntity
import snr.keikopos.models.v_BarangModel

private fun getVoidReason(voidReasonState: MutableState<String>): String {
    return voidReasonState.value
}

private fun setVoidReason(voidReasonState: MutableState<String>, value: String) {
    voidReasonState.value = value
}

private fun getVoidTargetNoTrx(voidTargetNoTrxState: MutableState<String>): String {
    return voidTargetNoTrxState.value
}

private fun setVoidTargetNoTrx(voidTargetNoTrxState: MutableState<String>, value: String) {
    voidTargetNoTrxState.value = value
}

private fun getVoidTotal(voidTotalState: MutableDoubleState): Double {
    return voidTotalState.doubleValue
}

private fun setVoidTotal(voidTotalState: MutableDoubleState, value: Double) {
    voidTotalState.doubleValue = value
}

private fun getVoidItemCount(voidItemCountState: MutableIntState): Int {
    return voidItemCountState.intValue
}

private fun setVoidItemCount(voidItemCountState: MutableIntState, value: Int) {
    voidItemCountState.intValue = value
}

private fun getShowSupervisorPinDialog(showSupervisorPinDialogState: MutableState<Boolean>): Boolean {
    return showSupervisorPinDialogState.value
}

private fun setShowSupervisorPinDialog(showSupervisorPinDialogState: MutableState<Boolean>, value: Boolean) {
    showSupervisorPinDialogState.value = value
}

private fun getSupervisorPinInput(supervisorPinInputState: MutableState<String>): String {
    return supervisorPinInputState.value
}

private fun setSupervisorPinInput(supervisorPinInputState: MutableState<String>, value: String) {
    supervisorPinInputState.value = value
}

private fun getSupervisorPinError(supervisorPinErrorState: MutableState<String>): String {
    return supervisorPinErrorState.value
}

private fun setSupervisorPinError(supervisorPinErrorState: MutableState<String>, value: String) {
    supervisorPinErrorState.value = value
}

private fun getPendingReprintId(pendingReprintIdState: MutableState<String>): String {
    return pendingReprintIdState.value
}

internal fun setPendingReprintId(pendingReprintIdState: MutableState<String>, value: String) {
    pendingReprintIdState.value = value
}

private fun getPendingReprintItems(pendingReprintItemsState: MutableState<List<CartItem>>): List<CartItem> {
    return pendingReprintItemsState.value
}

internal fun setPendingReprintItems(pendingReprintItemsState: MutableState<List<CartItem>>, value: List<CartItem>) {
    pendingReprintItemsState.value = value
}

private fun getPendingReprintTax(pendingReprintTaxState: MutableState<TaxResult>): TaxResult {
    return pendingReprintTaxState.value
}

internal fun setPendingReprintTax(pendingReprintTaxState: MutableState<TaxResult>, value: TaxResult) {
    pendingReprintTaxState.value = value
}

private fun getOrderSlots(orderSlotsState: MutableState<List<OrderSlot>>): List<OrderSlot> {
    return orderSlotsState.value
}

private fun setOrderSlots(orderSlotsState: MutableState<List<OrderSlot>>, value: List<OrderSlot>) {
    orderSlotsState.value = value
}

private fun getSelectedSlotId(selectedSlotIdState: MutableState<String?>): String? {
    return selectedSlotIdState.value
}

private fun setSelectedSlotId(selectedSlotIdState: MutableState<String?>, value: String?) {
    selectedSlotIdState.value = value
}

private fun getNextOrderNum(nextOrderNumState: MutableIntState): Int {
    return nextOrderNumState.intValue
}

private fun setNextOrderNum(nextOrderNumState: MutableIntState, value: Int) {
    nextOrderNumState.intValue = value
}

// Returns the selected slot if it still has a cart, otherwise opens a new slot for the current order type.
private fun ensureActiveSlot(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    selectedSlotIdState: MutableState<String?>,
    tipeOrderState: MutableState<String>,
    nextOrderNumState: MutableIntState,
    orderSlotsState: MutableState<List<OrderSlot>>,
): String {
    val activeId = getSelectedSlotId(selectedSlotIdState)
    // A selected id is reused only while cartPerMeja still holds an entry for it. If its cart was
    // removed, a new slot is opened instead of reviving the old id.
    if (activeId != null && cartPerMeja.containsKey(activeId)) {
        return activeId
    }
    // The counter is read before the increment below, so id and label share a number. For example,
    // with TAKE_AWAY and a counter of 3, this gives id "TAKE_AWAY-3" and label "TA #3", and the
    // counter moves to 4. Any other order type gets the plain label "Meja".
    val slotId = getTipeOrder(tipeOrderState) + "-" + getNextOrderNum(nextOrderNumState)
    val label = when (getTipeOrder(tipeOrderState)) {
        "TAKE_AWAY" -> "TA #" + getNextOrderNum(nextOrderNumState)
        "DELIVERY" -> "DEL #" + getNextOrderNum(nextOrderNumState)
        else -> "Meja"
    }
    setOrderSlots(
        orderSlotsState,
        getOrderSlots(orderSlotsState) + OrderSlot(slotId, label, getTipeOrder(tipeOrderState)),
    )
    // No cart entry is created for the new id here. Until a cart is stored under it, another call
    // opens yet another slot.
    setSelectedSlotId(selectedSlotIdState, slotId)
    setNextOrderNum(nextOrderNumState, getNextOrderNum(nextOrderNumState) + 1)
    return slotId
}

internal fun currentCart(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
): List<CartItem> {
    // A table with no entry reads as an empty cart, so callers never see null.
    return cartPerMeja[currentMejaId] ?: emptyList()
}

// Updates the in-memory cart and replaces the stored cart rows for the table in the background.
internal fun updateCart(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
    items: List<CartItem>,
) {
    // The in-memory map changes at once, so the UI does not wait for the database write launched
    // below.
    cartPerMeja[currentMejaId] = items
    scope.launch {
        // Every stored row for the table is deleted first, so the list passed in fully replaces
        // what was saved. An empty list leaves the table with no stored rows.
        restoCartDao.clearByMeja(currentMejaId)
        if (items.isNotEmpty()) {
            // All rows in one save share a single timestamp.
            val now = System.currentTimeMillis()
            val entities = items.map {
                RestoCartEntity(
                    idRestoCart(currentMejaId, it.kodeBarang),
                    currentMejaId,
                    it.kodeBarang,
                    it.namaBarang,
                    it.harga,
                    it.qty,
                    it.catatan,
                    it.sentToKitchen,
                    now,
                    0,
                    0,
                )
            }
            restoCartDao.upsertAll(entities)
        }
    }
}

private fun allOrdered(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
): Boolean {
    val items = currentCart(cartPerMeja, currentMejaId)
    // An empty cart counts as not ordered. Only a sentToKitchen value of exactly 1 counts as sent.
    return items.isNotEmpty() && items.all { it.sentToKitchen == 1 }
}

private fun markAllOrdered(
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    currentMejaId: String,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
) {
    val items = currentCart(cartPerMeja, currentMejaId)
    // The write is skipped when nothing is pending, which also covers an empty cart. This avoids a
    // delete-and-rewrite of unchanged rows.
    if (items.any { it.sentToKitchen != 1 }) {
        val updated = items.map { it.copy(sentToKitchen = 1) }
        updateCart(cartPerMeja, currentMejaId, scope, restoCartDao, updated)
    }
}

private fun getJenisList(jenisListState: MutableState<List<JenisEntity>>): List<JenisEntity> {
    return jenisListState.value
}

private fun setJenisList(
    jenisListState: MutableState<List<JenisEntity>>,
    list: List<JenisEntity>,
) {
    jenisListState.value = list
}

internal fun getGambarMap(gambarMapState: MutableState<Map<String, ByteArray>>): Map<String, ByteArray> {
    return gambarMapState.value
}

private fun setGambarMap(
    gambarMapState: MutableState<Map<String, ByteArray>>,
    map: Map<String, ByteArray>,
) {
    gambarMapState.value = map
}

private fun getAllBarang(allBarangState: MutableState<List<v_BarangModel>>): List<v_BarangModel> {
    return allBarangState.value
}
