/*
 * Runs a trimmed text search over the units of the chosen barang and replaces searchResults with
 * value-to-label pairs; any exception leaves an empty list.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper

/**
 * Cari unit lewat SumberDataStok.unitCari (maksimal 50 hasil).
 * Hasil difilter oleh kodeBarang yang dipilih (selectedBarangKode).
 */
internal suspend fun searchUnitResults(
    selectedBarangKode: String,
    unitSearchQuery: MutableState<String>,
    unitSearchMode: MutableState<String>,
    searchResults: MutableState<List<Pair<String, String>>>,
) {
    searchResults.value = try {
        val units = DatabaseHelper.getSumberDataStok().unitCari(
            unitSearchQuery.value.trim(),
            selectedBarangKode,
            50,
        )
        units.map { u ->
            val barcodeLabel = u.barcode ?: u.nama ?: u.id
            val detail = buildString {
                append(barcodeLabel)
                append(" — ${u.kodeBarang}")
                if (!u.kodeProduksi.isNullOrBlank()) append(" / KP:${u.kodeProduksi}")
                append(" [${u.status}]")
            }
            // In "barcode" mode the value is the barcode, or the id when the barcode is null; any
            // other mode yields the id, and the label stays the same either way.
            val value = if (unitSearchMode.value == "barcode") (u.barcode ?: u.id) else u.id
            value to detail
        }
    } catch (_: Exception) { emptyList() }
}
