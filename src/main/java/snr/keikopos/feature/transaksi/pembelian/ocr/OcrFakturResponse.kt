/*
 * Describes the JSON answer of the invoice reading service that OcrClient.extractItems decodes.
 * Every field has a default, so a missing key becomes null, zero or an empty list. Each raw item
 * keeps its own unit, price and conversion, and TipePpnOcr names the three ways PPN can appear on
 * an invoice.
 */
package snr.keikopos.feature.transaksi.pembelian.ocr

import kotlinx.serialization.Serializable

/**
 * Hasil baca satu faktur pembelian oleh layanan baca faktur: kepala nota dan baris barangnya.
 * Nilai uang dalam rupiah; [tanggal]/[jatuhTempo] sebagaimana tercetak. [noFaktur] dan
 * [diskonFaktur] adalah nama lain [noNota] dan [potonganAkhir].
 */
@Serializable
data class OcrFakturResponse(
    val noNota: String? = null,
    val tanggal: String? = null,
    val jatuhTempo: String? = null,
    val supplier: String? = null,
    val totalTercetak: Double? = null,
    val ppnAmount: Double? = null,
    val potonganAkhir: Double? = null,
    val items: List<OcrRawItem> = emptyList(),
    val brand: String? = null,
    val noDo: String? = null,
    val ppnRate: Double? = null,
    val dpp: Double? = null,
    val ongkir: Double? = null,
    val terminHari: Int? = null,
) {
    /**
     * These are computed properties without backing fields, so they are not part of the JSON and
     * always follow noNota and potonganAkhir.
     */
    val noFaktur: String? get() = noNota
    val diskonFaktur: Double? get() = potonganAkhir
}

/**
 * Satu baris barang seperti terbaca di faktur: [hargaSatuan] per [satuan], [konversi] = isi satuan
 * terkecil per satuan itu, [discount] (atau [diskon]) = diskon rupiah baris.
 */
@Serializable
data class OcrRawItem(
    val barcode: String? = null,
    val nama: String = "",
    val qty: Double = 0.0,
    val satuan: String? = null,
    val hargaSatuan: Double = 0.0,
    val discount: Double = 0.0,
    val diskon: Double = 0.0,
    val konversi: Double = 1.0,
    val deskripsiKemasan: String? = null,
)

/** Cara PPN sebuah faktur: harga sudah termasuk PPN, PPN ditambahkan, atau tanpa PPN. */
enum class TipePpnOcr { INCLUDED, EXCLUDED, NON_PPN }
