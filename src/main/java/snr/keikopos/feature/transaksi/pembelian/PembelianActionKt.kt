@file:JvmName("PembelianActionKt")

package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.toModel
import snr.keikopos.shared.repository.AppErrorLog

/**
 * KRITIS: Alokasi biaya perolehan per-item berdasarkan proporsi nilai tiap line.
 *
 * Rumus:
 *   biaya_alokasi_N = biaya_perolehan_total × (nilai_line_N / SUM(nilai_line))
 *
 * @param items Pair<index, nilaiLine> untuk tiap line item
 * @param totalBiayaPerolehan Total biaya perolehan dari seluruh pembelian
 * @return Map<index, biaya_alokasi> per-item, kosong jika total biaya atau total nilai <= 0
 */
fun hitungAlokasiBiayaPerolehan(
    items: List<Pair<Int, Double>>,
    totalBiayaPerolehan: Double,
): Map<Int, Double> {
    // Nothing is allocated when there is no cost or no line.
    if (totalBiayaPerolehan <= 0 || items.isEmpty()) return emptyMap()
    val totalNilai = items.sumOf { it.second }
    // A zero or negative sum would divide by zero or flip the signs, so no allocation is made.
    if (totalNilai <= 0) return emptyMap()
    // Each share is total × nilai / totalNilai. For example, a total of 50 over line values 200
    // and 300 gives 20 and 30, which add back to 50 up to floating-point rounding. If an index
    // appears twice, associate keeps only the last pair.
    return items.associate { (idx, nilai) ->
        idx to (totalBiayaPerolehan * nilai / totalNilai)
    }
}

/**
 * Hitung HPP baru berdasarkan alokasi biaya perolehan per-unit.
 *
 * @param hargaBeli     Harga beli per unit
 * @param biayaPerolehan Biaya perolehan yang dialokasikan untuk item ini (total, bukan per-unit)
 * @param qty           Qty item yang dibeli / masuk
 * @return HPP baru (harga_beli + biaya_perolehan/qty), atau harga_beli jika qty <= 0
 */
fun hitungHppDenganBiayaPerolehan(
    hargaBeli: Double,
    biayaPerolehan: Double,
    qty: Double,
): Double {
    // A qty of zero or below would divide by zero, so the plain purchase price is returned
    // instead.
    if (qty <= 0) return hargaBeli
    // The allocated cost is a total, so it is spread per unit. For example, 10000 + 500 / 10 gives
    // 10050.
    return hargaBeli + (biayaPerolehan / qty)
}

/**
 * KRITIS: Hitung HPP berdasarkan tipe PPN.
 */
fun hitungHppByTipePpn(
    hargaInput: Double,
    tipePpn: String,
    ppnRate: Double,
): Double {
    return if (tipePpn == "INCLUDED") {
        // An INCLUDED price already contains PPN, and ppnRate is a percent, so the tax is divided
        // out. At 11%, 111 becomes 111 / 1.11 = 100. A rate of zero or below leaves the price
        // unchanged.
        if (ppnRate > 0) hargaInput / (1.0 + ppnRate / 100.0) else hargaInput
    } else {
        hargaInput
    }
}

// ── Action Functions ────────────────────────────────────────────────────────────

fun PembelianViewModel.checkBarang(kode: String?, selesai: (() -> Unit)?) {
    val code = kode ?: state.inputKodeBrg
    if (code.isBlank()) {
        // A blank code returns before launching, so the callback runs here and not in the finally
        // below.
        selesai?.invoke()
        return
    }
    scope.launch {
        try {
            // These are captured before any awaited lookup, so later state changes cannot alter
            // the decision to keep the qty being edited.
            val wasEditing = state.editItemIndex >= 0
            val originalQty = state.inputQty
            // Urutan resolusi kode: barcode varian → no batch → kode barang
            val varianByBarcode = try {
                sumberStok.varianBarcode(code)
            } catch (e: Exception) {
                null
            }
            // The batch lookup runs only when no variant matched the barcode, so a barcode match
            // always wins. Lookup errors count as no match.
            val batchByNoBatch = if (varianByBarcode == null) {
                try {
                    sumberStok.batchNoBatch(code)
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
            val resolvedKode = varianByBarcode?.kodeBarang?.trim()
                ?: batchByNoBatch?.kodeBarang?.trim()
                ?: code

            // ── Step 1: barcode belum dikenal, kode produksi terisi dan barang sudah dipilih → buat roll baru ──
            if (varianByBarcode == null &&
                state.inputKodeProduksi.isNotBlank() &&
                state.selectedBarang != null
            ) {
                val db = DatabaseHelper.getDatabase()
                // Cek lagi di barang_varian apakah barcode ini sudah terdaftar
                val existingVarian = try {
                    db.barangVarianDao().selectByBarcode(code)
                } catch (e: Exception) {
                    null
                }
                if (existingVarian == null) {
                    // Belum ada → simpan varian baru
                    val parentKode = state.selectedBarang!!.kode
                    // The id is derived from the parent code and the barcode, so a repeated upsert
                    // for the same barcode targets the same id.
                    val idVarian = "BV-${parentKode}-${code}"
                    val rollBaru = BarangVarianEntity(
                        idVarian, parentKode, code, null, null, null, null, null, null,
                        state.inputQty, state.inputHPP,
                    )
                    // A failed save is swallowed. The lookup below decides whether autofill
                    // happens.
                    try {
                        db.barangVarianDao().upsert(rollBaru)
                    } catch (e: Exception) {
                        // Gagal simpan diabaikan; hasilnya dicek lewat pencarian ulang di bawah
                    }
                    // This message is set even if the upsert failed.
                    state = state.copy(
                        message = "Unit baru dibuat: $code (${state.inputQty} unit)",
                        toastLevel = ToastLevel.Info,
                    )
                    // Auto-fill roll baru tersebut
                    val newVarian = try {
                        db.barangVarianDao().selectByBarcode(code)
                    } catch (e: Exception) {
                        null
                    }
                    if (newVarian != null) {
                        // If the item is not found here, execution falls through to Step 2 with
                        // the same resolvedKode.
                        val b = barangRepository.getVBarangByKodePreferLokasi(resolvedKode, state.selectedLokasi)
                        if (b != null) {
                            // KRITIS: Cegah pembelian barang jadi (BARANG_JADI)
                            if (b.tipeProduk == "BARANG_JADI") {
                                state = state.copy(
                                    message = "Barang jadi (${resolvedKode}) tidak bisa dibeli di Pembelian",
                                    toastLevel = ToastLevel.Danger,
                                )
                                return@launch
                            }
                            val barang = b.toModel()
                            // The last purchase HPP is preferred over the master HPP, with 0.0
                            // used when both are null.
                            val effectiveHpp = b.lastHpp ?: b.hpp ?: 0.0
                            val hppDasar = b.hpp ?: 0.0
                            // A new roll keeps the qty that was typed for it, while Step 2
                            // defaults to 1.0 outside editing.
                            val qtyAutofill = if (wasEditing) originalQty else state.inputQty
                            state = state.copy(
                                inputKodeBrg = b.kode,
                                inputQty = qtyAutofill,
                                inputHPP = effectiveHpp,
                                inputDiskon = 0.0,
                                inputDiskonPersen = 0.0,
                                selectedBarang = barang,
                                inputRasioKonversi = 1.0,
                                inputSatuan = b.satuan,
                                focusTarget = PembelianState.FocusTarget.Qty,
                                hppDasar = hppDasar,
                                inputKodeVarian = newVarian.id,
                            )
                            return@launch
                        }
                    }
                }
            }

            // ── Step 2: cari barang berdasarkan kode hasil resolusi ──
            val b = barangRepository.getVBarangByKodePreferLokasi(resolvedKode, state.selectedLokasi)
            if (b == null) {
                state = state.copy(
                    message = "Barang tidak ditemukan",
                    toastLevel = ToastLevel.Warning,
                    showTambahBarangBaru = true,
                    kodeBarangBaru = code,
                )
                return@launch
            }
            // KRITIS: Cegah pembelian barang jadi (BARANG_JADI)
            if (b.tipeProduk == "BARANG_JADI") {
                state = state.copy(
                    message = "Barang jadi (${resolvedKode}) tidak bisa dibeli di Pembelian",
                    toastLevel = ToastLevel.Danger,
                )
                return@launch
            }
            // KRITIS: fetch multi-price dan filter out deleted items
            val filteredMulti = try {
                val raw = barangRepository
                    .getMultiPriceByBarang(b.kode)
                    .filter { it.isDeleted == 0 }
                    .toMutableList()
                val baseSatuan = b.satuan.orEmpty()
                // When no active multi-price row matches the base unit, a synthetic base row with
                // ratio 1.0 is put first so the base unit is always selectable.
                if (baseSatuan.isNotBlank() && raw.none { mp -> mp.satuan == baseSatuan }) {
                    raw.add(
                        0,
                        BarangMultiPriceModel(
                            kode = "BASE-${b.kode}",
                            satuan = baseSatuan,
                            kodeBarang = b.kode,
                            rasioKonversi = 1.0,
                            hargaMp = b.harga,
                            hargaModal = b.harga,
                            tanggal = "",
                        )
                    )
                }
                raw
            } catch (e: Exception) {
                // If multi-price loading fails, the item still loads with an empty price list.
                emptyList()
            }

            val varianList = try {
                sumberStok.varianBarang(b.kode)
            } catch (e: Exception) {
                emptyList()
            }

            val barang = b.toModel()
            val effectiveHpp = b.lastHpp ?: b.hpp ?: 0.0
            val hppDasar = b.hpp ?: 0.0
            val qtyAutofill = if (wasEditing) originalQty else 1.0
            // When the barcode already identified a specific roll, no further variant choice is
            // offered.
            val hasVarian = varianList.isNotEmpty() && varianByBarcode == null
            // Label roll yang cocok dengan barcode: "nilai1 / nilai2"
            val labelVarian = varianByBarcode?.let { v ->
                buildString {
                    // A null nilai1 gives an empty label start, and nilai2 is appended only when
                    // present.
                    append(v.nilai1 ?: "")
                    if (v.nilai2 != null) append(" / " + v.nilai2)
                }
            } ?: ""
            state = state.copy(
                inputKodeBrg = b.kode,
                inputQty = qtyAutofill,
                inputHPP = effectiveHpp,
                inputDiskon = 0.0,
                inputDiskonPersen = 0.0,
                selectedBarang = barang,
                availableMultiPrices = filteredMulti,
                inputRasioKonversi = 1.0,
                inputSatuan = b.satuan,
                focusTarget = PembelianState.FocusTarget.Qty,
                hppDasar = hppDasar,
                hasVarian = hasVarian,
                availableVarians = if (varianList.isNotEmpty()) varianList else emptyList(),
                inputKodeVarian = varianByBarcode?.id,
                inputVarianLabel = labelVarian,
            )
        } catch (e: Exception) {
            AppErrorLog.lapor("PEMBELIAN", "checkBarang", "checkBarang gagal: ${e.message}", e::class.simpleName)
            state = state.copy(message = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
        } finally {
            // This runs on every path inside the coroutine, including the early return@launch
            // exits and the error path.
            selesai?.invoke()
        }
    }
}
