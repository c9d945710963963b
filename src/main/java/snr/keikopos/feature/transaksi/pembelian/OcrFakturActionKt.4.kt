package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrFakturResponse
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrKandidatBarang
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrMatchStatus
import snr.keikopos.feature.transaksi.pembelian.ocr.parseExcelFile
import snr.keikopos.feature.transaksi.pembelian.ocr.usulanHargaJualMarkupLama
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.v_BarangModel

fun PembelianViewModel.onExcelFilePicked(
    filePath: String
) {
    // Loading is switched on before the coroutine starts so the UI shows progress while the file
    // is parsed.
    state = state.copy(
        isImportingExcel = false,
        ocrMatchLoading  = true,
    )

    scope.launch {
        try {
            val rawItems = parseExcelFile(filePath)

            if (rawItems.isEmpty()) {
                // Loading is cleared in its own copy before the warning, so the toast is never
                // emitted while loading is still set.
                state = state.copy(
                    ocrMatchLoading = false,
                )
                state = state.copy(
                    message         = "Tidak ada item yang ditemukan di file Excel.",
                    messageLevel    = ToastLevel.Warning,
                )
                return@launch
            }

            val resolved = resolveOcrItems(rawItems)

            state = state.copy(
                ocrMatchLoading = false,
                ocrItemsList    = resolved,
            )

            // Runs after ocrItemsList is stored, since it works from the resolved items held in
            // state.
            applyOcrItems()

            val matched = resolved.count { it.matched }
            val total   = resolved.size

            state = state.copy(
                message         = "$total item diimport dari Excel ($matched matched, ${total - matched} belum match)",
                messageLevel    = if (total > matched) ToastLevel.Warning else ToastLevel.Info,
            )

        } catch (e: Exception) {
            println("[ExcelImport] Error import Excel: ${e.message}")
            e.printStackTrace()

            // Every failure clears loading and shows the exception message, so the UI never stays
            // stuck in the loading state.
            state = state.copy(
                ocrMatchLoading = false,
                message         = "Gagal import Excel: ${e.message}",
                messageLevel    = ToastLevel.Danger,
            )
        }
    }
}

// Builds the result for one imported row, matched against the given product or left unmatched when none.
private fun hasilMatch(
    item              : OcrItemResult,
    konversi          : Double,
    hppEfektif        : Double,
    barang            : v_BarangModel?,
    varian            : BarangVarianEntity?,
    viaKode           : Boolean,
    viaFuzzy          : Boolean,
    daftarKad         : List<OcrKandidatBarang>,
): OcrItemResult {
    return if (barang == null) {
        item.copy(
            matched         = false,
            hpp             = hppEfektif,
            subtotal        = hppEfektif,
            status          = if (item.barcode != null) OcrMatchStatus.NOT_FOUND else OcrMatchStatus.NO_BARCODE,
            kandidatList    = daftarKad,
            konversiQty          = konversi,
            deskripsiKemasan     = item.deskripsiKemasan,
        )
    } else {
        val satuanOptions = barang.multiPrices
            ?.mapNotNull { it.satuan }
            ?.toMutableList()
            ?: mutableListOf()
        // The base unit goes first in the options and is added only when no multi-price already
        // lists it.
        barang.satuan?.let { if (!satuanOptions.contains(it)) satuanOptions.add(0, it) }

        // Conversion factor per unit; the base unit counts as 1
        val finalConvMap = buildMap {
            // A missing base unit is keyed by the empty string; later entries with the same unit
            // name overwrite this 1.0.
            put(barang.satuan ?: "", 1.0)
            barang.multiPrices?.forEach { mp ->
                if (!mp.satuan.isNullOrBlank()) put(mp.satuan, (mp.qty ?: 1.0).takeIf { it > 0 } ?: 1.0)
            }
        }

        val hargaJualUsulan = usulanHargaJualMarkupLama(
            hppLama    = barang.hpp,
            hargaLama  = barang.harga,
            hppBaruInput = hppEfektif,
        )

        item.copy(
            matched         = true,
            matchedKode     = barang.kode,
            matchedNama     = barang.nama,
            varianId        = varian?.id,
            varianNilai     = varian?.let { "${it.nilai1 ?: ""}${if (it.nilai2 != null) " / ${it.nilai2}" else ""}" },
            satuanDefault   = barang.satuan,
            satuanOptions   = satuanOptions,
            satuan          = item.satuan?.takeIf { it.isNotBlank() } ?: barang.satuan,
            hpp             = hppEfektif,
            hppLamaDb       = barang.hpp,
            hargaJualLamaDb = barang.harga,
            hargaJualBaruUsulan = if ((hargaJualUsulan ?: 0.0) > (barang.harga ?: 0.0)) hargaJualUsulan else null,
            bkp             = barang.bkp,
            subtotal        = hppEfektif,
            status          = OcrMatchStatus.MATCHED,
            kandidatList    = if (viaFuzzy) daftarKad else emptyList(),
            konversiQty          = konversi,
            konversiQtyPerSatuan = finalConvMap,
            deskripsiKemasan     = item.deskripsiKemasan,
        )
    }
}

// First non-null value read from the responses, in order.
private fun <T> jalankanOcrAiPertama(
    responseList: List<OcrFakturResponse>,
    ambil: (OcrFakturResponse) -> T?,
): T? {
    // Earlier responses win; an empty list gives null.
    return responseList.firstNotNullOfOrNull { response ->
        ambil(response)
    }
}

/**
 * Blank strings count as absent so a later response can supply the value.
 */
private fun OcrFakturResponse.ambilOcrAiNoNota(): String? =
    noNota?.takeIf { it.isNotBlank() }

private fun OcrFakturResponse.ambilOcrAiSupplier(): String? =
    supplier?.takeIf { it.isNotBlank() }

private fun OcrFakturResponse.ambilOcrAiBrand(): String? =
    brand?.takeIf { it.isNotBlank() }

private fun OcrFakturResponse.ambilOcrAiNoDo(): String? =
    noDo?.takeIf { it.isNotBlank() }

private fun OcrFakturResponse.ambilOcrAiPpnRate(): Double? =
    ppnRate

private fun OcrFakturResponse.ambilOcrAiPpnAmount(): Double? =
    ppnAmount

private fun OcrFakturResponse.ambilOcrAiDpp(): Double? =
    dpp
