/*
 * Looks up the pharmacy record for the chosen item, parses its usage rule with parseSignatura and
 * writes the parsed frequency, dose per intake, time and note into row idx of the observed list.
 * Without a record or rule nothing changes, and any exception, including an idx out of range, is
 * swallowed.
 */
package snr.keikopos.feature.transaksi.resep

import androidx.compose.runtime.MutableState
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.v_BarangModel

/**
 * Apply aturan pakai logic for auto-filling signatura suggestions.
 */
internal suspend fun applyAturanPakai(
    db: KeikoDatabase,
    barang: v_BarangModel,
    items: MutableState<List<ResepItemUi>>,
    idx: Int
) {
    try {
        val farmasi = db.barangFarmasiDao().selectByBarang(barang.kode)
        val aturan = farmasi?.aturanPakai
        if (aturan != null) {
            val parsed = parseSignatura(aturan)
            // A new list is assigned instead of editing in place, so the MutableState sees a
            // different value and the UI recomposes.
            val current = items.value.toMutableList()
            current[idx] = current[idx].copy(
                frekuensi = parsed.frekuensi,
                dosisPerMinum = parsed.dosisPerMinum,
                waktuMinum = parsed.waktuMinum,
                keteranganMinum = parsed.keteranganMinum
            )
            items.value = current
        }
    } catch (_: Exception) {}
}
