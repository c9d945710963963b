package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.feature.transaksi.pembelian.ocr.OcrKandidatBarang
import snr.keikopos.feature.transaksi.pembelian.ocr.skorFuzzyNama
import snr.keikopos.models.v_BarangModel

// Builds up to five item candidates for an OCR-read name, best fuzzy score first,
// keeping only those scoring at least ambangRendah.
private fun daftarKandidatBarang(
    namaOcr: String,
    namaMaster: List<Pair<v_BarangModel, String>>,
    ambangRendah: Int = 40
): List<OcrKandidatBarang> =
    extractCleanNama(namaOcr)
        .let { cleanOcr ->
            namaMaster
                .mapNotNull { (barang, namaM) ->
                    val skor = skorFuzzyNama(cleanOcr, namaM)
                    // The threshold is inclusive, so a name scoring exactly ambangRendah (40 by
                    // default) is still offered. Below it the master item is dropped before
                    // sorting, so fewer than five candidates may come back.
                    if (skor >= ambangRendah)
                        // Each candidate copies code, name, unit, hpp and price from the master
                        // item, so a pick needs no second lookup.
                        OcrKandidatBarang(barang.kode, barang.nama, barang.satuan, barang.hpp, barang.harga, skor)
                    else null
                }
                .sortedByDescending { it.skor }
                .take(5)
        }
