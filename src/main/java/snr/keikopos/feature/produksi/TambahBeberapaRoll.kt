/*
 * Adds several units as materials to one production order in one step. Each unit goes through
 * tambahBahanUnitKeSpk, and the first production code returned may be stored on the order. The
 * material list is then reloaded from sumberProduksi, the form state is cleared and a snackbar
 * reports the result.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.repository.ProductionOrderRepository

private suspend fun tambahBeberapaRoll(
    spk: ProductionOrderEntity,
    units: List<BarangUnitEntity>,
    spkRepo: ProductionOrderRepository,
    snackbarHostState: SnackbarHostState,
    labels: ProductionLabels,
    sumberProduksi: SumberDataProduksi,
    materialItems: androidx.compose.runtime.MutableState<List<ProductionMaterialUseEntity>>,
    serahVal: Double,
    addMatKode: androidx.compose.runtime.MutableState<String>,
    kodeProduksi: androidx.compose.runtime.MutableState<String>,
    addMatQty: androidx.compose.runtime.MutableState<String>,
    addMatNoBatch: androidx.compose.runtime.MutableState<String>,
    addMatVarianId: androidx.compose.runtime.MutableState<String?>,
    addMatVarianLabel: androidx.compose.runtime.MutableState<String>,
    addMatSelectedUnit: androidx.compose.runtime.MutableState<BarangUnitEntity?>,
    addMatNamaBarang: androidx.compose.runtime.MutableState<String>,
    addMatSatuanBarang: androidx.compose.runtime.MutableState<String>,
    addMatHargaSerah: androidx.compose.runtime.MutableState<String>,
    toastLevel: androidx.compose.runtime.MutableState<ToastLevel>,
) {
    try {
        val titipMode = spk.tipeProduksi == "TITIP"
        // A failed name lookup yields null instead of stopping the batch.
        val rekananNamaKirim = spk.rekananId?.let { id ->
            runCatching { sumberProduksi.namaRekananPerId()[id] }.getOrNull()
        }
        // Ids continue from the current list size, so with 3 items and 2 units the new ids are 3
        // and 4.
        var idxBaru = materialItems.value.size
        var kpRoll: String? = null
        for (u in units) {
            val kp = tambahBahanUnitKeSpk(
                spkNo = spk.noSpk,
                lokasi = spk.lokasi,
                kodeInput = addMatKode.value,
                unit = u,
                uid = idxBaru++,
                titipMode = titipMode,
                rekananNamaKirim = rekananNamaKirim,
                hargaSerahRp = serahVal,
            )
            // Only the first non-blank code is kept, and later ones are ignored.
            if (kpRoll.isNullOrBlank() && !kp.isNullOrBlank()) kpRoll = kp
        }
        // An existing production code is never overwritten, and the order is saved only when a new
        // code is set.
        if (kodeProduksi.value.isBlank() && !kpRoll.isNullOrBlank()) {
            kodeProduksi.value = kpRoll
            spkRepo.save(spk.copy(kodeProduksi = kpRoll))
        }
        // The list is reloaded rather than appended to, so it shows the stored rows for this
        // order.
        materialItems.value = bahanSpk(sumberProduksi, spk.noSpk)
        // Form fields are reset only after every unit, the save and the reload have succeeded.
        addMatKode.value = ""
        addMatQty.value = ""
        addMatNoBatch.value = ""
        addMatVarianId.value = null
        addMatVarianLabel.value = ""
        addMatSelectedUnit.value = null
        addMatNamaBarang.value = ""
        addMatSatuanBarang.value = ""
        addMatHargaSerah.value = ""
        toastLevel.value = ToastLevel.Success
        snackbarHostState.showSnackbar("${units.size} roll ditambahkan ke ${labels.spk}")
    } catch (e: Exception) {
        // Any exception from a unit, the save or the reload lands here and leaves the form fields
        // unchanged.
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error: ${e.message}")
    }
}
