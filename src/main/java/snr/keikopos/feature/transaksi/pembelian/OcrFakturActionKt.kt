package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrKandidatBarang
import snr.keikopos.feature.transaksi.pembelian.ocr.hppPerSatuanTerkecil
import snr.keikopos.models.v_BarangModel

/**
 * Resolve OCR items: cek barcode di barang_varian → varian exact match,
 * atau barcode → multi price → barang, lalu resolver tersimpan,
 * dan terakhir pencocokan berdasarkan kesamaan nama.
 */
private suspend fun PembelianViewModel.resolveOcrItems(rawItems: List<OcrItemResult>): List<OcrItemResult> {
    // Returns early so no database or repository calls happen for an empty input.
    if (rawItems.isEmpty()) return emptyList()

    val db = DatabaseHelper.database
    return try {
        // ── Siapkan list nama master barang dari v_Barang yang sudah ada ──
        // Dipakai sebagai pool kandidat pencocokan fuzzy
        val semuaBarang = try { barangRepository.getVBarangList() } catch (_: Exception) { emptyList() }
        val namaMaster: List<Pair<v_BarangModel, String>> = semuaBarang
            .mapNotNull { b -> b.nama?.trim()?.takeIf { it.isNotEmpty() }?.let { b to it } }

        // 1. Cek barang_varian dengan barcode exact match
        val barcodes = rawItems.mapNotNull { it.barcode }.distinct()

        // ── varian ──
        val semuaVarian: List<BarangVarianEntity> = try { sumberStok.varianSemua() } catch (_: Exception) { emptyList() }
        val varianMap = mutableMapOf<String, BarangVarianEntity>()
        for (bc in barcodes) {
            try {
                // When several varian share a barcode, the first in varianSemua wins.
                semuaVarian.firstOrNull { v -> v.barcode == bc }?.let { varianMap[bc] = it }
            } catch (_: Exception) {
            }
        }

        // ── multi price ──
        // Kode barang dari multi price per barcode; barcode yang gagal dilewati
        val multiPriceMap = mutableMapOf<String, String>()
        for (bc in barcodes) {
            try {
                val modelList = barangRepository.getMultiPriceByBarcode(bc)
                // Only the first multi price entry for a barcode is used.
                modelList.firstOrNull()?.kode?.let { multiPriceMap[bc] = it }
            } catch (_: Exception) {
            }
        }

        // ── barang ──
        // Kode yang dicari: kode barang dari varian, dari multi price,
        // dan barcode yang belum match dipakai langsung sebagai kode
        val allKodes = (varianMap.values.map { it.kodeBarang } +
                multiPriceMap.values +
                barcodes.filter { it !in varianMap && it !in multiPriceMap }).distinct()

        val barangFallbackMap = mutableMapOf<String, v_BarangModel>()
        for (bc2 in allKodes) {
            try {
                // Failed or empty lookups leave no entry, and a missing entry means no match for
                // that kode.
                val barangFallback = barangRepository.getVBarangByKodePreferLokasi(bc2, state.selectedLokasi)
                if (barangFallback != null) barangFallbackMap[bc2] = barangFallback
            } catch (_: Exception) {
            }
        }

        // 4b. OcrResolver: untuk barcode yang belum match sama sekali,
        //     cek resolver entry yang tersimpan.
        //     Prioritas: match supplier yang sama dulu, lalu match global tanpa supplier.
        val supplierKode = state.beliHead.supplier ?: ""
        val unmatchedBarcodes = barcodes.filter {
            // barangFallbackMap is checked by barcode because unmatched barcodes were also queried
            // directly as kode, and resolver hits are stored under the barcode.
            varianMap[it] == null && multiPriceMap[it] == null && barangFallbackMap[it] == null
        }
        for (bc in unmatchedBarcodes) {
            try {
                val resolverDao = db.ocrResolverDao()
                val resolver = resolverDao.selectByOcrAndSupplier(bc, supplierKode)
                    ?: resolverDao.selectByOcr(bc)   // fallback: match global tanpa supplier
                if (resolver != null) {
                    val resolvedBarang = barangRepository.getVBarangByKodePreferLokasi(resolver.kodeBarang, state.selectedLokasi)
                    if (resolvedBarang != null) {
                        barangFallbackMap[bc] = resolvedBarang
                        println("[OcrResolve] OcrResolver match: '$bc' → ${resolver.kodeBarang} (supplier=$supplierKode)")
                    }
                }
            } catch (_: Exception) {
            }
        }

        rawItems.map { item ->
            val konversi = item.konversi
            // Harga per satuan terkecil
            val hppEfektif = hppPerSatuanTerkecil(item.hargaSatuan, konversi)

            fun hasilMatch(
                barangResolved: v_BarangModel?,
                kodeVarian: BarangVarianEntity?,
                ditandai: Boolean,
                cocokNama: Boolean,
                kandidatList: List<OcrKandidatBarang>
            ): OcrItemResult {
                return OcrItemResult(
                    nama = item.nama,
                    hargaSatuan = hppEfektif,
                    qty = item.qty,
                    satuan = item.satuan,
                    konversi = konversi,
                    namaBesar = item.namaBesar,
                    namaKecil = item.namaKecil,
                    diskon = item.diskon,
                    ppn = item.ppn,
                    subtotal = item.subtotal,
                    isPromo = item.isPromo,
                    aktif = item.aktif,
                    barcode = item.barcode,
                    ditandaiAgregat = item.ditandaiAgregat,
                    // Isi kodeBarang / kodeVarian dari hasil resolusi
                    kodeBarang = barangResolved?.kode ?: "",
                    kodeVarian = kodeVarian?.id ?: "",
                    satuanTerkecil = item.satuanTerkecil,
                    ditandai = ditandai,
                    namaMatch = if (cocokNama) barangResolved?.nama else null,
                    satuanMasterMatch = barangResolved?.satuanKecil ?: item.satuan,
                    kandidatBarangSulit = kandidatList
                )
            }

            val barcode = item.barcode
            // Order sets priority when a barcode hits several sources: varian first, then multi
            // price, then barcode-as-kode or resolver. Reordering changes which product an item
            // gets.
            when {
                // Match: barcode di barang_varian → varian exact match
                barcode != null && barcode in varianMap -> {
                    val varian = varianMap[barcode]!!
                    val kodeBarang = varian.kodeBarang
                    // The barang is looked up by the varian's kodeBarang, not by the barcode. If
                    // that lookup failed, kodeBarang stays blank while kodeVarian is still filled.
                    hasilMatch(barangFallbackMap[kodeBarang], varian, true, false, emptyList())
                }
                // Match: barcode di multi price → barang
                barcode != null && barcode in multiPriceMap -> {
                    val kodeBarang = multiPriceMap[barcode]!!
                    hasilMatch(barangFallbackMap[kodeBarang], null, true, false, emptyList())
                }
                // Match: barcode sebagai kode barang atau lewat resolver → barang
                barcode != null && barcode in barangFallbackMap -> {
                    hasilMatch(barangFallbackMap[barcode], null, true, false, emptyList())
                }
                // Tidak match barcode → cari berdasarkan kesamaan nama
                else -> {
                    // Urut semua barang berdasarkan kesamaan nama terhadap OCR
                    val kandidatList = daftarKandidatBarang(item.nama, namaMaster, 20)
                    // Takes the first candidate in list order that scores at least 60, so which
                    // product wins depends on the order daftarKandidatBarang returns.
                    val kandidatTerkecil = kandidatList.firstOrNull { it.skor >= 60 }

                    when {
                        // Skor >= 60: barang mirip ditemukan → langsung pakai
                        kandidatTerkecil != null -> {
                            val kodeBarang = kandidatTerkecil.kode
                            // If the candidate's kode is not in namaMaster, barang is null. The
                            // item then gets a blank kodeBarang and no namaMatch even though
                            // cocokNama is true.
                            val barang = namaMaster.firstOrNull { it.first.kode == kodeBarang }?.first
                            hasilMatch(barang, null, false, true, kandidatList)
                        }
                        // Skor < 60: tidak ada kandidat yang layak
                        else -> {
                            // The candidate list is kept even without a match so it can still be
                            // offered for manual choice.
                            hasilMatch(null, null, false, false, kandidatList)
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Jika resolve gagal, kembalikan items asli
        println("[OcrResolve] Gagal resolve item: ${e.message}")
        e.printStackTrace()
        // On any failure the raw items come back unresolved, and hargaSatuan is not converted to
        // the smallest unit.
        rawItems
    }
}
