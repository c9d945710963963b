package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput

private fun onTipeOrderChanged(tipeOrder: MutableState<String>, value: String) {
    setTipeOrder(tipeOrder, value)
}

private fun onPdChanged(pdInput: MutableState<String>, value: String) {
    setPdInput(pdInput, value)
}

private fun onSvcChanged(svcInput: MutableState<String>, value: String) {
    setSvcInput(svcInput, value)
}

private fun onPpnChanged(ppnInput: MutableState<String>, value: String) {
    setPpnInput(ppnInput, value)
}

private fun onSaveTaxConfig(
    pdInput: MutableState<String>,
    svcInput: MutableState<String>,
    ppnInput: MutableState<String>,
    taxConfig: MutableState<RestoTaxConfig>,
    showTaxConfig: MutableState<Boolean>
) {
    // An empty field or text that does not parse falls back to 10% pajak daerah, 5% service and 0%
    // PPN. A comma decimal such as "12,5" does not parse, so it becomes 10.0.
    val pd = pdInputValue(pdInput).toDoubleOrNull() ?: 10.0
    val svc = svcInputValue(svcInput).toDoubleOrNull() ?: 5.0
    val ppn = ppnInputValue(ppnInput).toDoubleOrNull() ?: 0.0
    // pd and svc bind by position to the first two constructor parameters; only ppn is named.
    val config = RestoTaxConfig(pd, svc, ppn = ppn)
    // The config is persisted first, then the shared state is updated and the sheet closed.
    config.simpan()
    setTaxConfig(taxConfig, config)
    setShowTaxConfig(showTaxConfig, false)
}

@Composable
fun TaxConfigContent(
    pdInput: MutableState<String>,
    svcInput: MutableState<String>,
    ppnInput: MutableState<String>,
    taxConfig: MutableState<RestoTaxConfig>,
    showTaxConfig: MutableState<Boolean>,
    commonResponsiveSheet: ColumnScope
) {
    Column(Modifier.padding(CommonUiDimens.spacingLg)) {
        Text("Pengaturan Pajak & Service", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        // The number keyboard does not stop non-numeric text; saving falls back to the defaults.
        CustomInput(
            pdInputValue(pdInput),
            { onPdChanged(pdInput, it) },
            "Pajak Daerah (%)",
            Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(8.dp))
        CustomInput(
            svcInputValue(svcInput),
            { onSvcChanged(svcInput, it) },
            "Service (%)",
            Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(8.dp))
        CustomInput(
            ppnInputValue(ppnInput),
            { onPpnChanged(ppnInput, it) },
            "PPN (%)",
            Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        Spacer(Modifier.height(CommonUiDimens.spacingMd))
        CustomButton(
            text = "SIMPAN",
            onClick = { onSaveTaxConfig(pdInput, svcInput, ppnInput, taxConfig, showTaxConfig) },
            modifier = Modifier.fillMaxWidth()
        )
    }
}

private fun onMejaClick(selectedMeja: MutableState<MejaEntity?>, entity: MejaEntity) {
    onMejaSelected(selectedMeja, entity)
}

private fun onSlotSelected(selectedSlotId: MutableState<String?>, value: String) {
    setSelectedSlotId(selectedSlotId, value)
}

private fun onCartCleared(
    cartPerMeja: SnapshotStateMap<String, List<RestoCartItem>>,
    scope: CoroutineScope,
    orderSlots: MutableState<List<OrderSlot>>,
    selectedSlotId: MutableState<String?>,
    restoCartDao: RestoCartDao,
    id: String
) {
    // The entry is kept with an empty list rather than removed, so the key stays in the map.
    cartPerMeja[id] = emptyList()
    setOrderSlots(orderSlots, orderSlotsValue(orderSlots).filter { it.id != id })
    // The selection is cleared only when the removed slot was the selected one.
    if (selectedSlotIdValue(selectedSlotId) == id) setSelectedSlotId(selectedSlotId, null)
    // The stored cart is cleared in the background after the screen state changes, and nothing
    // waits for it.
    scope.launch { restoCartDao.clearCart(id) }
}
