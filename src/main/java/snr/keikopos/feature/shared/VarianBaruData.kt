package snr.keikopos.feature.shared

/** Isian varian baru dari dialog tambah varian: nama (atribut 1), atribut 2 dan 3, barcode. */
data class VarianBaruData(
    val nama: String,
    val nilai2: String? = null,
    val nilai3: String? = null,
    val barcode: String? = null,
)
