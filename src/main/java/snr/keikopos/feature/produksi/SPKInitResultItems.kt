/*
 * Replaces the result list with a single entry built from the order being completed, using empty
 * strings when no order is selected.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.ProductionOrderEntity

fun initResultItems(completeItem: MutableState<ProductionOrderEntity?>, resultItems: MutableState<MutableList<SPKScreenResultItem>>) {
    val item = completeItem.value
    resultItems.value = mutableListOf(SPKScreenResultItem(
        kodeProduk = item?.kodeProduk ?: "",
        namaProduk = item?.kodeProduk ?: "",
    ))
}
