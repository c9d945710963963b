/*
 * Immutable value record with generated equality; only kodeProduk must be supplied.
 */
package snr.keikopos.feature.produksi

/**
 * qtySelesai and qtyGagal hold text, not numbers, and default to "0".
 */
data class ResultItem(
    val kodeProduk:  String,
    val namaProduk:  String  = "",
    val varianId:    String? = null,
    val varianLabel: String  = "",
    val qtySelesai:  String  = "0",
    val qtyGagal:    String  = "0",
)
