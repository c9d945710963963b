/*
 * Resolves selectedUnit through the stock source and writes a label into selectedUnitLabel, built
 * from an identifier, the production code when not blank, and the status in brackets.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper

/**
 * Muat label unit yang sudah terpilih; kosong bila tidak ada unit atau gagal dimuat.
 */
internal suspend fun loadSelectedUnitLabel(
    selectedUnit: String,
    selectedUnitLabel: MutableState<String>,
) {
    selectedUnitLabel.value = try {
        if (selectedUnit.isNotBlank()) {
            val u = DatabaseHelper.getSumberDataStok().unitById(selectedUnit)
            if (u != null) buildString {
                // The identifier prefers barcode, then nama, then id.
                append(u.barcode ?: u.nama ?: u.id)
                if (!u.kodeProduksi.isNullOrBlank()) append(" / KP:${u.kodeProduksi}")
                append(" [${u.status}]")
            } else ""
        } else ""
    } catch (_: Exception) { "" }
}
