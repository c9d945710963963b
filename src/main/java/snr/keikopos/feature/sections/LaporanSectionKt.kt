package snr.keikopos.feature.sections

import snr.keikopos.models.v_BarangModel

// Stock report query: loads items, drops deleted or inactive rows, applies the optional
// barang, jenis, lokasi and zero-stock filters, and sorts the result.
suspend fun itemsLaporanStok(
    ambil: suspend () -> List<v_BarangModel>,
    selectedBarang: String,
    selectedJenis: String,
    selectedLokasi: String,
    tanpaBarangNol: Boolean = false
): List<v_BarangModel> = ambil()
    .filter { it.isDeleted == 0 && (it.status ?: 1) != 0 }
    .filter { selectedBarang.isEmpty() || it.kode == selectedBarang }
    .filter { selectedJenis.isEmpty() || it.jenis == selectedJenis }
    .filter { selectedLokasi.isEmpty() || it.lokasi == selectedLokasi }
    .filter { !tanpaBarangNol || (it.stok ?: 0.0) != 0.0 }
    .sortedWith(compareBy({ it.jenis ?: "" }, { it.nama ?: "" }))
